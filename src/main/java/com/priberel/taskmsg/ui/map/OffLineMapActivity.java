package com.priberel.taskmsg.ui.map;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.Utility;

/**
 * 离线地图管理：导入已拷贝到SD卡的离线地图包
 */
public class OffLineMapActivity extends BaseActivity {
    private MKOfflineMap mOffline;
    private TextView tv_status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_map);
        ((TextView) findViewById(R.id.txt_title)).setText("离线地图");
        tv_status = (TextView) findViewById(R.id.tv_status);
        mOffline = new MKOfflineMap();
        mOffline.init(new MKOfflineMapListener() {
            @Override
            public void onGetOfflineMapState(int type, int state) {
                if (type == 0) {
                    // 下载进度更新
                    mOffline.getUpdateInfo(state);
                } else if (type == 6) {
                    // 有新离线地图安装
                    showStatus(state);
                }
            }
        });
        tv_status.setText("暂无离线地图包。请将离线地图数据拷贝到SD卡的BaiduMapSDK目录下，再点击“导入”。");
    }

    private void showStatus(int num) {
        tv_status.setText(num > 0 ? String.format("成功导入 %d 个离线包", num) : "未找到可导入的离线地图包");
    }

    /** 导入离线地图包 */
    public void onImportClick(View v) {
        int num = mOffline.importOfflineData();
        Utility.DebugMsg(String.format("成功导入 %d 个离线包", num));
        showStatus(num);
        ApplicationHelper.toastShort(this, num > 0 ? String.format("成功导入 %d 个离线包", num) : "未找到可导入的离线地图包");
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }

    @Override
    public void onBackKey() {
        finish();
    }
}

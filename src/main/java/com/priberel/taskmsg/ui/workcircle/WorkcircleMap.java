package com.priberel.taskmsg.ui.workcircle;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.LocationHelper;

/**
 * 选择所在位置：定位得到当前地址，可修改后确定。返回 "location"（地址文字）
 */
public class WorkcircleMap extends BaseActivity {
    private EditText et_location;
    private TextView tv_status;
    private LocationClient client;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workcircle_map);
        ((TextView) findViewById(R.id.txt_title)).setText("所在位置");
        Button btnMore = (Button) findViewById(R.id.btn_more);
        btnMore.setText("确定");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        btnMore.setVisibility(View.VISIBLE);
        et_location = (EditText) findViewById(R.id.et_location);
        tv_status = (TextView) findViewById(R.id.tv_status);
        handler = new Handler();
        client = LocationHelper.GetLocationClient(this, 0, true);
        client.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(final BDLocation location) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (client != null) client.stop();
                        boolean failed = location == null
                                || (location.getLatitude() == Double.MIN_VALUE && location.getLongitude() == Double.MIN_VALUE)
                                || (location.getLatitude() == 0 && location.getLongitude() == 0)
                                || TextUtils.isEmpty(location.getAddrStr());
                        if (failed) {
                            tv_status.setText("定位失败，请手动输入位置");
                        } else {
                            tv_status.setText("当前位置");
                            if (TextUtils.isEmpty(et_location.getText())) {
                                et_location.setText(location.getAddrStr());
                                et_location.setSelection(et_location.getText().length());
                            }
                        }
                    }
                });
            }
        });
        locate();
    }

    private void locate() {
        tv_status.setText("正在定位...");
        client.start();
    }

    public void onLocateClick(View v) {
        et_location.setText("");
        locate();
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        } else if (v.getId() == R.id.btn_more) {
            Intent intent = new Intent();
            intent.putExtra("location", et_location.getText().toString().trim());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (client != null) {
            client.stop();
            client = null;
        }
        super.onDestroy();
    }
}

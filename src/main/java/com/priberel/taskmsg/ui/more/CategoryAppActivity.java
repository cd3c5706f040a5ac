package com.priberel.taskmsg.ui.more;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.ArrayList;

/**
 * 应用分组：显示应用中心某一分组下的应用
 */
public class CategoryAppActivity extends BaseActivity {
    private ArrayList<App> apps = new ArrayList<App>();
    private MoreAppAdapter adapter;
    private int categoryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_app);
        Intent intent = getIntent();
        categoryId = intent.getIntExtra("categoryId", 0);
        String title = intent.getStringExtra("title");
        ((TextView) findViewById(R.id.txt_title)).setText(TextUtils.isEmpty(title) ? "应用" : Utility.ToLength(title, 16));
        GridView gridview = (GridView) findViewById(R.id.grid_app);
        adapter = new MoreAppAdapter(this);
        adapter.setData(apps);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openApp(apps.get(position), view);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        //未读数可能已变化，每次显示时重新读取
        apps.clear();
        for (App a : app.appDatas) {
            if (a.getCategory_id() == categoryId) {
                apps.add(a);
            }
        }
        findViewById(R.id.tv_empty).setVisibility(apps.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    private void openApp(App a, View view) {
        if (a.getOnClickListener() != null) {
            a.getOnClickListener().onClick(view);
            return;
        }
        try {
            boolean isRemoteApp = !"客户端".equals(a.getDeploy());// 客户端应用 -- false，服务器应用 -- true
            if (!TextUtils.isEmpty(a.getUrl())) {
                if (a.getUrl().startsWith("tel:")) {
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(a.getUrl())));
                } else {
                    ApplicationHelper.openBlankWindow(this, a.getUrl().replace("{appDataId}", "").replace("{appDataType}", ""),
                            "", a.getApp_name(), isRemoteApp);
                }
            } else {
                Toast.makeText(this, "此应用暂不可用", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Utility.DebugError(e);
            Toast.makeText(this, "此应用暂不可用", Toast.LENGTH_SHORT).show();
        }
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

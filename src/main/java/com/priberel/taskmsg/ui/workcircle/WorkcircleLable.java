package com.priberel.taskmsg.ui.workcircle;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.ShareUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 选择工作圈标签：输入新标签或从用过的标签中选择。返回 "name"
 */
public class WorkcircleLable extends BaseActivity {
    private static final int MAX_HISTORY = 20;
    private EditText et_tag;
    private List<String> tags;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workcircle_lable);
        ((TextView) findViewById(R.id.txt_title)).setText("标签");
        Button btnMore = (Button) findViewById(R.id.btn_more);
        btnMore.setText("确定");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        btnMore.setVisibility(View.VISIBLE);
        et_tag = (EditText) findViewById(R.id.et_tag);
        ListView listView = (ListView) findViewById(R.id.listview);
        tags = new ArrayList<String>();
        String history = ShareUtil.getString(this, historyKey());
        if (!TextUtils.isEmpty(history)) {
            tags.addAll(Arrays.asList(history.split("\n")));
        } else {
            tags.addAll(Arrays.asList(getResources().getStringArray(R.array.workcircle_tags)));
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, tags));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onDone(tags.get(position));
            }
        });
    }

    private String historyKey() {
        return app.getCurrentUser(false).getUser_id() + "_workcircle_tags";
    }

    private void onDone(String name) {
        name = name.trim();
        if (TextUtils.isEmpty(name)) {
            return;
        }
        // 记住用过的标签（最近的在前）
        tags.remove(name);
        tags.add(0, name);
        while (tags.size() > MAX_HISTORY) {
            tags.remove(tags.size() - 1);
        }
        ShareUtil.putString(this, historyKey(), TextUtils.join("\n", tags));
        Intent intent = new Intent();
        intent.putExtra("name", name);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        } else if (v.getId() == R.id.btn_more) {
            onDone(et_tag.getText().toString());
        }
    }
}

package com.priberel.taskmsg.ui.more;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.ApplicationHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 群发短信：填写多个手机号码和短信内容，交给系统短信程序发送
 */
public class MassSmsActivity extends BaseActivity {
    private EditText edit_receivers;
    private EditText edit_content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mass_sms);
        ((TextView) findViewById(R.id.txt_title)).setText("群发短信");
        edit_receivers = (EditText) findViewById(R.id.edit_receivers);
        edit_content = (EditText) findViewById(R.id.edit_content);
    }

    public void onSendClick(View v) {
        List<String> numbers = new ArrayList<String>();
        for (String s : edit_receivers.getText().toString().split("[,，;；\\s]+")) {
            String n = s.replaceAll("[^0-9+]", "");
            if (!TextUtils.isEmpty(n) && !numbers.contains(n)) numbers.add(n);
        }
        String content = edit_content.getText().toString();
        if (numbers.isEmpty()) {
            edit_receivers.setError("请输入接收人手机号码");
            edit_receivers.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(content.trim())) {
            edit_content.setError("请输入短信内容");
            edit_content.requestFocus();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + TextUtils.join(";", numbers)));
        intent.putExtra("sms_body", content);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ApplicationHelper.toastShort(this, "未找到可发送短信的程序");
        }
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        } else if (v.getId() == R.id.btn_ok) {
            onSendClick(v);
        }
    }

    @Override
    public void onBackKey() {
        finish();
    }
}

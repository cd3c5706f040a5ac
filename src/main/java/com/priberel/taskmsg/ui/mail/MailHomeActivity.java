package com.priberel.taskmsg.ui.mail;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;

import javax.mail.AuthenticationFailedException;
import javax.mail.Store;

/**
 * 邮箱登录（添加邮箱账号）：验证IMAP登录后保存为当前账号
 */
public class MailHomeActivity extends BaseActivity {
    private EditText et_account, et_password;
    private Handler handler;
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mail_home_activity);
        ((TextView) findViewById(R.id.txt_title)).setText("登录邮箱");
        et_account = (EditText) findViewById(R.id.et_account);
        et_password = (EditText) findViewById(R.id.et_password);
        TextView tv_notice = (TextView) findViewById(R.id.tv_notice);
        tv_notice.setText("支持的邮箱：" + EmailServiceEnity.allowMail.replace(",", "、") + "，以及企业配置的邮箱");
        handler = new Handler();
        MailBean bean = MailUtil.getData(this, mailKey());
        if (bean != null && !TextUtils.isEmpty(bean.getCurrent_account())) {
            et_account.setText(bean.getCurrent_account());
        }
    }

    private String mailKey() {
        return app.getCurrentUser(false).getUser_id() + "_mail";
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }

    public void onLoginClick(View v) {
        final String username = et_account.getText().toString().trim();
        final String password = et_password.getText().toString();
        if (!Utility.isCheck("email", username)) {
            ApplicationHelper.Alert(this, "请输入正确的邮箱地址");
            return;
        }
        if (TextUtils.isEmpty(password)) {
            ApplicationHelper.Alert(this, "请输入密码（或授权码）");
            return;
        }
        final EmailServiceEnity enity = new EmailServiceEnity(username, password, "imap");
        enity.context = this;
        if (TextUtils.isEmpty(enity.getHOST())) {
            ApplicationHelper.Alert(this, "暂不支持该邮箱，支持的邮箱：" + EmailServiceEnity.allowMail);
            return;
        }
        pd = UIHelper.showLoadingDialog(this, "正在登录邮箱,请稍候......");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                Store store = null;
                try {
                    store = enity.getSession().getStore("imap");
                    store.connect(enity.getHOST(), username, password);
                } catch (AuthenticationFailedException e) {
                    error = "账号或密码错误（部分邮箱需使用授权码并开启IMAP服务）";
                } catch (Exception e) {
                    Utility.DebugError(e);
                    error = "登录失败：" + e.getMessage();
                } finally {
                    try {
                        if (store != null && store.isConnected()) store.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                final String message = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        UIHelper.dismissLoadingDialog(pd, MailHomeActivity.this);
                        if (message != null) {
                            ApplicationHelper.Alert(MailHomeActivity.this, message);
                            return;
                        }
                        enity.saveMailInfo(MailHomeActivity.this, mailKey(), true);
                        if (getCallingActivity() == null) {
                            // 直接进入邮箱
                            startActivity(new Intent(MailHomeActivity.this, MailActivity.class));
                        }
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
        }).start();
    }
}

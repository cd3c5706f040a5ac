/*
 * Edits the current user's mobile number and email: onSave validates both fields, then a worker
 * thread sends them to the server service user/updateSelfContact. On success the local user row
 * and the in-memory current user are updated and the screen closes; on failure an alert shows the
 * server message or a default text. All UI changes from the worker go through a handler created on
 * the UI thread, which also keeps the dialog's show ahead of its dismiss.
 */
package com.priberel.taskmsg.ui.set;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.DaoSession;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.db.Local_userDao;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.HashMap;

/*联系方式设置*/
public class SetContactActivity extends BaseActivity {
    /**
     * Disabled while the request runs; each failure path, server error or exception, turns it back
     * on.
     */
    private Button btn_save;
    private Handler handler;
    /**
     * Assigned inside a posted task, so it is only set once that task has run on the UI thread.
     */
    private ProgressDialog pd;
    EditText editMobile;
    EditText editEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_contact);
        TextView titleView = (TextView)this.findViewById(R.id.txt_title);
        titleView.setText("联系方式");
        this.btn_save = (Button)this.findViewById(R.id.btn_save);

        editMobile = (EditText) this.findViewById(R.id.edit_mobile);
        // Both fields start with the stored values, so saving without edits resends them
        // unchanged.
        editMobile.setText(this.app.getCurrentUser(false).getMobile());
        editEmail = (EditText) this.findViewById(R.id.edit_email);
        editEmail.setText(this.app.getCurrentUser(false).getEmail());

        editMobile.requestFocus();
        handler = new Handler();
    }

    private void goBack() {
        this.finish();
    }

    public void onToolButtonClick(View v)
    {
        if(v.getId() == R.id.btn_back)
        {
            this.goBack();
        } else if (v.getId() == R.id.btn_ok) {
            this.onSave();
        }
    }

    public void onSaveClick(View v)
    {
        this.onSave();
    }

    /**
     * Validation stops at the first failing check: empty mobile, mobile rejected by
     * Utility.isCheck with "mobile", empty email, email rejected by Utility.isCheck with "email".
     * Empty fields get a field error and focus, while format failures only show a toast.
     */
    private void onSave()
    {
        final String mobile = this.editMobile.getText().toString();
        final String email = this.editEmail.getText().toString();

        //验证
        if( TextUtils.isEmpty(mobile) ){
            this.editMobile.setError("请输入手机号码");
            this.editMobile.requestFocus();
        } else if (!Utility.isCheck("mobile", mobile)) {
            ApplicationHelper.toastShort(this, "请输入正确的手机号码");
        } else if (TextUtils.isEmpty(email)) {
            this.editEmail.setError("请输入邮箱账号");
            this.editEmail.requestFocus();
        } else if (!Utility.isCheck("email", email)) {
            ApplicationHelper.toastShort(this, "请输入正确的邮箱账号");
        } else {
            this.btn_save.setEnabled(false);
            handler.post(new Runnable () {
                @Override
                public void run()
                {
                    pd = UIHelper.showLoadingDialog(SetContactActivity.this, "正在保存,请稍候...");
                }
            });
            // The request runs off the UI thread; mobile and email are final so the anonymous
            // thread can capture them.
            new Thread() {
                @Override
                public void run()
                {
                    HashMap<String, Object> argsMap = new HashMap<String, Object>() ;
                    argsMap.put("mobile", mobile);
                    argsMap.put("email", email);
                    try {
                        final HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "user/updateSelfContact", argsMap, app);
                        // Any code other than the string "0" is a failure; a missing or empty
                        // message falls back to the default failure text.
                        if (!resMap.get("code").toString().equals("0")) {
                            //存在错误
                            String message = "";
                            if(!resMap.containsKey("message") || resMap.get("message").toString().equals("")) {
                                message = "保存失败";
                            } else {
                                message = resMap.get("message").toString();
                            }
                            final String finalMessage = message;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    btn_save.setEnabled(true);
                                    UIHelper.dismissLoadingDialog(pd, SetContactActivity.this);
                                    ApplicationHelper.Alert(SetContactActivity.this, finalMessage);
                                }
                            });
                        } else {
                            //保存
                            Local_user currentUser = app.getCurrentUser(false);
                            // A local database error is only logged; the in-memory user is still
                            // updated and success is still reported.
                            try {
                                DaoSession session = DBHelper.getSession(SetContactActivity.this, true);
                                Local_userDao userDao = session.getLocal_userDao();
                                Local_user dbUser = userDao.load(currentUser.getId());
                                dbUser.setMobile(mobile);
                                dbUser.setEmail(email);
                                userDao.update(dbUser);
                            } catch (Exception e) {
                                Utility.DebugError(e);
                            }
                            currentUser.setMobile(mobile);
                            currentUser.setEmail(email);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    UIHelper.dismissLoadingDialog(pd, SetContactActivity.this);
                                    Toast.makeText(SetContactActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                                    SetContactActivity.this.finish();
                                }
                            });
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                btn_save.setEnabled(true);
                                UIHelper.dismissLoadingDialog(pd, SetContactActivity.this);
                            }
                        });
                    }
                }
            }.start();
        }
    }

    @Override
    public void onBackKey() {
        goBack();
    }
}

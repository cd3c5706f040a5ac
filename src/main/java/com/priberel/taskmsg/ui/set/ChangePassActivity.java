/*
 * Lets the current user change their password: onSave validates the three fields on the UI thread,
 * then a worker thread calls the server service user/updateSelfPwd. On success the new password is
 * written to the local user table and the in-memory current user, sent out in a native broadcast,
 * and the screen closes. Every dialog, button and toast change from the worker goes through
 * handler. The dialog is shown by a task posted before the worker starts and dismissed by a later
 * post to the same queue, so show always runs before dismiss.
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
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.HashMap;

/*修改密码*/
public class ChangePassActivity extends BaseActivity {
    /**
     * Disabled while a save is in flight so repeated taps cannot start parallel requests; turned
     * back on when the server returns an error with a message or the request throws.
     */
    private Button btn_save;
    /**
     * Loading dialog for the request; it is assigned inside a posted task, so it is only set once
     * that task has run on the UI thread.
     */
    private ProgressDialog pd;
    EditText editOldPass;
    EditText editNewPass;
    EditText editRePass;
    /**
     * Created in onCreate on the UI thread, so runnables posted from the worker thread run there.
     */
    Handler handler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_changepass);

        this.btn_save = (Button)this.findViewById(R.id.btn_save);

        TextView titleView = (TextView)this.findViewById(R.id.txt_title);
        titleView.setText("修改密码");

        editOldPass = (EditText)this.findViewById(R.id.edit_oldPass);
        editNewPass = (EditText)this.findViewById(R.id.edit_newPass);
        editRePass = (EditText)this.findViewById(R.id.edit_rePass);

        TextView textUserName = (TextView)this.findViewById(R.id.username);
        // The same in-memory current user supplies the password that onSave checks the old
        // password against.
        textUserName.setText(this.app.getCurrentUser(false).getLoginname());
        handler = new Handler();
    }

    private void goBack() {
        this.finish();
    }

    public void onToolButtonClick(View v)
    {
        if(v.getId() == R.id.btn_back)
        {
            goBack();
        }
        else if(v.getId() == R.id.btn_ok)
        {
            onSave();
        }
    }

    public void onSaveClick(View v)
    {
        this.onSave();
    }

    /**
     * Checks run in order and stop at the first failure: old password empty, old password
     * differing from the stored one, new password empty, new password too short, confirmation
     * empty, confirmation different. Only when all pass does the request start.
     */
    private void onSave()
    {
        final String oldPass = this.editOldPass.getText().toString();
        final String newPass = this.editNewPass.getText().toString();
        String rePass = this.editRePass.getText().toString();

        //验证
        if( TextUtils.isEmpty(oldPass) ){
            this.editOldPass.setError("请输入原密码");
            this.editOldPass.requestFocus();
        } else if (!oldPass.equals(app.getCurrentUser(false).getPassword())) {
            this.editOldPass.setError("输入的原密码不正确");
            this.editOldPass.requestFocus();
        } else if (TextUtils.isEmpty(newPass)) {
            this.editNewPass.setError("请输入新密码");
            this.editNewPass.requestFocus();
        } else if (newPass.length() < 4) {
            ApplicationHelper.Alert(this, "密码长度不能小于4位");
        } else if (TextUtils.isEmpty(rePass)) {
            this.editRePass.setError("请再次输入新密码");
            this.editRePass.requestFocus();
        } else if (!newPass.equals(rePass)) {
            this.editRePass.setError("两次输入的新密码不一致");
            this.editRePass.requestFocus();
        } else {
            this.btn_save.setEnabled(false);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    pd = UIHelper.showLoadingDialog(ChangePassActivity.this, "正在保存,请稍候...");
                }
            });
            // The network call runs off the UI thread; oldPass and newPass are final so the
            // anonymous class can capture them.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, Object> argsMap = new HashMap<>();
                    argsMap.put("oldPwd", oldPass);
                    argsMap.put("newPwd", newPass);
                    try {
                        final HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "user/updateSelfPwd", argsMap, app);
                        // Any code other than the string "0" counts as failure; the button, dialog
                        // and alert are only updated when a non-null message is present.
                        if (!resMap.get("code").toString().equals("0")) {
                            //存在错误
                            if (resMap.containsKey("message") && resMap.get("message") != null) {
                                final ChangePassActivity _this = ChangePassActivity.this;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        _this.btn_save.setEnabled(true);
                                        UIHelper.dismissLoadingDialog(pd, _this);
                                        ApplicationHelper.Alert(_this, resMap.get("message").toString());
                                    }
                                });
                            }
                        } else {
                            //保存
                            Local_user currentUser = app.getCurrentUser(false);

                            // A local database error is only logged; the in-memory update,
                            // broadcast and success message still follow.
                            try {
                                DaoSession session = DBHelper.getSession(ChangePassActivity.this, true);
                                Local_userDao userDao = session.getLocal_userDao();
                                Local_user dbUser = userDao.load(currentUser.getId());
                                dbUser.setPassword(newPass);
                                userDao.update(dbUser);
                            } catch (Exception e) {
                                Utility.DebugError(e);
                            }
                            // Updating the in-memory user lets the old-password check in onSave
                            // match the new password on a later change.
                            currentUser.setPassword(newPass);
                            // Sends action com.taskmsg.changePassword with the new password under
                            // the key "password" to receivers elsewhere in the app.
                            BroadcastHelper.getInstance().sendNativeBroadcast(ChangePassActivity.this.getApplicationContext(), "com.taskmsg.changePassword", new String[]{"password"}, new String[]{newPass});
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    UIHelper.dismissLoadingDialog(pd, ChangePassActivity.this);
                                    Toast.makeText(ChangePassActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                                    ChangePassActivity.this.finish();
                                }
                            });
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                btn_save.setEnabled(true);
                                UIHelper.dismissLoadingDialog(pd, ChangePassActivity.this);
                            }
                        });
                    }
                }
            }).start();
        }
    }

    @Override
    public void onBackKey() {
        goBack();
    }
}

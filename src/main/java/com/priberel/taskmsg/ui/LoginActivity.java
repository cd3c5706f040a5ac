package com.priberel.taskmsg.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.bean.CommonResult;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.db.Local_userDao;
import com.priberel.taskmsg.im.messages.LoginRetMsg;
import com.priberel.taskmsg.im.model.Org;
import com.priberel.taskmsg.im.model.User;
import com.priberel.taskmsg.ui.set.SetLoginActivity;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.ServiceHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.Date;
import java.util.List;

/**
 * 登录：组织代码+账号，或手机号，加密码；经推送服务登录，结果以广播返回
 */
public class LoginActivity extends BaseActivity {
    private EditText editOrgcode, editLoginname, editMobile, editPassword;
    private TextView txtMode;
    private String mode = "username";
    private Local_user lastUser;
    private ProgressDialog progress;
    private boolean entering;//登录成功后正在同步并进入主界面：其间再来的登录结果（如请求会话失效时的重新登录）不再处理
    private Receiver receiver;
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        editOrgcode = (EditText) findViewById(R.id.edit_orgcode);
        editLoginname = (EditText) findViewById(R.id.edit_loginname);
        editMobile = (EditText) findViewById(R.id.edit_mobile);
        editPassword = (EditText) findViewById(R.id.edit_password);
        txtMode = (TextView) findViewById(R.id.txt_mode);

        //上次登录的账号
        try {
            List<Local_user> list = DBHelper.getSession(this, true).getLocal_userDao().queryBuilder()
                    .orderDesc(Local_userDao.Properties.Lastlogintime).limit(1).list();
            if (list.size() > 0) {
                lastUser = list.get(0);
                editOrgcode.setText(lastUser.getOrg_code());
                editLoginname.setText(lastUser.getLoginname());
                editMobile.setText(lastUser.getMobile());
                if ("mobile".equals(lastUser.getLoginmode()))
                    setMode("mobile");
            }
        } catch (Exception e) {
            Utility.DebugError(e);
        }
        setMode(mode);

        String message = getIntent().getStringExtra("message");
        if (!TextUtils.isEmpty(message))
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

        receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.taskmsg.push.loginRet");
        filter.addAction("com.taskmsg.push.loginError");
        filter.addAction("com.taskmsg.push.newVersion");
        filter.addAction("com.taskmsg.changeLoginOrgCode");
        registerReceiver(receiver, filter);
        ServiceHelper.StartCoreService(this);
    }

    private void setMode(String mode) {
        this.mode = mode;
        boolean mobile = mode.equals("mobile");
        editOrgcode.setVisibility(mobile ? View.GONE : View.VISIBLE);
        editLoginname.setVisibility(mobile ? View.GONE : View.VISIBLE);
        editMobile.setVisibility(mobile ? View.VISIBLE : View.GONE);
        txtMode.setText(mobile ? "使用账号登录" : "使用手机号登录");
    }

    public void onModeClick(View v) {
        setMode(mode.equals("mobile") ? "username" : "mobile");
    }

    public void onSetClick(View v) {
        startActivity(new Intent(this, SetLoginActivity.class));
    }

    public void onLoginClick(View v) {
        String orgcode = editOrgcode.getText().toString().trim();
        String loginname = editLoginname.getText().toString().trim();
        String mobile = editMobile.getText().toString().trim();
        String password = editPassword.getText().toString();
        if (mode.equals("username") && TextUtils.isEmpty(orgcode)) {
            editOrgcode.setError("请输入组织代码");
            editOrgcode.requestFocus();
        } else if (mode.equals("username") && TextUtils.isEmpty(loginname)) {
            editLoginname.setError("请输入账号");
            editLoginname.requestFocus();
        } else if (mode.equals("mobile") && !Utility.isCheck("mobile", mobile)) {
            editMobile.setError("请输入正确的手机号");
            editMobile.requestFocus();
        } else if (TextUtils.isEmpty(password)) {
            editPassword.setError("请输入密码");
            editPassword.requestFocus();
        } else {
            progress = ProgressDialog.show(this, null, "正在登录…", true, false);
            app.login(orgcode, loginname, mobile, password, mode, 1);
        }
    }

    private void hideProgress() {
        if (progress != null && progress.isShowing())
            progress.dismiss();
    }

    //登录成功：保存用户，同步组织结构，读取缓存的应用列表（没有缓存时从服务端同步）后进入主界面
    private void onLoginSuccess(LoginRetMsg ret) {
        if (entering)
            return;
        entering = true;
        final Local_user u = saveUser(ret);
        app.setCurrentUser(u);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final CommonResult result = ServerHelper.syncOrgInfo(app, LoginActivity.this, true);
                final boolean appsSynced = result.stateCode == 0 && !app.loadApps();
                if (appsSynced)
                    app.syncApps();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        entering = false;
                        if (result.stateCode != 0) {
                            Toast.makeText(LoginActivity.this, "同步组织结构失败：" + result.message, Toast.LENGTH_LONG).show();
                            return;
                        }
                        startActivity(new Intent(LoginActivity.this, TaskmsgActivity.class).putExtra("appsSynced", appsSynced));
                        finish();
                    }
                });
            }
        }).start();
    }

    private Local_user saveUser(LoginRetMsg ret) {
        Org org = ret.getOrg();
        User user = ret.getUser();
        Local_userDao dao = DBHelper.getSession(this, true).getLocal_userDao();
        Local_user u = dao.queryBuilder().where(Local_userDao.Properties.Org_id.eq(org.getId()),
                Local_userDao.Properties.User_id.eq(user.getId())).limit(1).unique();
        if (u == null) {
            u = new Local_user(Utility.GetGUID());
            u.setAutologin(1);
        }
        u.setUser_id(user.getId());
        u.setName(user.getName());
        u.setUser_code(user.getCode());
        u.setLoginname(mode.equals("mobile") ? user.getLoginname() : editLoginname.getText().toString().trim());
        u.setPassword(editPassword.getText().toString());
        u.setEncryptPassword(null);
        u.setMobile(mode.equals("mobile") ? editMobile.getText().toString().trim() : user.getMobile());
        u.setLoginmode(mode);
        u.setEmail(user.getEmail());
        u.setMotto(user.getMotto());
        u.setSex(user.getSex());
        u.setHead_id(user.getHead_id());
        u.setDisable_chpwd(user.getDisable_chpwd() == null ? 0 : user.getDisable_chpwd());
        u.setOrg_id(org.getId());
        u.setOrg_code(org.getCode());
        u.setOrg_name(org.getName());
        u.setStatus(1);
        u.setLastlogintime(new Date());
        u.setDisable_chat(org.getDisable_chat());
        u.setOnly_app_center(org.getOnly_app_center());
        u.setLogo_image(org.getLogo_image());
        u.setLaunch_image(org.getLaunch_image());
        u.setAllow_add_friend(org.getAllow_add_friend());
        u.setUser_cell_left_info(org.getUser_cell_left_info());
        u.setUser_cell_right_info(org.getUser_cell_right_info());
        u.setUser_cell_bottom_info(org.getUser_cell_bottom_info());
        u.setShow_type_in_role_list(org.getShow_type_in_role_list());
        u.setShow_description_in_role_list(org.getShow_description_in_role_list());
        u.setDisable_work_circle(org.getDisable_work_circle());
        u.setWork_circle_title(org.getWork_circle_title());
        u.setDisable_address_book(org.getDisable_address_book());
        u.setDisable_app_center(org.getDisable_app_center());
        u.setDisable_taskmsg(org.getDisable_taskmsg());
        u.setApp_center_title(org.getApp_center_title());
        u.setApp_center_url(org.getApp_center_url());
        u.setClient_view_title_bgcolor(org.getClient_view_title_bgcolor());
        u.setClient_button_bgcolor(org.getClient_button_bgcolor());
        u.setShow_app_center_banner(org.getShow_app_center_banner());
        u.setApp_center_banner_height(org.getApp_center_banner_height());
        u.setHide_about(org.getHide_about());
        u.setDisable_msg_center(org.getDisable_msg_center());
        u.setAppcenter_netdisk(org.getAppcenter_netdisk());
        u.setBottom_mail(org.getBottom_mail());
        u.setAppslastupdate(org.getAppsLastUpdate());
        u.setNewTaskMsgCount(ret.getNewTaskMsgCount());
        u.setBanners(ret.getBanners() == null ? null : Utility.CreateGson().toJson(ret.getBanners()));
        dao.insertOrReplace(u);
        //以下为运行期数据
        u.setCreate_group(user.getCreate_group());
        u.setLook_all(user.getLook_all());
        u.setLook_self_bureau(user.getLook_self_bureau());
        u.setLook_self_dep(user.getLook_self_dep());
        u.setLook_leader(user.getLook_leader());
        u.setLook_under(user.getLook_under());
        u.setClient_not_cache_org(org.getClient_not_cache_org());
        u.setLeader(ret.getLeader());
        u.setUnder(ret.getUnder());
        u.setMuteRoles(user.getMuteRoles());
        u.setMuteGroups(user.getMuteGroups());
        if (user.getGroups() != null)
            u.setGroups(user.getGroups());
        if (ret.getTimeDiff() != null)
            u.setTimeDiff(ret.getTimeDiff());
        return u;
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        hideProgress();
        super.onDestroy();
    }

    class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String args = intent.getStringExtra("args");
            try {
                if (action.equals("com.taskmsg.changeLoginOrgCode")) {
                    editOrgcode.setText(args);
                } else if (progress == null || !progress.isShowing()) {
                    //不是本界面发起的登录
                } else if (action.equals("com.taskmsg.push.loginRet")) {
                    LoginRetMsg ret = Utility.CreateGson(true).fromJson(args, LoginRetMsg.class);
                    if (ret.getCode() == 0 && ret.getOrg() != null) {
                        onLoginSuccess(ret);
                    } else if (ret.getCode() != 0) {
                        hideProgress();
                        if (ret.getCode() != 10)
                            Toast.makeText(LoginActivity.this, TextUtils.isEmpty(ret.getMessage()) ? "登录失败" : ret.getMessage(), Toast.LENGTH_LONG).show();
                    }
                } else if (action.equals("com.taskmsg.push.loginError")) {
                    hideProgress();
                    Toast.makeText(LoginActivity.this, args, Toast.LENGTH_LONG).show();
                } else if (action.equals("com.taskmsg.push.newVersion")) {
                    hideProgress();
                    new AlertDialog.Builder(LoginActivity.this).setTitle("发现新版本")
                            .setMessage("请下载安装新版本后再登录。")
                            .setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(android.content.DialogInterface dialog, int which) {
                                    if (!TextUtils.isEmpty(args))
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(args)));
                                }
                            })
                            .setNegativeButton(R.string.cancel, null).show();
                }
            } catch (Exception e) {
                Utility.DebugError(e);
            }
        }
    }
}

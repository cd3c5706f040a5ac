/*
 * Shows another user's profile and lets the current user either send a friend request or accept
 * one, depending on the "mode" intent extra. onCreate first shows the user's local Sys_user row,
 * looked up by server id. It then starts a worker thread that fetches the profile through
 * "user/get", fills or creates the shared user object and shows it again. Every view update is
 * posted to the main-thread handler, so worker threads only change fields and queue UI work. A
 * receiver registered in onCreate and removed in onDestroy redraws the avatar when a download
 * whose id equals the user's head id finishes.
 */
package com.priberel.taskmsg.ui.contact;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Sys_user;
import com.priberel.taskmsg.db.Sys_userDao;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.FileHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;

import java.io.File;
import java.util.HashMap;

public class ViewFriendUserActivity extends BaseActivity {
    /**
     * Server id of the viewed user; -1 is the getIntExtra default when the "userid" extra is
     * missing. It keys the local lookup and every request.
     */
    int userId = -1;

    TextView tv_content;
    EditText et_content;

    ImageView photo;
    TextView textUserName;
    TextView textViewDepName;
    TextView textViewMobile;
    TextView textViewMotto;

    /**
     * Shared by the main thread and the fetching thread: first loaded from the local database,
     * then overwritten field by field from the server response.
     */
    Sys_user user;
    Button btn_friend;
    /**
     * Set by the caller's intent; "apply" and "agree" decide the button text, the label and which
     * request onFriendClick sends.
     */
    String mode;

    /**
     * Created in onCreate on the main thread, so runnables posted from worker threads or the
     * receiver run on the UI thread.
     */
    Handler handler;

    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.taskmsg.attachmentDownloadFinishById")) {
                String args = intent.getStringExtra("args");
                // Redraws only when the finished download is this user's avatar, e.g. args "42"
                // with head id 42 triggers a redraw, while args "17" is ignored.
                if (user != null && !TextUtils.isEmpty(args) && user.getHead_id() == Integer.parseInt(args)) {
                    // Sex 0 picks the online_0 placeholder and any other value picks online_1.
                    int defaultPhoto = R.drawable.online_0;
                    if (user.getSex() == 0)
                        defaultPhoto = R.drawable.online_0;
                    else
                        defaultPhoto = R.drawable.online_1;

                    // Copied into a final local so the anonymous Runnable can capture it.
                    final int defaultPhoto1 = defaultPhoto;
                    handler.post(new Runnable() {
                        public void run() {
                            // 下载完成，通知UI更新头像显示；
                            String headLocalPath = FileHelper.getCacheDir("users/head")
                                    + "/" + user.getHead_id() + ".timg";
                            // The avatar is cached as "<head id>.timg" under the users/head cache
                            // dir, the same path showUser reads.
                            File file = new File(headLocalPath);
                            if (file.exists()) {
                                // Scales the cached file to 96x96 and rounds its corners with
                                // radius 2; a null result falls back to the placeholder at the
                                // same size.
                                Bitmap bm = BitmapHelper.getRoundedCornerBitmap(
                                        BitmapHelper.zoomBitmap(headLocalPath, 96, 96, false), 2);
                                if (bm == null) {
                                    bm = BitmapHelper
                                            .getRoundedCornerBitmap(BitmapHelper.zoomBitmap(getResources(),
                                                    defaultPhoto1, 96, 96, false), 2);
                                    photo.setImageBitmap(bm);
                                } else {
                                    photo.setImageBitmap(bm);
                                }
                            } else
                                photo.setImageBitmap(BitmapHelper.getRoundedCornerBitmap(
                                        BitmapHelper.zoomBitmap(getResources(), defaultPhoto1, 96, 96, false), 2));
                        }
                    });

                }
            }
        }
    }

    private Receiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewfinduser);

        this.handler = new Handler();

        TextView textTitle = (TextView) findViewById(R.id.txt_title);
        textTitle.setText("用户信息");
        Button btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_ok.setVisibility(View.GONE);

        btn_friend = (Button) findViewById(R.id.btn_friend);

        this.photo = (ImageView) findViewById(R.id.photo);
        this.textUserName = (TextView) findViewById(R.id.username);
        this.textViewDepName = (TextView) findViewById(R.id.dep);
        this.textViewMobile = (TextView) findViewById(R.id.mobile);
        this.textViewMotto = (TextView) findViewById(R.id.motto);

        tv_content = (TextView) findViewById(R.id.tv_content);
        et_content = (EditText) findViewById(R.id.et_content);

        Intent intent = getIntent();
        this.userId = intent.getIntExtra("userid", -1);
        this.mode = intent.getStringExtra("mode");

        // Any mode other than "apply" gets the accept labels and keeps the edit text empty.
        if (mode.equals("apply")) {
            btn_friend.setText("申请加为好友");
            tv_content.setText("申请内容：");
            // Prefills the request text with a greeting built from the current user's name, which
            // can be edited before sending.
            et_content.setText("我是" + app.getCurrentUser(false).getName());
        } else {
            btn_friend.setText("同意加为好友");
            tv_content.setText("设置标签：");
        }

        try {
            // Final so the fetching thread can use the same dao.
            final Sys_userDao dao = DBHelper.getSession(this, false).getSys_userDao();
            // unique() yields null when no local row exists; the screen then stays blank until the
            // server answers.
            user = dao.queryBuilder().where(Sys_userDao.Properties.Server_id.eq(userId)).unique();
            if (user != null) {
                showUser();
            }
            // The network fetch runs off the main thread; its exceptions are only printed.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        getUserFromServer(userId, dao);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();

        } catch (Exception e) {
            Utility.DebugError(e);
        }

        // Registered after the fetch starts, so an avatar download started by the fetch can still
        // be caught once it finishes.
        initReceiver();
    }

    /**
     * Runs on the worker thread. It sends only userId to "user/get" and treats code "0" as
     * success. Without a local row it creates a new Sys_user with a fresh GUID as local id and the
     * requested server id. Code and name are read without null checks; every other field is copied
     * only when present, so a missing key keeps the local value.
     */
    private void getUserFromServer(int userId, Sys_userDao dao) throws Exception {
        HashMap<String, Object> argsMap = new HashMap<String, Object>();
        argsMap.put("userId", userId);

        HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "user/get", argsMap, app);
        // Any other code leaves the screen as loaded from the local row.
        if (resMap.get("code").toString().equals("0")) {
            if (user == null) {
                user = new Sys_user();
                user.setId(Utility.GetGUID());
                user.setServer_id(userId);
            }

            HashMap<String, Object> userMap = (HashMap<String, Object>) resMap.get("user");
            user.setCode(userMap.get("code").toString());
            user.setName(userMap.get("name").toString());
            if (userMap.get("post") != null)
                user.setPost(userMap.get("post").toString());
            if (userMap.get("motto") != null)
                user.setMotto(userMap.get("motto").toString());
            if (userMap.get("email") != null)
                user.setEmail(userMap.get("email").toString());
            if (userMap.get("mobile") != null)
                user.setMobile(userMap.get("mobile").toString());
            // Numeric fields are parsed from their string form, e.g. "1" becomes 1.
            if (userMap.get("sex") != null)
                user.setSex(Integer.valueOf(userMap.get("sex").toString()));
            if (userMap.get("dep_id") != null)
                user.setDep_id(Integer.valueOf(userMap.get("dep_id").toString()));
            if (userMap.get("dep_name") != null)
                user.setDep_name(userMap.get("dep_name").toString());

            // Setting the head id here lets the receiver match a later download broadcast carrying
            // this id.
            if (userMap.get("head_id") != null) {
                user.setHead_id(Integer.valueOf(userMap.get("head_id").toString()));
                ServerHelper.CheckUserHead(app, "" + userId, userMap);
            }

            // Safe to call from this worker thread because showUser only posts its view work to
            // the handler.
            showUser();
        }
    }

    /**
     * Picks the placeholder by sex, then posts one runnable that draws the cached avatar or
     * placeholder and fills the mobile, department, motto and name views.
     */
    private void showUser() {
        int defaultPhoto = R.drawable.online_0;
        if (user.getSex() == 0)
            defaultPhoto = R.drawable.online_0;
        else
            defaultPhoto = R.drawable.online_1;
        if (user != null) {
            final int defaultPhoto1 = defaultPhoto;

            handler.post(new Runnable() {
                public void run() {

                    // Same cache path the receiver checks after a download.
                    String headLocalPath = FileHelper.getCacheDir("users/head") + "/"
                            + user.getHead_id()
                            + ".timg";
                    File file = new File(headLocalPath);
                    if (file.exists()) {
                        Bitmap bm = BitmapHelper.getRoundedCornerBitmap(
                                BitmapHelper.zoomBitmap(headLocalPath, 96, 96, false), 2);
                        if (bm == null) {
                            bm = BitmapHelper
                                    .getRoundedCornerBitmap(BitmapHelper.zoomBitmap(getResources(),
                                            defaultPhoto1, 96, 96, false), 2);
                            photo.setImageBitmap(bm);
                        } else {
                            photo.setImageBitmap(bm);
                        }
                    } else
                        photo.setImageBitmap(BitmapHelper.getRoundedCornerBitmap(
                                BitmapHelper.zoomBitmap(getResources(), defaultPhoto1, 96, 96, false), 2));

                    textViewMobile.setText(user.getMobile());
                    textViewDepName.setText(user.getDep_name());
                    textViewMotto.setText(user.getMotto());
                    textUserName.setText(user.getName());
                }
            });

        }
    }

    private void goBack() {
        finish();
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            goBack();
        }
    }

    /**
     * Opens the dialer prefilled with the user's number; does nothing while the user is unknown or
     * has no mobile.
     */
    public void onMobileClick(View v) {
        if (this.user != null && !TextUtils.isEmpty(this.user.getMobile())) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + this.user.getMobile()));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * "apply" sends the edit text as the request content, "agree" sends it as the comment; any
     * other mode does nothing.
     */
    public void onFriendClick(View v) {
        if (mode.equals("apply"))
            applyAddFriend(this.userId, et_content.getText().toString());
        else if (mode.equals("agree"))
            agreeAddFriend(this.userId, et_content.getText().toString());
    }

    @Override
    public void onBackKey() {
        goBack();
    }

    /**
     * The action string must match the one sent when an attachment download finishes; onDestroy
     * removes this registration.
     */
    private void initReceiver() {
        receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.taskmsg.attachmentDownloadFinishById");
        this.registerReceiver(receiver, filter);
    }

    /**
     * Shows the loading dialog on the calling thread, then sends "user/agreeAddFriend" with the
     * base args from createArgsMap plus userId and comment on a worker thread. On code "0" it
     * syncs organisation info and broadcasts "com.taskmsg.orgStructChange"; otherwise it uses the
     * server's "message" when present.
     */
    public void agreeAddFriend(final int userId, final String comment) {
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);

        new Thread(new Runnable() {
            public void run() {
                String msg = null;
                try {
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    reqMap.put("userId", userId);
                    reqMap.put("comment", comment);

                    HashMap<String, Object> resMap = ServerHelper.RequestService("sys",
                            "user/agreeAddFriend",
                            reqMap,
                            app);

                    if (resMap.get("code").toString().equals("0")) {
                        msg = "验证成功";

                        // Sync is called before the broadcast, so listeners are notified only
                        // after the sync call returns.
                        ServerHelper.syncOrgInfo(app, ViewFriendUserActivity.this, false);
                        BroadcastHelper.getInstance().sendNativeBroadcast(
                                ViewFriendUserActivity.this, "com.taskmsg.orgStructChange", "");
                    } else {
                        msg = "验证失败";
                        if (resMap.containsKey("message"))
                            msg = resMap.get("message").toString();
                    }

                } catch (Exception ex) {
                    Utility.DebugError(ex);
                    msg = "验证失败";
                } finally {
                    // The finally block runs after success, server error or exception, and msg is
                    // set on each path, so the dialog is dismissed and a toast shown every time.
                    UIHelper.dismissLoadingDialog(pd, ViewFriendUserActivity.this);

                    if (msg != null)
                        ApplicationHelper.toastShort(ViewFriendUserActivity.this, msg);
                }
            }
        }).start();
    }

    /**
     * Same pattern as agreeAddFriend against "user/applyAddFriend" with a "content" field; success
     * triggers no sync or broadcast.
     */
    public void applyAddFriend(final int userId, final String content) {
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);

        new Thread(new Runnable() {
            public void run() {
                String msg = null;
                try {
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    reqMap.put("userId", userId);
                    reqMap.put("content", content);

                    HashMap<String, Object> resMap = ServerHelper.RequestService("sys",
                            "user/applyAddFriend",
                            reqMap,
                            app);

                    if (resMap.get("code").toString().equals("0")) {
                        msg = "申请成功，等待对方验证";

                    } else {
                        msg = "申请失败";
                        if (resMap.containsKey("message"))
                            msg = resMap.get("message").toString();
                    }

                } catch (Exception ex) {
                    Utility.DebugError(ex);
                    msg = "申请失败";
                } finally {
                    // Runs on every path, so the dialog never stays open; msg is set on each path
                    // before the toast.
                    UIHelper.dismissLoadingDialog(pd, ViewFriendUserActivity.this);

                    if (msg != null)
                        ApplicationHelper.toastShort(ViewFriendUserActivity.this, msg);
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver to match its registration in onCreate.
        super.onDestroy();

        if (receiver != null)
            this.unregisterReceiver(receiver);
    }
}

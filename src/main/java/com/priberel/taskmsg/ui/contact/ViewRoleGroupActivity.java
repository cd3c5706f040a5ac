/*
 * Shows a group fetched from the server by the "roleId" intent extra and lets the current user ask
 * to join it. onCreate starts a worker thread that calls "role/get" and posts the name, type and
 * description to the main-thread handler; nothing is read from the local database. The join button
 * sends "role/applyJoin" on another worker thread behind a loading dialog and toasts the outcome.
 * A receiver for the attachment-download action is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.priberel.taskmsg.ui.contact;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.HashMap;

public class ViewRoleGroupActivity extends BaseActivity {
    /**
     * -1 when the "roleId" extra is missing; sent as "id" to "role/get" and as "roleId" to
     * "role/applyJoin".
     */
    int roleId = -1;

    TextView tv_content;
    EditText et_content;

    ImageView photo;
    TextView tv_name;
    TextView tv_description;
    TextView tv_type;

    Button btn_join;

    /**
     * Created in onCreate on the main thread so server results can be shown from the fetching
     * thread.
     */
    Handler handler;

    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.taskmsg.attachmentDownloadFinishById")) {
            }
        }
    }

    private Receiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_role_group);

        this.handler = new Handler();

        TextView textTitle = (TextView) findViewById(R.id.txt_title);
        textTitle.setText("群组信息");
        Button btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_ok.setVisibility(View.GONE);

        btn_join = (Button) findViewById(R.id.btn_join);

        this.photo = (ImageView) findViewById(R.id.photo);
        this.tv_name = (TextView) findViewById(R.id.tv_name);
        this.tv_type = (TextView) findViewById(R.id.tv_type);
        this.tv_description = (TextView) findViewById(R.id.tv_description);
        this.tv_content = (TextView) findViewById(R.id.tv_content);
        this.et_content = (EditText) findViewById(R.id.et_content);

        Intent intent = getIntent();
        this.roleId = intent.getIntExtra("roleId", -1);

        btn_join.setText("申请加入该群");

        try {
            // The fetch runs off the main thread; exceptions are only printed, leaving the fields
            // empty.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        getUserFromServer();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();

        } catch (Exception e) {
            Utility.DebugError(e);
        }

        initReceiver();
    }

    /**
     * Sends roleId as "id" to "role/get"; on code "0" it posts the "role" map to the UI thread,
     * and any other code leaves the screen unchanged.
     */
    private void getUserFromServer() throws Exception {
        HashMap<String, Object> argsMap = new HashMap<String, Object>();
        argsMap.put("id", roleId);

        HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "role/get", argsMap, app);
        if (resMap.get("code").toString().equals("0")) {
            // Final so the posted runnable can capture it.
            final HashMap<String, Object> roleMap = (HashMap<String, Object>) resMap.get("role");
            handler.post(new Runnable() {
                public void run() {

                    tv_name.setText(roleMap.get("name").toString());
                    // Type and description may be absent; they then become null, which leaves the
                    // TextView empty, while name is read without a null check.
                    String type = roleMap.get("type") == null ? null : roleMap.get("type").toString();
                    String description = roleMap.get("description") == null ? null : roleMap.get("description").toString();
                    tv_type.setText(type);
                    tv_description.setText(description);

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

    public void onJoinClick(View v) {
        applyJoin(this.roleId, et_content.getText().toString());
    }

    @Override
    public void onBackKey() {
        goBack();
    }

    private void initReceiver() {
        receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.taskmsg.attachmentDownloadFinishById");
        this.registerReceiver(receiver, filter);
    }

    /**
     * Shows the loading dialog on the calling thread, then sends the base args from createArgsMap
     * plus roleId on a worker thread. Code "0" yields the success text; otherwise the server's
     * "message" is used when present, else a generic failure text.
     */
    public void applyJoin(final int roleId, final String content) {
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);

        new Thread(new Runnable() {
            public void run() {
                String msg = null;
                try {
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    reqMap.put("roleId", roleId);

                    HashMap<String, Object> resMap = ServerHelper.RequestService("sys",
                            "role/applyJoin",
                            reqMap,
                            app);

                    if (resMap.get("code").toString().equals("0")) {
                        msg = "申请成功，等待验证";

                    } else {
                        msg = "申请失败";
                        if (resMap.containsKey("message"))
                            msg = resMap.get("message").toString();
                    }

                } catch (Exception ex) {
                    Utility.DebugError(ex);
                    msg = "申请失败";
                } finally {
                    // Runs on every path, so the dialog is dismissed and a toast shown whether the
                    // request succeeded, failed or threw.
                    UIHelper.dismissLoadingDialog(pd, ViewRoleGroupActivity.this);

                    if (msg != null)
                        ApplicationHelper.toastShort(ViewRoleGroupActivity.this, msg);
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in onCreate.
        super.onDestroy();

        if (receiver != null)
            this.unregisterReceiver(receiver);
    }
}

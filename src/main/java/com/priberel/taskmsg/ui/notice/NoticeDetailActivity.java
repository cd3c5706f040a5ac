/*
 * Shows one notice fetched from the server and lets its sender attach files to it. onCreate binds
 * the views, starts loadData and registers a broadcast receiver; onRestart calls loadData again.
 * loadData fills the views from the server's "sendInfo" map and rebuilds the toolbar "more" menu,
 * which has an upload entry only when the current user sent the notice. Each picked file is copied
 * into its own cache folder and uploaded under a new code. Upload broadcasts look up that code in
 * uploadDialogs to move or close its progress dialog and to raise the attachment count.
 */
package com.priberel.taskmsg.ui.notice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.FileHelper;
import com.priberel.taskmsg.util.IMHelper;
import com.priberel.taskmsg.util.MediaHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;
import com.photoselector.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Toolbar clicks arrive through onToolButtonClick, which also serves as the default listener of
 * the "more" button set in createMoreMenu.
 */
public class NoticeDetailActivity extends BaseActivity {

    TextView tv_title, tv_receivers, tv_sender, tv_sendTime, tv_attach, tv_content;
    LinearLayout ll_receivers, ll_sender;
    Handler handler;
    /**
     * Read from the launching intent; an empty or null value blocks opening the receiver and
     * attachment lists, and uploads pass it through Integer.parseInt.
     */
    String noticeId;
    /**
     * Built only when the menu has two or more entries; with zero or one entry it keeps whatever
     * value it already had.
     */
    PopupWindow popMoreMenu;
    List<Map<String, Object>> moreMenuList;
    private NoticeDetailActivity.Receiver receiver;
    private ProgressDialog uploadDialog;
    /**
     * Overwritten for each picked file, so it holds the code of the upload started last.
     */
    private String fileCode;
    /**
     * Maps an upload code to its progress dialog; entries are added before the upload starts and
     * removed by the finish or fail broadcast, while progress broadcasts leave them in place.
     */
    private final Map<String, ProgressDialog> uploadDialogs = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_detail);
        // Created in onCreate on the main thread, so every Runnable posted to it from the loader
        // thread or the receiver runs there.
        handler = new Handler();
        noticeId = getIntent().getStringExtra("noticeId");
        TextView tv = (TextView) findViewById(R.id.txt_title);
        tv.setText("查看公告");
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_receivers = (TextView) findViewById(R.id.tv_receivers);
        tv_sender = (TextView) findViewById(R.id.tv_sender);
        tv_sendTime = (TextView) findViewById(R.id.tv_sendTime);
        tv_attach = (TextView) findViewById(R.id.tv_attach);
        tv_content = (TextView) findViewById(R.id.tv_content);
        ll_receivers = (LinearLayout) findViewById(R.id.ll_receivers);
        ll_sender = (LinearLayout) findViewById(R.id.ll_sender);

        // The receiver is registered after loading starts; both are set up once per activity
        // instance.
        loadData();
        initReceiver();
    }

    private void loadData() {
        // Shown before the thread starts and dismissed only by the Runnable posted from the
        // finally block, on success and failure alike.
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    HashMap<String, Object> reqMap = ServerHelper
                            .createArgsMap(app, true);
                    reqMap.put("noticeId", noticeId);
                    HashMap<String, Object> resMap = ServerHelper
                            .RequestService("notice", "get", reqMap, app);
                    // A "code" of "0" means success; a missing code or missing sendInfo fields
                    // throw, and the catch below turns that into the load-failure toast.
                    if (resMap.get("code").toString().equals("0")) {
                        final HashMap<String, Object> sendInfo = (HashMap<String, Object>) resMap.get("sendInfo");
                        // Posted before the finally block's post on the same handler, so the views
                        // are filled before the loading dialog is dismissed.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                List<Map<String, Object>> menuList = new ArrayList<>();
                                // Both ids are compared as strings; only the notice's sender gets
                                // the upload entry, so other users get an empty list and a hidden
                                // button.
                                if (sendInfo.get("sender_id").toString().equals(app.getCurrentUser(false).getUser_id().toString())) {
                                    Map<String, Object> mapAttach = new HashMap<String, Object>();
                                    mapAttach.put("text", "上传附件");
                                    mapAttach.put("onClick", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            MediaHelper.SelectorAttachs(NoticeDetailActivity.this, false, false);
                                        }
                                    });
                                    menuList.add(mapAttach);
                                }
                                tv_title.setText(sendInfo.get("title").toString());
                                tv_sendTime.setText(sendInfo.get("send_time").toString());
                                tv_content.setText(sendInfo.get("content").toString());
                                tv_sender.setText(sendInfo.get("sender_name").toString());
                                tv_sender.setTag(sendInfo.get("sender_id").toString());
                                // Builds a read count from two fields, for example ysrs 3 and
                                // jsrzs 10 give "3/10" followed by the read suffix.
                                tv_receivers.setText(sendInfo.get("ysrs") + "/" + sendInfo.get("jsrzs") + "人已读");
                                tv_attach.setText(sendInfo.get("attach_count").toString());
                                // Called even with an empty list so the button is reset and stays
                                // hidden.
                                createMoreMenu(menuList);
                            }
                        });
                    } else {
                        Utility.DebugMsg(Utility.CreateGson().toJson(resMap));
                        error = "加载数据失败";
                    }
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                    error = "加载数据失败";
                } finally {
                    // Copied into a final local because the anonymous Runnable can only capture
                    // effectively final values.
                    final String finalError = error;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, NoticeDetailActivity.this);
                            if (finalError != null) {
                                ApplicationHelper.toastShort(NoticeDetailActivity.this, "加载数据失败");
                            }
                        }
                    });
                }

            }
        }).start();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloading on return refreshes the read and attachment counts after the receiver or
        // attachment list screens.
        loadData();
    }

    private void goBack() {
        this.finish();
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            goBack();
        } else if (v.getId() == R.id.btn_more) {
            // Reached from the button's default listener, which stays in place only in the
            // multi-entry case where the popup has been built.
            popMoreMenu.showAsDropDown(v, 0, 0);
        }
    }

    @Override
    public void onBackKey() {
        goBack();
    }

    public void onLineReceiversClick(View view) {
        if (!TextUtils.isEmpty(noticeId)) {
            CommonUtils.launchActivity(this, NoticeReceiverListActivity.class,
                    "noticeId", noticeId);
        }
    }

    public void onLineAttachClick(View view) {
        if (!TextUtils.isEmpty(noticeId)) {
            CommonUtils.launchActivity(this, NoticeAttachmentListActivity.class,
                    "noticeId", noticeId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result from the file selector request is handled; other results are
        // ignored.
        if (resultCode == Activity.RESULT_OK &&
                requestCode == MediaHelper.ActivityRequestCode.FilesSelector.value()) {
            if (data != null) {
                // The selector returns the chosen file paths as a serializable list under "data".
                List<String> paths = (List<String>) data.getSerializableExtra("data");
                for (String path : paths) {
                    // 执行上传
                    fileCode = Utility.GetGUID();
                    // For example, code X and file a.pdf give the upload path cacheDir +
                    // "attach/X/a.pdf".
                    String fileDir = app.getCurrentUser(false).getCacheDir() +
                            "attach/" + fileCode + "/";
                    String fileName = FileHelper.getFileName(path);
                    if (FileHelper.copyGeneralFile(path, fileDir, null)) {
                        uploadDialog = new ProgressDialog(this);
                        uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        uploadDialog.setTitle("正在上传附件");
                        uploadDialog.setMessage(fileName);
                        uploadDialog.setIcon(R.drawable.icon_attach);
                        uploadDialog.setIndeterminate(false);
                        uploadDialog.setCancelable(false);
                        uploadDialog.show();
                        // Stored before uploadAttach runs so progress broadcasts for this code can
                        // already find the dialog.
                        uploadDialogs.put(fileCode, uploadDialog);
                        IMHelper.uploadAttach(
                                app,
                                "notice",
                                fileDir + fileName,
                                fileCode,
                                Integer.parseInt(noticeId),
                                false);
                    } else {
                        // A failed copy skips this file's upload and moves on to the next path.
                        ApplicationHelper.toastShort(this, "复制文件出错");
                    }
                }
            }
        }
    }

    @Override
    public void createMoreMenu(List<Map<String, Object>> dataList) {
        // Each call resets the button: blank text, the "more" icon, hidden, and a listener that
        // opens the popup.
        final Button btnMore = (Button) findViewById(R.id.btn_more);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToolButtonClick(btnMore);
            }
        });
        btnMore.setText("");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
        btnMore.setVisibility(View.INVISIBLE);
        if (dataList.size() == 0) return;
        // With exactly one entry the button itself performs that entry and no popup is built.
        if (dataList.size() == 1) {
            HashMap<String, Object> menu = (HashMap<String, Object>) dataList.get(0);
            // "img" is optional; without it the button shows the entry's "text" instead of an
            // icon.
            Integer iconId = (Integer) menu.get("img");
            if (iconId == null) {
                btnMore.setText(menu.get("text").toString());
                btnMore.setCompoundDrawables(null, null, null, null);
            } else {
                btnMore.setText("");
                // Bounds are set because setCompoundDrawables, unlike the IntrinsicBounds variant,
                // draws a drawable at its current bounds.
                Drawable icon = getResources().getDrawable(iconId.intValue());
                icon.setBounds(0, 0, icon.getMinimumWidth(),
                        icon.getMinimumHeight());
                btnMore.setCompoundDrawables(null, null, icon, null);
            }
            View.OnClickListener onClickListener = (View.OnClickListener) menu.get("onClick");
            btnMore.setOnClickListener(onClickListener);
            btnMore.setVisibility(View.VISIBLE);
        } else {
            //创建List<Map<String, Object>>格式的数据，用以构建ListView的Adapter
            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
            View contentView = inflater.inflate(R.layout.popupwindow_moremenu, null);
            ListView listView = (ListView) contentView.findViewById(R.id.list_moremenu);
            // Kept in a field so the item click listener can fetch the clicked entry's "onClick"
            // by position.
            moreMenuList = dataList;
            // Binds each entry's "img" and "text" values to the icon and label views of the row
            // layout.
            SimpleAdapter adp = new SimpleAdapter(this, moreMenuList,
                    R.layout.listview_moremenu, new String[]{"img", "text"},
                    new int[]{R.id.img_mormenu, R.id.txt_mormenu});
            listView.setAdapter(adp);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    View.OnClickListener onClickListener = (View.OnClickListener) moreMenuList.get(position).get("onClick");
                    onClickListener.onClick(view);
                    // The popup closes after the entry's action has run.
                    popMoreMenu.dismiss();
                }
            });
            // Making it focusable and outside-touchable with a non-null background lets a tap
            // outside close the popup, which older platform versions need.
            popMoreMenu = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popMoreMenu.setFocusable(true);
            popMoreMenu.setOutsideTouchable(true);
            popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
            btnMore.setVisibility(View.VISIBLE);
        }
    }

    private void initReceiver() {
        receiver = new NoticeDetailActivity.Receiver();
        // Listens for start, progress, finish and fail upload broadcasts.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.taskmsg.attachmentUploadStart");
        filter.addAction("com.taskmsg.attachmentUploadProgress");
        filter.addAction("com.taskmsg.attachmentUploadFinish");
        filter.addAction("com.taskmsg.attachmentUploadFail");
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver that initReceiver registered in onCreate.
        if (receiver != null)
            unregisterReceiver(receiver);
    }

    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.taskmsg.attachmentUploadStart")) {
                // upload start needs no handling
            } else if (action.equals("com.taskmsg.attachmentUploadProgress")) {
                // Progress args hold "code,percent", for example "X,42.7" moves X's dialog to 42,
                // because intValue truncates.
                if (!uploadDialogs.isEmpty()) {
                    String argStr = intent.getStringExtra("args");
                    final String[] args = argStr.split(",");
                    String fc = args[0];
                    // Codes with no dialog here, or whose dialog is no longer showing, are
                    // ignored.
                    final ProgressDialog dialog = uploadDialogs.get(fc);
                    if (dialog != null && dialog.isShowing()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dialog.setProgress(Double.valueOf(args[1]).intValue());
                            }
                        });
                    }
                }
            } else if (action.equals("com.taskmsg.attachmentUploadFinish")) {
                if (!uploadDialogs.isEmpty()) {
                    String fc = intent.getStringExtra("args");
                    // Finish args hold the bare code; removing it keeps uploadDialogs limited to
                    // running uploads.
                    final ProgressDialog dialog = uploadDialogs.remove(fc);
                    if (dialog != null && dialog.isShowing()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                try {
                                    // Raises the shown count by one, for example "2" becomes "3";
                                    // a non-numeric text is logged and left unchanged.
                                    tv_attach.setText((Integer.parseInt(tv_attach.getText().toString()) + 1) + "");
                                } catch (Exception ex) {
                                    Utility.DebugError(ex);
                                }
                            }
                        });
                    }
                }
            } else if (action.equals("com.taskmsg.attachmentUploadFail")) {
                if (!uploadDialogs.isEmpty()) {
                    String fc = intent.getStringExtra("args");
                    // A failed upload closes its dialog without changing the attachment count.
                    final ProgressDialog dialog = uploadDialogs.remove(fc);
                    if (dialog != null && dialog.isShowing()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        });
                    }
                }
            }
        }
    }
}

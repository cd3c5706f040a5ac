/*
 * Shows the attachments of one notice in a list and opens or downloads them on tap. onCreate reads
 * the notice id, binds an adapter to the elements list, starts loadData on a background thread and
 * registers a broadcast receiver. A tapped row whose file is already cached is opened with an
 * external app; otherwise a progress dialog is shown and IMHelper is asked to download the file.
 * The receiver matches download broadcasts against fileCode to advance or close that dialog, so
 * the click handler and the receiver share downloadDialog and fileCode.
 */
package com.priberel.taskmsg.ui.notice;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.common.AttachmentElement;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.task.AttachmentListAdapter;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.IMHelper;
import com.priberel.taskmsg.util.MediaHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 通知的附件列表
 */
public class NoticeAttachmentListActivity extends BaseActivity {
    private String noticeId;
    private ListView listView;
    /**
     * Backing list handed to the adapter; it is only cleared and refilled in place, on the UI
     * thread, so the adapter keeps the same reference.
     */
    private List<AttachmentElement> elements;
    private AttachmentListAdapter attachmentListAdapter;
    private Receiver receiver;
    /**
     * Dialog for the one download being tracked; each new download tap replaces it.
     */
    private ProgressDialog downloadDialog;
    /**
     * Code of the attachment being downloaded; broadcasts carrying any other code are ignored.
     */
    private String fileCode;
    /**
     * Created on the UI thread in onCreate, so runnables posted from the receiver update the
     * dialog there.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_listattachment);

        handler = new Handler();

        Intent intent = getIntent();
        noticeId = intent.getStringExtra("noticeId");

        String title = "附件列表";
        TextView titleView = (TextView)findViewById(R.id.txt_title);
        titleView.setText(title);

        elements = new ArrayList<>();

        listView = (ListView) findViewById(R.id.lv_attachment);
        attachmentListAdapter = new AttachmentListAdapter(this, elements);
        listView.setAdapter(attachmentListAdapter);

        // The list starts empty and is filled asynchronously once the server replies.
        loadData();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                final AttachmentElement attachment = elements.get(i);
                // Attachments are cached as attach/<code>/<name> under the current user's cache
                // directory; the same path is given to the download, so a later tap finds the
                // finished file.
                final String attachDir = app.getCurrentUser(false).getCacheDir() + "attach/";
                final File file = new File(attachDir
                        +attachment.getCode() + "/"+ attachment.getName());
                // Code and name come from the server; a value such as "../x" would resolve outside
                // the attach directory, so such rows are refused instead of opened or written.
                if (!isInsideDir(new File(attachDir), file)) {
                    ApplicationHelper.toastShort(NoticeAttachmentListActivity.this, "无法打开该附件");
                    return;
                }
                if (file.exists()) {
                    Intent intent = MediaHelper.openFile(NoticeAttachmentListActivity.this, file.getPath());
                    // When openFile returns null the tap does nothing.
                    if (intent != null) {
                        try {
                            startActivity(intent);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            ApplicationHelper.toastShort(NoticeAttachmentListActivity.this, "没有找到适合的程序打开该文件，请先安装");
                        }
                    }
                } else {
                    // Recorded before the download starts so the receiver can match progress,
                    // finish and fail broadcasts to this dialog.
                    fileCode = attachment.getCode();

                    downloadDialog = new ProgressDialog(NoticeAttachmentListActivity.this);
                    downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    downloadDialog.setTitle("正在下载附件");
                    downloadDialog.setMessage(attachment.getName());
                    downloadDialog.setIcon(R.drawable.icon_attach);
                    downloadDialog.setIndeterminate(false);
                    // Not cancelable: only a finish or fail broadcast for this fileCode closes it.
                    downloadDialog.setCancelable(false);
                    downloadDialog.show();

                    // The notice id must be a decimal integer string, otherwise parseInt throws
                    // here.
                    IMHelper.downloadAttach(app, 0, attachment.getCode(), file.getPath(),
                            "notice", Integer.parseInt(noticeId));
                }
            }
        });

        this.initReceiver();
    }

    private void loadData() {
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                String error = null;

                try {
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    reqMap.put("noticeId",( noticeId));
                    HashMap<String, Object> resMap = ServerHelper.RequestService("notice", "getAttachList", reqMap, app);
                    // A code of "0" means success; any other code gives the load error, and a
                    // missing code key throws, which the catch turns into the same error.
                    if (resMap.get("code").toString().equals("0")) {
                        Object[] dataMap = (Object[]) resMap.get("attachList");

                        Gson gson = Utility.CreateGson();

                        // The attachList entries are serialized back to JSON and parsed with a
                        // TypeToken so they become typed AttachmentElement objects.
                        String dataStr = Utility.CreateGson().toJson(dataMap);

                        final List<AttachmentElement> loaded = new ArrayList<>(gson.<ArrayList<AttachmentElement>>fromJson(dataStr,
                                new TypeToken<ArrayList<AttachmentElement>>() {
                                }.getType()));

                        // The list and adapter are touched only on the UI thread, so the parsed
                        // copy is handed over through a posted runnable.
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                elements.clear();
                                elements.addAll(loaded);
                                attachmentListAdapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        error = "加载数据失败";
                    }

                } catch (Exception e) {
                    Utility.DebugError(e);
                    error = "加载数据失败";
                } finally {
                    // Runs on success, failure and exception alike, so the loading dialog is
                    // always dismissed.
                    UIHelper.dismissLoadingDialog(pd, NoticeAttachmentListActivity.this);
                    if (error != null) {
                        ApplicationHelper.toastShort(NoticeAttachmentListActivity.this, "加载数据失败");
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check;
     * an IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            // The trailing separator stops sibling prefixes from matching: with base "/c/attach/",
            // the path "/c/attachX/a" is rejected while "/c/attach/k/a" passes. The directory
            // itself is also rejected.
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void goBack() {
        finish();
    }

    public void onToolButtonClick(View view) {
        if (view.getId() == R.id.btn_back) {
            goBack();
        }
    }

    public void onBackKey() {
        goBack();
    }

    /**
     * Registers for the four download actions; the start action is received but ignored.
     */
    private void initReceiver() {
        receiver = new NoticeAttachmentListActivity.Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.taskmsg.attachmentDownloadStart");
        filter.addAction("com.taskmsg.attachmentDownloadProgress");
        filter.addAction("com.taskmsg.attachmentDownloadFinish");
        filter.addAction("com.taskmsg.attachmentDownloadFail");
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate.
        if (receiver != null)
            unregisterReceiver(receiver);
    }

    public class Receiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.taskmsg.attachmentDownloadStart")) {
                // nothing to do when a download starts
            } else if (action.equals("com.taskmsg.attachmentDownloadProgress")) {
                if (downloadDialog != null && downloadDialog.isShowing()) {

                    // Progress args have the form "code,percent". For example, "k7,42.9" splits
                    // into code "k7" and progress 42, because intValue truncates.
                    final String[] args = intent.getStringExtra("args").split(",");

                    String fc = args[0];
                    // Only progress for the attachment whose dialog is showing is applied.
                    if (fileCode != null && fc.equals(fileCode)) {

                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                downloadDialog.setProgress(Double.valueOf(args[1]).intValue());

                            }
                        });
                    }

                }
            } else if (action.equals("com.taskmsg.attachmentDownloadFinish")) {
                if (downloadDialog != null && downloadDialog.isShowing()) {

                    // Finish and fail broadcasts carry only the attachment code in args.
                    String fc = intent.getStringExtra("args");
                    if (fileCode != null && fc.equals(fileCode)) {

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                downloadDialog.dismiss();
                                // Redraws the rows once the file is on disk.
                                attachmentListAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            } else if (action.equals("com.taskmsg.attachmentDownloadFail")) {
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    String fc = intent.getStringExtra("args");
                    if (fileCode != null && fc.equals(fileCode)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // On failure the dialog closes without a message.
                                downloadDialog.dismiss();
                            }
                        });

                    }
                }
            }
        }
    }
}

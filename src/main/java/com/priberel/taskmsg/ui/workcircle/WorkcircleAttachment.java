/*
 * Shows the attachments of one work-circle element in a list, fetched on a worker thread from the
 * server's "app/getAttachList" service, and opens a tapped attachment, downloading it into the
 * current user's cache first when it is not there yet. A tap that needs a download starts an
 * AttachDownloader and a progress dialog, and the inner Receiver gets the downloader's progress,
 * finish and fail broadcasts back. The tap handler and the Receiver share fileCode, fileName and
 * downloadDialog, so only the most recently started download is followed. The receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.priberel.taskmsg.ui.workcircle;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.FileHelper;
import com.priberel.taskmsg.util.IMHelper;
import com.priberel.taskmsg.util.MediaHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;
import com.priberel.taskmsg.util.im.AttachDownloader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkcircleAttachment extends BaseActivity {

    private ListView lv_workcircle = null;
    private WorkcircleAttachmentAdapter adapter;
    /**
     * Same list object the adapter holds; it is refilled in place on the main thread so the
     * adapter's reference stays valid.
     */
    private List<WorkcircleAttachs> attachs;
    private Handler handler;
    private WorkcircleElement element;
    private ProgressDialog downloadDialog;
    /**
     * Code of the attachment last sent to the downloader; the Receiver ignores broadcasts whose
     * code differs from it.
     */
    private String fileCode;
    /**
     * Local name used for the last tap, after the .timg substitution; the finish broadcast reuses
     * it to rebuild the downloaded file's path.
     */
    private String fileName;
    private WorkcircleAttachment.Receiver receiver;
    PopupWindow popMoreMenu;
    List<Map<String, Object>> moreMenuList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workcircle_attachement);

        String title="附件";
        // If this extra is missing, element is null and the request in loadData fails inside its
        // try block, which shows the load-failure toast.
        element = (WorkcircleElement) this.getIntent().getSerializableExtra("attachemnt");

        lv_workcircle=(ListView)findViewById(R.id.lv_workcircle);
        attachs = new ArrayList<>();
        handler = new Handler();
        adapter = new WorkcircleAttachmentAdapter(this);
        adapter.setData(attachs);
        lv_workcircle.setAdapter(adapter);

        TextView titleView = (TextView) findViewById(R.id.txt_title);
        titleView.setText(title);

        lv_workcircle.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                WorkcircleAttachs attach = attachs.get(position);
                fileName=attach.getName();
                // The check is case-sensitive: "a.jpg" is stored as the FileHelper.getFileNameNoEx
                // result plus ".timg", while "A.JPG" keeps its name; openFile treats "timg" as an
                // image.
                if (attach.getName().endsWith(".jpg"))
                {
                    fileName=FileHelper.getFileNameNoEx(attach.getName())+ ".timg";
                }
                // A null result means the code or name resolved outside the attachment cache
                // directory, so nothing is opened or downloaded.
                final File file = getAttachFile(attach.getCode(), fileName);
                if (file == null) {
                    ApplicationHelper.toastLong(WorkcircleAttachment.this, "文件下载失败");
                    return;
                }
                // An existing local file counts as already downloaded and is opened directly.
                if (file.exists()) {
                    openFile(file);
                } else {
                    // Set before the download starts so the Receiver's code match succeeds for its
                    // broadcasts.
                    fileCode = attach.getCode();
                    final AttachDownloader downloader = IMHelper.downloadAttachThread(app, attach.getId(), attach.getCode(), file.getPath(), "workcircle.attach", 0);

                    DialogHelper helper = new DialogHelper(WorkcircleAttachment.this);
                    // Cancelling also deletes the partial file; otherwise the exists() check above
                    // would open an incomplete file on the next tap.
                    downloadDialog=helper.downloadDialog(attach.getName(),true, new DialogHelper.OnProgressDialogListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            downloader.cancel();
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    });

                    // Started only after downloadDialog is assigned, because the Receiver drops
                    // every broadcast while the dialog is null or not showing.
                    downloader.start();

                }
            }
        });

        initReceiver();
        loadData();
    }


    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        } else if (v.getId() == R.id.btn_more) {
            popMoreMenu.showAsDropDown(v, 0, 0);
        }
    }

    /**
     * Shows a loading dialog, queries the server on a new thread and posts the parsed list to the
     * main-thread handler; a non-"0" code or any exception counts as failure.
     */
    public void loadData() {

        final android.app.ProgressDialog pd = UIHelper.showLoadingDialog(this);

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean fail = false;

                try {
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(Utility.GetApplication(WorkcircleAttachment.this), true);
                    reqMap.put("appDataId", element.getId());
                    reqMap.put("appCode", "workcircle.attach");
                    HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "app/getAttachList", reqMap, Utility.GetApplication(WorkcircleAttachment.this));

                    // 判断是否成功
                    if (resMap.get("code").toString().equals("0")) {
                        Object[] attachList = (Object[]) resMap.get("attachList");

                        // 将当前数据记录加入到列表
                        Gson gson = Utility.CreateGson();
                        // The attachList array is written back to JSON and parsed with a
                        // TypeToken, turning the generic response objects into typed
                        // WorkcircleAttachs.
                        String rowsStr = Utility.CreateGson().toJson(attachList);
                        Utility.DebugMsg(rowsStr);
                        final ArrayList<WorkcircleAttachs> dataList = gson.fromJson(rowsStr, new TypeToken<ArrayList<WorkcircleAttachs>>() {
                        }.getType());

                        // 更新数据
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                // Runs on the main thread, so the adapter never sees a half-filled
                                // list.
                                attachs.clear();
                                attachs.addAll(dataList);

                                adapter.notifyDataSetChanged();

                            }
                        });
                    } else {
                        fail = true;
                    }

                } catch (Exception e) {
                    Utility.DebugError(e);
                    fail = true;
                } finally {
                    // Runs on success and failure alike; the posted list update can still run
                    // after the dialog is gone.
                    UIHelper.dismissLoadingDialog(pd, WorkcircleAttachment.this);

                    if (fail) {
                        ApplicationHelper.toastShort(WorkcircleAttachment.this, "加载数据失败");
                    }
                }

            }
        }).start();
    }

    /**
     * Builds cacheDir + "attach/" + code/name and rejects any result whose canonical path leaves
     * that base; e.g. code "abc" with name "../../x" resolves beside the base, not under it, and
     * returns null.
     */
    private File getAttachFile(String code, String name) {
        File base = new File(app.getCurrentUser(false).getCacheDir() + "attach/");
        File file = new File(base, code + "/" + name);
        try {
            // The added separator keeps a sibling directory such as "attach2" from passing the
            // prefix test; an IOException while resolving also yields null.
            String basePath = base.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(basePath)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return file;
    }

    /**
     * All four download actions go to one receiver; the start action is received but does nothing.
     */
    private void initReceiver() {
        receiver = new WorkcircleAttachment.Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.taskmsg.attachmentDownloadStart");
        filter.addAction("com.taskmsg.attachmentDownloadProgress");
        filter.addAction("com.taskmsg.attachmentDownloadFinish");
        filter.addAction("com.taskmsg.attachmentDownloadFail");
        registerReceiver(receiver, filter);
    }


    /**
     * The extension is compared case-sensitively, so "PNG" is not shown as an image and goes
     * through the MediaHelper intent instead; a null intent does nothing.
     */
    public void openFile(File file) {

        String suffix = FileHelper.getExtensionName(file.getPath());
        if (suffix.equals("jpg") || suffix.equals("gif") || suffix.equals("png") || suffix.equals("jpeg") || suffix.equals("bmp") || suffix.equals("timg")) {
            ApplicationHelper.openImage(this, file.getPath());
        }
        else{
            Intent intent = MediaHelper.openFile(WorkcircleAttachment.this, file.getPath());
            if (intent != null) {
                try {
                    // Throws when no installed app accepts the intent; that case becomes a toast
                    // instead of a crash.
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "没有找到适合的程序打开该文件，请先安装", Toast.LENGTH_SHORT).show();
                }
            }
        }


    }


    public class Receiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every branch below returns early unless the dialog exists and is showing and the
            // broadcast's code equals fileCode.
            if (action.equals("com.taskmsg.attachmentDownloadStart")) {
                // 开始下载
            } else if (action.equals("com.taskmsg.attachmentDownloadProgress")) {
                // 下载进度
                if(downloadDialog==null){
                    return;
                }
                if(!downloadDialog.isShowing()){
                    return;
                }
                // Progress args are "code,percent"; e.g. "abc,42.7" gives fc "abc", and
                // Double.valueOf(...).intValue() truncates the percent to 42.
                String [] args = intent.getStringExtra("args").split(",");

                final String fc = args[0];
                final String progress = args[1];

                if(fileCode==null)
                    return;

                if(!fc.equals(fileCode)){
                    return;
                }

                // The dialog is updated through the handler created in onCreate, so the change
                // runs on the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        downloadDialog.setProgress(Double.valueOf(progress).intValue());
                    }
                });

            } else if (action.equals("com.taskmsg.attachmentDownloadFinish")) {
                // 下载完成
                if(downloadDialog==null){
                    return;
                }
                if(!downloadDialog.isShowing()){
                    return;
                }

                // Finish and fail broadcasts carry only the attachment code in "args".
                String fc= intent.getStringExtra("args");
                if(fileCode==null)
                    return;
                if(!fc.equals(fileCode)){
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        downloadDialog.dismiss();
                        adapter.notifyDataSetChanged();

                        // The path is rebuilt from the last tap's code and name, matching the path
                        // the downloader was given.
                        final File file = getAttachFile(fileCode, fileName);
                        if (file != null) {
                            openFile(file);
                        }
                    }
                });

            } else if (action.equals("com.taskmsg.attachmentDownloadFail")) {
                // 下载失败
                if(downloadDialog==null){
                    return;
                }
                if(!downloadDialog.isShowing()){
                    return;
                }
                // Failure dismisses the dialog and shows a toast; no attempt is made to delete a
                // partial file here.
                String fc= intent.getStringExtra("args");
                if(fileCode==null)
                    return;
                if(!fc.equals(fileCode)){
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        downloadDialog.dismiss();
                        ApplicationHelper.toastLong(WorkcircleAttachment.this,"文件下载失败");
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in initReceiver so the receiver does not outlive the
        // activity.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }
}

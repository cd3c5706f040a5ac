/*
 * Lists the attachments passed in the starting intent, opens each one from a per-user cache or
 * downloads it first, and can save an attachment to the network disk. A tap builds the cache path
 * from the attachment's type, code and name, checks that the path stays inside its base folder,
 * and then either opens the file or starts an AttachDownloader. The downloader's progress, finish
 * and fail broadcasts reach the inner Receiver, which matches them to the current download through
 * the shared fileCode field. The Receiver posts the dialog updates, file opening and the insertion
 * of a File_record to the main-thread handler. A long press sends the user to
 * SelectDiskFileActivity, and the result comes back through onActivityResult to NetdiskUtil.
 */
package com.priberel.taskmsg.ui.renxin;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.DaoSession;
import com.priberel.taskmsg.db.File_record;
import com.priberel.taskmsg.db.File_recordDao;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.netdisc.NetdiskUtil;
import com.priberel.taskmsg.ui.netdisc.SelectDiskFileActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.DeviceHelper;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.FileHelper;
import com.priberel.taskmsg.util.IMHelper;
import com.priberel.taskmsg.util.MediaHelper;
import com.priberel.taskmsg.util.Utility;
import com.priberel.taskmsg.util.im.AttachDownloader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RenxinAttchActivity extends BaseActivity {
    /**
     * Replaced in onCreate by the "attach" extra; the adapter and both click listeners index into
     * it by list position.
     */
    private List<Info> attachs = new ArrayList<>();
    /**
     * msgId, msgName and templateId are only copied into each File_record as group_id, group_name
     * and other_id; senderId and senderName only go to the adapter.
     */
    private int msgId;
    private String msgName;
    private int templateId;
    private int senderId;
    private String senderName;
    private ListView listView;
    /**
     * Stays null until the first download starts; the receiver ignores every broadcast unless this
     * dialog is showing.
     */
    private ProgressDialog downloadDialog = null;
    /**
     * Created in onCreate so that broadcast and netdisk callbacks can post their UI work through
     * it.
     */
    private Handler handler;
    private RenxinAttachAdapter adapter;
    private File_recordDao recordDao;
    private DaoSession session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_task_listattachment);

        TextView headTitle = (TextView) findViewById(R.id.txt_title);
        headTitle.setText("附件列表");

        Intent intent = getIntent();
        attachs.clear();
        // Unchecked cast of the serializable extra; the list it holds is the same instance the
        // adapter shows.
        attachs = (List<Info>) intent.getSerializableExtra("attach");
        // Any int extra that is missing defaults to 0.
        msgId = intent.getIntExtra("msgId", 0);
        msgName = intent.getStringExtra("msgName");
        templateId = intent.getIntExtra("templateId", 0);
        senderId = intent.getIntExtra("sender_id", 0);
        senderName = intent.getStringExtra("sender_name");

        initView();

        handler = new Handler();
        initReceiver();//初始化广播接收器

        session = DBHelper.getSession(this, true);
        // Records are only inserted after a download finishes, which comes after this DAO is
        // assigned.
        recordDao = session.getFile_recordDao();
    }

    // 控件初始化
    public void initView() {
        listView = (ListView) findViewById(R.id.lv_attachment);

        adapter = new RenxinAttachAdapter(this, attachs, senderId, senderName);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Info attach = attachs.get(position);
                // The path fields set here are read later by the Receiver and setFileRecord, so
                // the most recent tap decides which path is opened and recorded.
                fileName = attach.getName();

                if (attach.getName().toLowerCase().endsWith(".jpg") || attach.getName().toLowerCase().endsWith(".png")) {
                    // Names ending in .jpg or .png, checked case-insensitively, keep their base
                    // name but are cached with a ".timg" extension, which openFile also treats as
                    // an image.
                    fileName = FileHelper.getFileNameNoEx(attach.getName()) + ".timg";
                }
                // Layout is cacheDir + "taskmsg/<type>/<code>/<name>", where type is "file" unless
                // Utility.getFileType reports the image or video category.
                filePath = app.getCurrentUser(false).getCacheDir() + "taskmsg/file/" + attach.getCode() + "/" + fileName;
                fileType = "file";
                if (Utility.getFileType(attach.getName()).equals("图片")) {
                    filePath = app.getCurrentUser(false).getCacheDir() + "taskmsg/image/" + attach.getCode() + "/" + fileName;
                    fileType = "image";
                } else if (Utility.getFileType(attach.getName()).equals("视频")) {
                    filePath = app.getCurrentUser(false).getCacheDir() + "taskmsg/video/" + attach.getCode() + "/" + fileName;
                    fileType = "video";
                }

                final File file = new File(filePath);
                File baseDir = new File(app.getCurrentUser(false).getCacheDir() + "taskmsg/" + fileType + "/");
                // A code or name with ".." segments that resolve outside taskmsg/<type>/ fails
                // this check, and the tap is silently ignored.
                if (!isInsideDir(baseDir, file)) {
                    return;
                }
                // Any existing file at the path counts as fully downloaded; its size is not
                // checked.
                if (file.exists()) {
                    openFile(file);
                } else {
                    downloadFile(attach, file.getPath());
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            final Info attach = attachs.get(position);
                DialogHelper dialog = new DialogHelper(RenxinAttchActivity.this, "保存到网盘");
                dialog.showDialog(new DialogHelper.OnDialogListener() {
                    @Override
                    public void onClick() {
                        saveAs(attach.getCode());
                    }
                });

            // Returning true consumes the long press, so the item click listener does not also
            // fire.
            return true;
        }
    });
}

    private void downloadFile(final Info attach, final String filePath) {
        // 10 MB is 10485760 bytes; only sizes strictly above that prompt when WiFi is off, so a
        // file of exactly 10485760 bytes downloads at once.
        long bigSize = 1024 * 1024 * 10;//大于10M的文件，非WIFI下提示后才下载
        if (bigSize < attach.getSize() && !DeviceHelper.isWifiNet(this)) {
            DialogHelper dialog = new DialogHelper(this, "WIFI未连接,是否立即下载");
            dialog.showDelDialog(new DialogHelper.OnDialogListener() {
                @Override
                public void onClick() {
                    gotoDownload(attach, filePath);
                }
            });
        } else {
            gotoDownload(attach, filePath);
        }
    }

    private void gotoDownload(Info attach, final String filePath) {
        // Stored so the Receiver can drop broadcasts whose code belongs to another download.
        fileCode = attach.getCode();

        final AttachDownloader downloader = IMHelper.downloadAttachThread(
                app, 0, attach.getCode(), filePath, null, 0);
        //初始化文件下载的ProgressDialog
        DialogHelper helper = new DialogHelper(this);
        downloadDialog = helper.downloadDialog(attach.getName(), true,
                new DialogHelper.OnProgressDialogListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deleting the partial file matters because a later tap would otherwise
                        // find it and open it as if it were complete.
                        dialog.cancel();
                        downloader.cancel();
                        //删除已下载的文件
                        File file = new File(filePath);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                });

        // Started only after the dialog exists, because the Receiver discards progress and finish
        // broadcasts while no dialog is showing.
        downloader.start();
    }

    /**
     * 保存到网盘
     */
    private void saveAs(final String fileCode) {
        // Kept in a field because the chosen folder only arrives later in onActivityResult.
        this.saveCode = fileCode;
        Intent intent = new Intent(RenxinAttchActivity.this, SelectDiskFileActivity.class);
        intent.putExtra("type", "saveFile");
        // Request code 1001 is the only one onActivityResult handles.
        startActivityForResult(intent, 1001);
    }

    private void goBack() {
        finish();
    }

    /**
     * Adding the separator stops sibling folders from matching: with base /c/taskmsg/file, the
     * path /c/taskmsg/file2/a fails. An IOException counts as outside.
     */
    private static boolean isInsideDir(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            goBack();
        }
    }

    @Override
    public void onBackKey() {
        goBack();
    }

    private RenxinAttchActivity.Receiver receiver;
    private String fileCode;
    private String fileName;
    private String filePath;
    private String fileType;
    private String saveCode;

    /**
     * 初始化广播接收器
     */
    private void initReceiver() {
        // Registered in onCreate and unregistered in onDestroy.
        receiver = new RenxinAttchActivity.Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.taskmsg.attachmentDownloadStart");
        filter.addAction("com.taskmsg.attachmentDownloadProgress");
        filter.addAction("com.taskmsg.attachmentDownloadFinish");
        filter.addAction("com.taskmsg.attachmentDownloadFail");
        registerReceiver(receiver, filter);
    }

    /**
     * 本地打开文件
     */
    public void openFile(File file) {
        String suffix = FileHelper.getExtensionName(file.getPath());
        // The suffix comparison is case-sensitive.
        if (suffix.equals("jpg") || suffix.equals("gif") || suffix.equals("png")
                || suffix.equals("jpeg") || suffix.equals("bmp") || suffix.equals("timg")) {
            //图片打开
            ApplicationHelper.openImage(this, file.getPath());
        } else {
            Intent itt = MediaHelper.openFile(RenxinAttchActivity.this, file.getPath());
            // A null intent means MediaHelper produced nothing, so the tap does nothing.
            if (itt != null) {
                try {
                    startActivity(itt);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Reached when startActivity throws, for example when no app handles the file
                    // type.
                    Toast.makeText(this, "没有找到适合的程序打开该文件，请先安装", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored, and data is only read when the result is OK.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1001:
                    // look and folderId default to 0 when absent.
                    int look = data.getIntExtra("look", 0);
                    int folderId = data.getIntExtra("folderId", 0);

                    NetdiskUtil util = new NetdiskUtil(this);
                    util.saveAsNetdisk(look, folderId, this.saveCode, new NetdiskUtil.OnNetdiskResultListener() {
                        @Override
                        public void onResult(final int code, final String message) {
                            // Posting to the handler keeps the toast or alert on the main thread,
                            // whatever thread calls onResult.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // 0 shows a success toast, -1 an alert with the message, and
                                    // -2 a toast only if the message is non-empty; other codes
                                    // show nothing.
                                    if (code == 0) {
                                        Toast.makeText(RenxinAttchActivity.this, "已成功保存到网盘", Toast.LENGTH_SHORT).show();
                                    } else if (code == -1) {
                                        ApplicationHelper.Alert(RenxinAttchActivity.this, message);
                                    } else if (code == -2) {
                                        if (!TextUtils.isEmpty(message)) {
                                            Toast.makeText(RenxinAttchActivity.this, message, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            });
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    private void setFileRecord(String filePathSelect) {
        File file = new File(filePathSelect);
        File_record msg = this.createFileRecordMsg();
        msg.setType(fileType);
        msg.setFile_path(filePathSelect);
        // The size is measured from the file on disk, and the type comes from the last tap's
        // fileType.
        msg.setFile_size(file.length());
        msg.setFile_name(file.getName());
        recordDao.insert(msg);
    }

    private File_record createFileRecordMsg() {
        File_record file_record = new File_record();

        // Each record gets a new GUID, so each completed download adds a new row.
        file_record.setId(Utility.GetGUID());
        file_record.setOrg_id(this.app.getCurrentUser(false).getOrg_id());
        file_record.setUser_id(this.app.getCurrentUser(false).getUser_id());
        file_record.setOther_id(this.templateId);
        file_record.setGroup_id(this.msgId);
        file_record.setGroup_name(this.msgName);

        Date sendDate = new Date();
        file_record.setCreate_time(sendDate);

        // Every record from this screen carries this fixed category.
        file_record.setCategory("任讯");

        return file_record;
    }

    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.taskmsg.attachmentDownloadStart")) {
                //附件开始下载
            } else if (action.equals("com.taskmsg.attachmentDownloadProgress")) {
                //附件下载进度
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    // Progress args look like "code,percent": "abc,42.7" matches code abc and sets
                    // progress to 42, since the cast truncates.
                    String[] args = intent.getStringExtra("args").split("[,]");
                    final String fc = args[0];
                    if (fileCode != null && fc.equals(fileCode)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                downloadDialog.setProgress((int) Double.parseDouble(args[1]));
                            }
                        });
                    }
                }
            } else if (action.equals("com.taskmsg.attachmentDownloadFinish")) {
                //附件下载完成
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    // Finish and fail broadcasts carry the bare code as args.
                    final String fc = intent.getStringExtra("args");
                    if (fileCode != null && fc.equals(fileCode)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Refreshes the list, opens the downloaded file and records it,
                                // all using the filePath field set by the last tap.
                                downloadDialog.dismiss();
                                adapter.notifyDataSetChanged();
                                File file = new File(filePath);
                                openFile(file);

                                setFileRecord(filePath);
                            }
                        });
                    }
                }
            } else if (action.equals("com.taskmsg.attachmentDownloadFail")) {
                //附件下载失败
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    final String fc = intent.getStringExtra("args");
                    if (fileCode != null && fc.equals(fileCode)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A failure only closes the dialog and shows no message.
                                downloadDialog.dismiss();
                            }
                        });
                    }
                }
            }
        }
    }
}

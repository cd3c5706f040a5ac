/*
 * Shows one task message (header, recipients, body, voice note, photos, attachments, tag and
 * folders) with its paged discussion thread, and lets the user reply with text, voice, photos,
 * files or location. onCreate binds the views, the broadcast receiver and the emoticon keyboard
 * bar. loadData then fetches the message on a worker thread and posts onUpdateData, onUpdateImage
 * and getDiscuss to the UI thread through the shared Handler. The is* predicates decide which
 * workflow actions the header menu offers, and renxinService sends them. Media replies are
 * uploaded first and posted by sendReply only when the Receiver sees the upload-finish broadcast.
 * Each successful reply rewrites the local conversation preview in onMessage.
 */
package com.priberel.taskmsg.ui.renxin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.audio.AudioRecorder;
import com.priberel.taskmsg.audio.RecordButton;
import com.priberel.taskmsg.audio.VoicePlayListener;
import com.priberel.taskmsg.common.DateTimePickDialogUtil;
import com.priberel.taskmsg.db.DaoSession;
import com.priberel.taskmsg.db.File_record;
import com.priberel.taskmsg.db.File_recordDao;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.db.Msg;
import com.priberel.taskmsg.db.MsgDao;
import com.priberel.taskmsg.db.Msg_group;
import com.priberel.taskmsg.db.Msg_groupDao;
import com.priberel.taskmsg.keyboard.XhsEmoticonsKeyBoardBar;
import com.priberel.taskmsg.keyboard.bean.EmoticonBean;
import com.priberel.taskmsg.keyboard.view.EmoticonsToolBarView;
import com.priberel.taskmsg.keyboard.view.I.IView;
import com.priberel.taskmsg.plugin.MeansWebview;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.chat.AppBean;
import com.priberel.taskmsg.ui.chat.AppsAdapter;
import com.priberel.taskmsg.ui.chat.ChatAlarmUserActivity;
import com.priberel.taskmsg.ui.chat.EmoticonsUtils;
import com.priberel.taskmsg.ui.contact.Element;
import com.priberel.taskmsg.ui.mail.MailSendActivity;
import com.priberel.taskmsg.ui.more.App;
import com.priberel.taskmsg.ui.widget.MeansListView;
import com.priberel.taskmsg.ui.widget.NoScrollGridView;
import com.priberel.taskmsg.ui.workcircle.WorkcircleImageGridAdapter;
import com.priberel.taskmsg.util.AppBadgeHelper;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.DateHelper;
import com.priberel.taskmsg.util.DensityHelper;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.IMHelper;
import com.priberel.taskmsg.util.LocationHelper;
import com.priberel.taskmsg.util.MediaHelper;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.priberel.taskmsg.util.WebHelper;
import com.priberel.taskmsg.util.im.AttachDownloader;
import com.photoselector.model.PhotoModel;
import com.photoselector.util.CommonUtils;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Worker threads write the fields below, and runnables posted to handler read them back on the UI
 * thread. Most state is therefore touched from both sides, and view updates happen only inside
 * posted runnables or UI callbacks.
 */
public class RenXinDetailActivity extends BaseActivity {

    /**
     * Message header parsed from the "sendInfo" part of the server reply. It stays null until
     * loadData succeeds, and menuTitle and every is* predicate check it for null before reading
     * it.
     */
    private SendInfo sendinfo;
    private TextView tv_title, tv_to, tv_cc, tv_bcc, tv_content, tv_location, tv_second, tv_attach, tv_reply_sum;
    private TextView load_more;
    /**
     * Label of the last header menu action picked. onActivityResult reads it for request 1001 to
     * choose the service passed to renxinService, and for request 1003 to choose the success
     * toast.
     */
    private String currentMenu;
    private View tagColor;
    private DaoSession session;
    /**
     * Server id of the message, taken from the "msgId" extra and 0 when that extra is missing. It
     * is sent with every request, matched against incoming message broadcasts, and stored as the
     * group id of file records.
     */
    private int msgId;
    private String title;
    /**
     * Comma-joined recipient names built by onUpdateData. That method appends to these strings, so
     * they must be emptied before each new call, as refresh does. Otherwise names would repeat,
     * for example "A,B" becoming "A,B,A,B". bcc also feeds isBccName.
     */
    private String to = "";
    private String cc = "";
    private String bcc = "";
    /**
     * Comma-joined ids of the folders the message is filed in, rebuilt by onUpdateTagOrDir.
     * onTagOrDir passes it as the "value" extra, and it is empty when there are no folders.
     */
    private String currentDirsIds = "";
    private TextView tagName;
    private MsgDao dao;
    private Local_user currentUser;
    /**
     * Current user's own receiver row from "curReceiver". It stays null when the server leaves it
     * out, and then every receiver-only branch of the is* predicates evaluates to false.
     */
    private ReceiverInfo curReceiveInfo;
    /**
     * Created on the main thread in onCreate, so every runnable posted to it runs on the UI
     * thread. Worker threads and the broadcast receiver use it for all view changes.
     */
    private Handler handler;
    /**
     * Id of the current tag as text, or empty when there is none. onUpdateTagOrDir sets it, and
     * onTagOrDir forwards it as "value".
     */
    private String currentTagId = "";
    private ScrollView scrollView;
    private HashMap<String, Object> group;
    /**
     * Code of the header voice note being downloaded or played. The download broadcast handlers
     * act only when the incoming code equals it. It is set to null after a finished download, so
     * later broadcasts for that code are ignored.
     */
    private String fileCode;

    private TextView dirName;
    private LinearLayout ll_dir;
    private LinearLayout ll_image;
    /**
     * Number of discussion pages already loaded, 0 before the first. The next request asks for
     * page toPage + 1 with pageSize rows, and toPage moves up only on success. More pages remain
     * while pageCount, the server's total, is greater than toPage.
     */
    private int toPage = 0;
    private int pageSize = 30;
    private int pageCount = 0;
    private RelativeLayout rl_tag;
    private FrameLayout loading;
    ProgressDialog pd;

    /**
     * The single tag on this message, or null when untagged. It is set from "tag" by loadData,
     * replaced by a 1003/1004 result, and cleared by a successful tag delete.
     */
    private RenXinFolderElement tagInfo;
    /**
     * Recipient rows keyed by send_type. onUpdateData prefers this list and falls back to
     * receivers (keyed by receiver_type) only when it is empty. dirInfoList holds the folders
     * currently filed; currentDirs holds the folders left unchecked in the removal dialog.
     */
    private List<ReceiversBean> receiverLists = new ArrayList<ReceiversBean>();
    private List<RenXinFolderElement> dirInfoList = new ArrayList<RenXinFolderElement>();
    private List<RenXinFolderElement> currentDirs = new ArrayList<RenXinFolderElement>();

    PopupWindow popMoreMenu;
    /**
     * Values sent as the "flag" extra by the three recipient-line click handlers to
     * ReceiversActivity, one per recipient line.
     */
    public static final String TO = "接收人";
    public static final String CC = "抄送人";
    public static final String BCC = "密送人";
    /**
     * Broadcast receiver registered in initReceiver and unregistered in onDestroy. The ll_* fields
     * are the section containers that onUpdateData shows or hides.
     */
    private Receiver receiver;
    private LinearLayout ll_text, ll_content, ll_bcc, ll_attach, ll_discuss, ll_requireFinishTime, ll_actualFinishTime;
    private LinearLayout ll_voice, ll_location, ll_cc, ll_folder;
    private ImageView iv_voice;
    private VoicePlayListener voicePlayListener;
    private TextView sender_time, sender_name, sender_status;
    private TextView tv_requireFinishTime, tv_actualFinishTime;
    private String renxinType;
    private MeansWebview webView;
    /**
     * Set to 1 for circulation and 0 for assignment just before the user selector opens. The
     * result arrives later in onActivityResult, and renxinService then sends this field as
     * "receiverType".
     */
    private int receiverType;

    /**
     * Adapter over discusses, which is the list shown in the thread. Server pages are merged into
     * it, and local replies are appended before the server confirms them.
     */
    private RenxinDiscussAdapter adapter;
    private List<Discuss> discusses = new ArrayList<Discuss>();
    private XhsEmoticonsKeyBoardBar kv_bar;

    /**
     * attachs and photos are filled from the "attachs" and "photos" parts of the reply. They are
     * forwarded to the compose, mail and attachment screens, and photos also feeds the image grid.
     */
    private NoScrollGridView gv_img;
    private List<Info> attachs = new ArrayList<Info>();
    private List<Info> photos = new ArrayList<Info>();

    /**
     * Headset flags come from changeAudioModel and choose the playback mode in playAudioFile.
     * playing tells a tap on the header voice icon whether to start or stop playback.
     */
    private boolean isBloothEar;
    private boolean isInsertEar;
    private boolean playing;
    /**
     * Progress dialog for the header voice download. The download broadcast handlers act only
     * while this dialog is showing.
     */
    private ProgressDialog downloadDialog;
    /**
     * Users mentioned with @, keyed and valued by the same id string, so mentioning someone twice
     * keeps one entry. sendReply sends the keys with the next text reply and then clears the map.
     */
    private HashMap<String, String> alarmMaps = new HashMap<String, String>();
    private MeansListView listview;
    private File_recordDao recordDao;

    /**
     * Media replies still uploading, keyed by the GUID file code handed to the uploader. An entry
     * is added before the upload starts and removed on finish or failure.
     */
    private HashMap<String, Discuss> uploadings = new HashMap<String, Discuss>();
    /**
     * Whether anything changed on the server while this screen was open. goBack returns it as the
     * "refresh" result extra.
     */
    private boolean isRefresh = false;
    /**
     * Every receiver of the message with its receiver_type. It is used for recipient names, the @
     * picker, the recipient screens and the isShowMoreItems check.
     */
    private List<ReceiverInfo> receivers = new ArrayList<ReceiverInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.renxin_detail);
        initView();

        // handler must exist before initKeyboard and hideKeyBoard, because hideKeyBoard posts to
        // it. The session and DAOs must be ready before any reply can write a file record or
        // update the local preview.
        handler = new Handler();
        currentUser = app.getCurrentUser(false);
        session = DBHelper.getSession(this, true);
        dao = session.getMsgDao();
        recordDao = session.getFile_recordDao();
        initReceiver();
        initKeyboard();
        hideKeyBoard();

        Intent intent = getIntent();
        msgId = intent.getIntExtra("msgId", 0);
        title = intent.getStringExtra("title");

        TextView titleView = (TextView) findViewById(R.id.txt_title);
        titleView.setText(title);

        // A message already known to be deleted only gets a toast. Nothing is loaded, so sendinfo
        // stays null and the more button is never set up.
        if (intent.hasExtra("delete")) {
            Toast.makeText(this, "此条任讯已被删除!", Toast.LENGTH_LONG).show();
        } else {
            // When opened from a notification, the notification is cancelled and the local rows
            // are marked read before the badge is recounted.
            if (intent.hasExtra("notice"))
                noticeIntoClear();
            AppBadgeHelper.updateBadgeNumber(this);
            loadData();
        }
    }

    /**
     * Builds the header menu as maps with "img", "text" and "onClick" keys, which createMoreMenu
     * consumes. When sendinfo is non-null, the tag and archive entries are always added first, so
     * the list then has at least two items and shows as a popup. Each later action is added only
     * when its is* predicate allows it.
     */
    public void menuTitle() {
        ArrayList<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
        if (sendinfo != null) {
            Map<String, Object> tagMap = new HashMap<String, Object>();
            tagMap.put("img", R.drawable.icon_add);
            tagMap.put("text", "标        记");
            tagMap.put("onClick", new View.OnClickListener() {
                public void onClick(View v) {
                    // The menu route uses request code 1003, so onActivityResult shows a success
                    // toast for it. The tag and folder rows use 1004 and update silently.
                    currentMenu = "标签";
                    onTagOrDir(currentMenu, 1003);
                }
            });
            moreMenuList.add(tagMap);
            Map<String, Object> moveMap = new HashMap<String, Object>();
            moveMap.put("img", R.drawable.icon_add);
            moveMap.put("text", "归        档");
            moveMap.put("onClick", new View.OnClickListener() {
                public void onClick(View v) {
                    currentMenu = "文件夹";
                    onTagOrDir(currentMenu, 1003);
                }
            });
            moreMenuList.add(moveMap);

            if (isCirculate()) {
                Map<String, Object> circulateMap = new HashMap<String, Object>();
                circulateMap.put("img", R.drawable.icon_add);
                circulateMap.put("text", "传        阅");

                circulateMap.put("onClick", new View.OnClickListener() {
                    public void onClick(View v) {
                        currentMenu = "传阅";
                        // receiverType must be set here, before the selector opens, because
                        // renxinService reads the field only after the selection comes back as
                        // request 1001.
                        receiverType = 1;
                        ApplicationHelper.openUserSelector(RenXinDetailActivity.this, "选择传阅人", null, null, false, false, true, true, 1001);
                    }
                });
                moreMenuList.add(circulateMap);
            }
            if (isAssign()) {
                Map<String, Object> circulateMap = new HashMap<String, Object>();
                circulateMap.put("img", R.drawable.icon_add);
                circulateMap.put("text", "交        办");

                circulateMap.put("onClick", new View.OnClickListener() {
                    public void onClick(View v) {
                        currentMenu = "交办";
                        receiverType = 0;
                        ApplicationHelper.openUserSelector(RenXinDetailActivity.this, "选择交办人", null, null, false, false, true, true, 1001);
                    }
                });
                moreMenuList.add(circulateMap);
            }
            if (isForward()) {
                Map<String, Object> forwardMap = new HashMap<String, Object>();
                forwardMap.put("text", "转        发");
                forwardMap.put("onClick", new View.OnClickListener() {
                    public void onClick(View v) {
                        // When mail is enabled, a chooser offers forwarding as a new task message
                        // (position 0) or as mail (position 1). Otherwise the task-message compose
                        // screen opens directly. The mail route passes attachments and the header
                        // but not the photos.
                        if (Utility.isShowMail(app)) {
                            DialogHelper helper = new DialogHelper(RenXinDetailActivity.this, "转发任讯", "转为邮件");
                            helper.showChoiceDialog(new DialogHelper.OnChoiceDialogListener() {
                                @Override
                                public void onClick(int position) {
                                    switch (position) {
                                        case 0:
                                            Intent intent = new Intent(RenXinDetailActivity.this, RenXinSendActivity.class);
                                            intent.putExtra("sendinfo", sendinfo);
                                            intent.putExtra("attach", (Serializable) attachs);
                                            intent.putExtra("photo", (Serializable) photos);
                                            startActivity(intent);
                                            break;
                                        case 1:
                                            Intent taskmsgIntent = new Intent(
                                                    RenXinDetailActivity.this,
                                                    MailSendActivity.class);
                                            taskmsgIntent.putExtra("taskmsg", (Serializable) attachs);
                                            taskmsgIntent.putExtra("data", sendinfo);
                                            startActivity(taskmsgIntent);
                                            break;
                                    }
                                }
                            });
                        } else {
                            Intent intent = new Intent(RenXinDetailActivity.this, RenXinSendActivity.class);
                            intent.putExtra("sendinfo", sendinfo);
                            intent.putExtra("attach", (Serializable) attachs);
                            intent.putExtra("photo", (Serializable) photos);
                            startActivity(intent);
                        }
                    }
                });
                moreMenuList.add(forwardMap);
            }
            if (isConfirm()) {
                Map<String, Object> handMap = new HashMap<String, Object>();
                handMap.put("text", "办        结");
                handMap.put("onClick", new View.OnClickListener() {
                    public void onClick(View v) {

                        // The finish-confirmation dialog is prefilled with the current time as
                        // yyyy-MM-dd HH:mm. Tapping the time opens a picker that writes back into
                        // the same TextView, and that text is sent as finish_time. The dialog is
                        // not cancelable, so only its two buttons close it, and both collapse the
                        // keyboard panels.
                        View v1 = LayoutInflater.from(RenXinDetailActivity.this).inflate(R.layout.confirm_dialog, null);
                        final TextView tv = (TextView)v1.findViewById(R.id.text_time);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        String time = sdf.format(new Date());
                        tv.setText(time);
                        tv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
                                        RenXinDetailActivity.this, tv.getText().toString());
                                dateTimePicKDialog.dateTimePicKDialog(tv);
                            }
                        });
                        new AlertDialog.Builder(RenXinDetailActivity.this).setTitle("办结确认")
                                .setIcon(android.R.drawable.ic_dialog_info).setView(v1)
                                .setPositiveButton("确定",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                kv_bar.hideAutoView();
                                                if(!TextUtils.isEmpty(tv.getText().toString())) {
                                                    renxinService("办结", tv.getText().toString());
                                                }else{
                                                    Toast.makeText(RenXinDetailActivity.this, "办结失败,还没有设置完成时间!", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        })
                                .setNegativeButton("取消",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialogInterface,
                                                    int i) {
                                                kv_bar.hideAutoView();
                                            }
                                        }).setCancelable(false).show();
                    }
                });
                moreMenuList.add(handMap);
            }
            if (isFinished()) {
                Map<String, Object> finishMap = new HashMap<String, Object>();
                finishMap.put("img", R.drawable.icon_add);
                finishMap.put("text", "已        办");
                finishMap.put("onClick", new View.OnClickListener() {
                    public void onClick(View v) {
                        // The receiver-side "done" action. renxinService maps it to the same
                        // confirm service as finishing, but sends no finish_time.
                        renxinService("已办", null);
                    }
                });
                moreMenuList.add(finishMap);
            }
            if (isPause()) {
                Map<String, Object> pauseMap = new HashMap<String, Object>();
                pauseMap.put("img", R.drawable.icon_add);
                pauseMap.put("text", "搁        置");
                pauseMap.put("onClick", new View.OnClickListener() {
                    public void onClick(View v) {
                        renxinService("搁置", null);
                    }
                });
                moreMenuList.add(pauseMap);
            }
            if (isRestore()) {
                Map<String, Object> restoreMap = new HashMap<String, Object>();
                restoreMap.put("img", R.drawable.icon_add);
                restoreMap.put("text", "启        用");

                restoreMap.put("onClick", new View.OnClickListener() {
                    public void onClick(View v) {
                        renxinService("启用", null);
                    }
                });
                moreMenuList.add(restoreMap);
            }
            if (isCancel()) {
                Map<String, Object> cancelMap = new HashMap<String, Object>();
                cancelMap.put("img", R.drawable.icon_add);
                cancelMap.put("text", "取        消");
                cancelMap.put("onClick", new View.OnClickListener() {
                    public void onClick(View v) {
                        renxinService("取消", null);
                    }
                });
                moreMenuList.add(cancelMap);
            }
        }
        createMoreMenu(moreMenuList);
    }

    /**
     * Binds every view and attaches the discussion adapter. Touches on the list or the scroll view
     * collapse the keyboard bar panels, and they return false so scrolling still goes on.
     */
    public void initView() {

        ll_folder = findViewById(R.id.ll_folder);
        ll_dir = findViewById(R.id.ll_dir);
        rl_tag = findViewById(R.id.rl_tag);
        loading = findViewById(R.id.loading);
        ll_image = findViewById(R.id.ll_image);
        ll_cc = findViewById(R.id.ll_cc);
        ll_bcc = findViewById(R.id.ll_bcc);
        ll_content = findViewById(R.id.ll_content);
        ll_location = findViewById(R.id.ll_location);
        ll_voice = findViewById(R.id.ll_voice);
        ll_attach = findViewById(R.id.ll_attach);
        ll_requireFinishTime = findViewById(R.id.ll_requireFinishTime);
        ll_actualFinishTime = findViewById(R.id.ll_actualFinishTime);
        ll_discuss = findViewById(R.id.ll_discuss);
        ll_text = findViewById(R.id.ll_text);
        iv_voice = findViewById(R.id.iv_voice);
        scrollView = findViewById(R.id.scrollview);
        tv_title = findViewById(R.id.tv_title);
        tv_to = findViewById(R.id.tv_to);
        tv_cc = findViewById(R.id.tv_cc);
        tv_bcc = findViewById(R.id.tv_bcc);
        tv_content = findViewById(R.id.tv_content);
        tv_location = findViewById(R.id.tv_location);
        tv_second = findViewById(R.id.tv_second);
        tv_attach = findViewById(R.id.tv_attach);
        tv_reply_sum = findViewById(R.id.tv_reply_sum);
        load_more = findViewById(R.id.load_more);
        sender_name = findViewById(R.id.sender_name);
        sender_status = findViewById(R.id.sender_status);
        sender_time = findViewById(R.id.sender_time);
        tv_requireFinishTime = findViewById(R.id.tv_requireFinishTime);
        tv_actualFinishTime = findViewById(R.id.tv_actualFinishTime);
        tagName = findViewById(R.id.tagName);
        dirName = findViewById(R.id.dirName);
        tagColor = findViewById(R.id.tag_color);
        webView = findViewById(R.id.webView);
        // The web view is set up here once, and onUpdateData sets it up again before loading HTML
        // content.
        WebHelper.InitWebView(webView, this);
        gv_img = findViewById(R.id.gv_img);
        listview = findViewById(R.id.listview);
        adapter = new RenxinDiscussAdapter(this, discusses, app);
        listview.setAdapter(adapter);
        listview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                kv_bar.hideAutoView();
                return false;
            }
        });

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                kv_bar.hideAutoView();
                return false;
            }
        });
        // Resets the icon and the playing flag when header playback ends on its own. stopAudio
        // does the same when playback is stopped on purpose.
        voicePlayListener = new VoicePlayListener() {
            @Override
            public void onFinish(String path) {
                iv_voice.setImageResource(R.drawable.voice_play_left_3);
                playing = false;
            }
        };

        // The voice note is cached at "<cacheDir>taskmsg/voice/<code>/<code>.amr". If that file
        // exists, a tap toggles playback. Otherwise the download starts with a cancelable progress
        // dialog, and cancelling also deletes the partial file. The Receiver handles completion
        // and starts playback itself.
        iv_voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileCode = sendinfo.getVoice_code();
                String audioPath = app.getCurrentUser(false).getCacheDir() + "taskmsg/voice/" + fileCode + "/" + fileCode + ".amr";
                final File file = new File(audioPath);
                if (file.exists()) {
                    playAudioFile(audioPath);
                } else {
                    final AttachDownloader downloader = IMHelper.downloadAttachThread(
                            app, 0, fileCode, audioPath, null, 0);
                    DialogHelper helper = new DialogHelper(RenXinDetailActivity.this);
                    downloadDialog = helper.downloadDialog(file.getName(), true,
                            new DialogHelper.OnProgressDialogListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    downloader.cancel();
                                    File file = new File(audioPath);
                                    if (file.exists())
                                        file.delete();
                                }
                            });
                    downloader.start();
                }
            }
        });
    }

    /**
     * Listens for app message pushes and attachment download and upload events. The registration
     * lives until onDestroy, and downloads and uploads report back to this screen only through
     * these broadcasts.
     */
    private void initReceiver() {
        receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.taskmsg.appMsg");
        filter.addAction("com.taskmsg.attachmentDownloadStart");
        filter.addAction("com.taskmsg.attachmentDownloadProgress");
        filter.addAction("com.taskmsg.attachmentDownloadFinish");
        filter.addAction("com.taskmsg.attachmentDownloadFail");
        filter.addAction("com.taskmsg.attachmentUploadProgress");
        filter.addAction("com.taskmsg.attachmentUploadFinish");
        filter.addAction("com.taskmsg.attachmentUploadFail");
        registerReceiver(receiver, filter);
    }

    /**
     * Sets up the reply bar: emoticons, a delete key, the media panel and the voice recorder. It
     * also hooks the send button and an @ watcher on the input box. showMultimedia and
     * showAudioRecorder must run after kv_bar is assigned, because both call into it.
     */
    public void initKeyboard() {
        kv_bar = (XhsEmoticonsKeyBoardBar) findViewById(R.id.kv_bar);
        kv_bar.setBuilder(EmoticonsUtils.getBuilder(this));
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View toolBtnView = inflater.inflate(R.layout.view_toolbtn_right_simple, null);
        toolBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                kv_bar.del();
            }
        });
        kv_bar.getKeyboardLayout().setBackgroundColor(Color.parseColor("#f1f1f1"));
        kv_bar.setVideoVisibility(true);
        kv_bar.setMultimediaVisibility(true);
        kv_bar.addFixedView(toolBtnView,true);
        kv_bar.setFaceVisibility(true);
        showMultimedia(inflater);
        showAudioRecorder();
        // Toolbar positions 3, 4 and 5 open the panel with the same index. Other positions need no
        // extra handling here.
        kv_bar.getEmoticonsToolBarView().addOnToolBarItemClickListener(new EmoticonsToolBarView.OnToolBarItemClickListener() {
            @Override
            public void onToolBarItemClick(int position) {
                if (position == 3) {
                    kv_bar.show(3);
                } else if (position == 4) {
                    kv_bar.show(4);
                } else if (position == 5) {
                    kv_bar.show(5);
                }
            }
        });
        kv_bar.getEmoticonsPageView().addIViewListener(new IView() {
            @Override
            public void onItemClick(EmoticonBean bean) {
                // Both branches are empty, so clicking an emoticon item triggers nothing extra in
                // this class.
                if (bean.getEventType() != 2) {

                } else {

                }
            }

            @Override
            public void onItemDisplay(EmoticonBean bean) {

            }

            @Override
            public void onPageChangeTo(int position) {

            }
        });

        kv_bar.setOnKeyBoardBarViewListener(new XhsEmoticonsKeyBoardBar.KeyBoardBarViewListener() {
            @Override
            public void OnKeyBoardStateChange(int state, int height) {

            }

            // Reads the input box directly rather than the msg argument, and blank text does
            // nothing. The reply appears in the list at once and is then posted, and
            // refreshUploadData also empties the input box.
            @Override
            public void OnSendBtnClick(String msg) {
                String content = kv_bar.getEt_chat().getText().toString();
                if (!TextUtils.isEmpty(content)) {
                    Discuss discuss = new Discuss();
                    discuss.setId(msgId);
                    discuss.setCreatetime(new Date());
                    discuss.setCreater_id(app.getCurrentUser(false).getUser_id());
                    discuss.setCreater_name(app.getCurrentUser(false).getName());
                    discuss.setContent(content);
                    discuss.setType("text");
                    discusses.add(discuss);
                    refreshUploadData();
                    sendReply(discuss);
                }
            }

            @Override
            public void OnVideoBtnClick() {

            }

            @Override
            public void OnMultimediaBtnClick() {
            }
        });

        kv_bar.getEt_chat().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            // Runs only when characters were inserted (count != 0) and either replaced text
            // (before != 0) or ended at the last position. Example: typing "@" after "hi " gives
            // start 3, count 1 and length 4, so start == length - 1 holds and the character before
            // "@", a space, goes to selectAlarmUser.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                int length = text.length();
                if ((count != 0) && ((before != 0) || (start == length - 1))) {
                    if (text.endsWith("@")) {
                        if (length == 1) {
                            selectAlarmUser(text);
                        } else {
                            String pre = text.substring(length - 2, length - 1);
                            selectAlarmUser(pre);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Gets the character just before a typed "@", or "@" itself when it is the whole text. It
     * opens the member picker (request 1005) unless that character is a single ASCII letter or
     * digit. So "name@" inside an address does not trigger the picker, while "hi @" does.
     */
    private void selectAlarmUser(String text) {
        Pattern p = Pattern.compile("[a-zA-Z0-9]");
        Matcher m = p.matcher(text);
        if (!m.matches()) {
            Intent intent = new Intent(this, ChatAlarmUserActivity.class);
            intent.putExtra("taskmsg_sender", sendinfo);
            intent.putExtra("taskmsg_receivers", (Serializable) receivers);
            startActivityForResult(intent, 1005);
        }
    }

    @Override
    public void onBackKey() {
        goBack();
    }
    /**
     * Every exit goes through here: the back key, the toolbar back button, a deletion and a delete
     * push. It releases the adapter's receiver and returns isRefresh to the caller.
     */
    private void goBack() {
        adapter.unregisterReceiver();
        Intent intent = new Intent();
        intent.putExtra("refresh", isRefresh);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The back key is routed to goBack so the result extra is always set. Other keys keep their
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean b;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            b = true;
        } else {
            b = super.onKeyDown(keyCode, event);
        }
        return b;
    }

    /**
     * The btn_more branch is reached only through the listener createMoreMenu first installs, and
     * that listener is kept only when the popup was built. With a single item the button's
     * listener is replaced by the item's own action.
     */
    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            goBack();
        } else if (v.getId() == R.id.btn_more) {
            this.kv_bar.hideAutoView();
            this.popMoreMenu.showAsDropDown(v, 0, 0);
        }
    }

    /**
     * Runs on a worker thread. Each part of the reply is turned into a typed object by a Gson
     * round trip, from map to JSON to class. "tag", "dirs" and "curReceiver" are optional, while
     * the receiver, photo and attachment lists are read unconditionally. The finally block
     * dismisses the loading dialog whatever happens.
     */
    public void loadData() {
        this.pd = UIHelper.showLoadingDialog(this);
        new Thread(new Runnable() {
            public void run() {
                final String finalError;
                String error = null;

                try {
                    HashMap<String, Object> reqMap = ServerHelper
                            .createArgsMap(app, true);
                    reqMap.put("id", msgId);
                    HashMap<String, Object> resMap = ServerHelper
                            .RequestService("sys", "taskmsg/get", reqMap, app);
                    // A "code" of "0" is treated as success by every request in this class. Any
                    // other code shows the server's "message" if one is present.
                    if (resMap.get("code").toString().equals("0")) {
                        group = (HashMap<String, Object>) resMap.get("group");
                        HashMap<String, Object> msg = (HashMap<String, Object>) resMap.get("sendInfo");
                        Gson gson = Utility.CreateGson();
                        String rowsStr = Utility.CreateGson().toJson(msg);
                        Utility.DebugMsg(rowsStr);
                        sendinfo = gson.fromJson(rowsStr, SendInfo.class);

                        if (resMap.containsKey("curReceiver") && resMap.get("curReceiver") != null) {
                            HashMap<String, Object> crMap = (HashMap<String, Object>) resMap.get("curReceiver");
                            Gson gsonCr = Utility.CreateGson();
                            String rowsCr = gsonCr.toJson(crMap);
                            Utility.DebugMsg(rowsCr);
                            curReceiveInfo = gsonCr.fromJson(rowsCr, ReceiverInfo.class);
                        }

                        if (resMap.containsKey("tag")) {
                            HashMap<String, Object> tagMap = (HashMap<String, Object>) resMap.get("tag");
                            Gson tagGson = Utility.CreateGson();
                            String tagStr = tagGson.toJson(tagMap);
                            Utility.DebugMsg(tagStr);
                            tagInfo = tagGson.fromJson(tagStr, RenXinFolderElement.class);
                        }

                        if (resMap.containsKey("dirs")) {
                            Object[] dirList = (Object[]) resMap.get("dirs");
                            Gson dirGson = Utility.CreateGson();
                            String dirStr = dirGson.toJson(dirList);
                            Utility.DebugMsg(dirStr);
                            // The field is reassigned to the freshly parsed list, so the old list
                            // only needs clearing for anyone still holding it.
                            dirInfoList.clear();
                            dirInfoList = dirGson.fromJson(dirStr,
                                    new TypeToken<ArrayList<RenXinFolderElement>>() {
                                    }.getType());
                        }

                        Object[] lists = (Object[]) resMap.get("receiverList");
                        Gson gson2 = Utility.CreateGson();
                        String rows = gson2.toJson(lists);
                        receiverLists = gson2.fromJson(rows,
                                new TypeToken<ArrayList<ReceiversBean>>() {
                                }.getType());

                        Object[] receiverList = (Object[]) resMap.get("receiversInfo");
                        String rowsStr2 = gson2.toJson(receiverList);
                        receivers = gson2.fromJson(rowsStr2,
                                new TypeToken<ArrayList<ReceiverInfo>>() {
                                }.getType());

                        Object[] photoList = (Object[]) resMap.get("photos");
                        Gson gson3 = Utility.CreateGson();
                        String rowsStr3 = Utility.CreateGson().toJson(photoList);
                        photos.clear();
                        photos = (List<Info>) gson3.fromJson(rowsStr3,
                                new TypeToken<ArrayList<Info>>() {
                                }.getType());

                        Object[] attachList = (Object[]) resMap.get("attachs");
                        Gson gson4 = Utility.CreateGson();
                        String rowsStr4 = Utility.CreateGson().toJson(attachList);
                        attachs.clear();
                        attachs = (List<Info>) gson4.fromJson(rowsStr4,
                                new TypeToken<ArrayList<Info>>() {
                                }.getType());
                        // onUpdateData runs first because it builds bcc, and getDiscuss's author
                        // filter reads bcc. Its exceptions are caught here, so the images and the
                        // discussion still load after a rendering failure.
                        handler.post(new Runnable() {
                            public void run() {
                                loading.setVisibility(View.GONE);
                                try {
                                    onUpdateData();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                onUpdateImage();
                                getDiscuss(true);
                            }
                        });
                    } else {
                        if (resMap.containsKey("message")) {
                            if (resMap.get("message") != null) {
                                final String message = resMap.get("message")
                                        .toString();
                                handler.post(new Runnable() {
                                    public void run() {
                                        Utility.DebugMsg(message);
                                        ApplicationHelper.Alert(
                                                RenXinDetailActivity.this, message);
                                    }
                                });

                            }
                        }
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                    error = "加载数据失败：" + e.getMessage();
                } finally {
                    finalError = error;
                    handler.post(new Runnable() {
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, RenXinDetailActivity.this);
                            if (!TextUtils.isEmpty(finalError)) {
                                Toast.makeText(RenXinDetailActivity.this, finalError,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * With clear true, which is used for the first load and for reloads, the thread replaces the
     * list and uses no dialog of its own. With clear false, as on a load-more tap, it shows its
     * own loading dialog and keeps the existing entries.
     */
    public void getDiscuss(boolean clear) {
        if(!clear) {
            this.pd = UIHelper.showLoadingDialog(this);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String finalError;
                String error = null;
                try {
                    HashMap<String, Object> reqMap = ServerHelper
                            .createArgsMap(app, true);
                    reqMap.put("msgId", msgId);
                    reqMap.put("pageSize", pageSize);
                    // Asks for the page after the last loaded one. toPage moves up only after a
                    // success, so a failed page is requested again on the next tap.
                    reqMap.put("toPage", toPage + 1);
                    HashMap<String, Object> resMap = ServerHelper.RequestService("sys",
                            "taskmsg/getDiscussList", reqMap, app);
                    if (resMap.get("code").toString().equals("0")) {
                        toPage += 1;
                        HashMap<String, Object> dataPage = (HashMap<String, Object>) resMap.get("dataPage");
                        pageCount = Integer.parseInt(dataPage.get("pageCount").toString());

                        Object[] discussList = (Object[]) dataPage.get("rows");
                        Gson gson = Utility.CreateGson();
                        String rowsStr = gson.toJson(discussList);
                        Utility.DebugMsg(rowsStr);
                        final ArrayList<Discuss> lists = gson.fromJson(rowsStr,
                                new TypeToken<ArrayList<Discuss>>() {
                                }.getType());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (clear) {
                                        discusses.clear();
                                    }
                                    // Both branches reverse the page and put it in front of what
                                    // is already loaded, so each older page lands above the
                                    // earlier ones. Readers who may not see blind copies lose
                                    // entries without a creator name and entries written by
                                    // blind-copy recipients.
                                    if (isBccVisible()) {
                                        Collections.reverse(lists);
                                        discusses.addAll(0, lists);
                                    } else {
                                        for (Discuss d : lists) {
                                            if (!TextUtils.isEmpty(d.getCreater_name())) {
                                                if (!isBccName(d.getCreater_name())) {
                                                    discusses.add(0, d);
                                                }
                                            }
                                        }
                                    }
                                    if (discusses != null && discusses.size() > 0) {
                                        ll_discuss.setVisibility(View.VISIBLE);
                                        tv_reply_sum.setText("(" + discusses.size() + ")");
                                        adapter.notifyDataSetChanged();
                                        // The last page has arrived when pageCount == toPage.
                                        // Example: with pageCount 3, the third successful call
                                        // makes toPage 3, so the view scrolls to the end and
                                        // load-more is hidden.
                                        if (pageCount == toPage) {
                                            scrollToEnd();
                                            load_more.setVisibility(View.GONE);
                                        } else {
                                            load_more.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        load_more.setVisibility(View.GONE);
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });

                    } else {
                        // Discussion load errors are only logged and never shown to the user.
                        if (resMap.containsKey("message")) {
                            error = resMap.get("message").toString();
                        } else {
                            error = "加载数据失败";
                        }
                    }
                } catch (Exception e) {
                    error = "加载数据失败：" + e.getMessage();
                } finally {
                    finalError = error;
                    handler.post(new Runnable() {
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, RenXinDetailActivity.this);
                            if (!TextUtils.isEmpty(finalError)) {
                                Utility.DebugMsg(finalError);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Builds the request for the reply's type. Text sends its content plus any @ user ids.
     * Location sends the coordinates as strings and the address. File, voice and photo send the
     * uploaded code, name and size, and voice also sends its seconds. The entry is already in the
     * list, so only success (which updates the preview) and exceptions (which toast) show
     * anything.
     */
    private void sendReply(final Discuss discuss) {
        new Thread() {
            public void run() {
                try {
                    HashMap<String, Object> resMap;
                    final String type = discuss.getType();
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    reqMap.put("id", msgId);
                    reqMap.put("type", type);
                    if (type.equals("text")) {
                        reqMap.put("content", discuss.getContent());
                        if (alarmMaps.size() > 0) {
                            List<Integer> lists = new ArrayList<>();
                            for (String key : alarmMaps.keySet()) {
                                lists.add(Integer.parseInt(key));
                            }
                            // Keys are parsed back to integers for "atUserIds". The map is cleared
                            // once its ids are copied into the request.
                            reqMap.put("atUserIds", lists.toArray());
                            alarmMaps.clear();
                        }
                    } else if (type.equals("location")) {
                        reqMap.put("location_longitude", discuss.getLocation_longitude().toString());
                        reqMap.put("location_latitude", discuss.getLocation_latitude().toString());
                        reqMap.put("location_address", discuss.getLocation_address());
                    } else {
                        if (type.equals("file") || type.equals("voice") || type.equals("photo")) {
                            reqMap.put("file_code", discuss.getFile_code());
                            reqMap.put("file_name", discuss.getFile_name());
                            reqMap.put("file_size", discuss.getFile_size());

                            if (type.equals("voice")) {
                                reqMap.put("voice_seconds", discuss.getVoice_seconds());
                            }
                        }
                    }
                    resMap = ServerHelper.RequestService("sys", "taskmsg/discuss", reqMap, app);
                    if (resMap.get("code").toString().equals("0")) {
                        isRefresh = true;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    onMessage(discuss, type, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (final Exception e) {
                    Utility.DebugError(e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(RenXinDetailActivity.this, "发送失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Updates the local conversation row of this message so the list shows the newest activity,
     * then stores a file record. isMore leaves out the reply marker and is used for system notes
     * from renxinService. The preview is prefixed with "[name]" and, for ordinary replies, "回复：".
     */
    private void onMessage(Discuss ds, String type, boolean isMore) throws Exception{
        Msg_group msgGroup = loadMsgGroup("app_msg", "taskmsg", msgId, currentUser.getUser_id(), RenXinDetailActivity.this);
        if (msgGroup != null) {
            msgGroup.setMsg_time(ds.getCreatetime());
            String senderName = "[" + currentUser.getName() + "]";
            String reply = senderName;
            if(!isMore){
                reply +=  "回复：";
            }
            if (type.equals("text")) {
                // Text already containing both brackets is stored as is. Example: the note
                // "[Me]传阅给：A" keeps its own prefix, while "ok" becomes "[Me]回复：ok".
                if(ds.getContent().contains("[") && ds.getContent().contains("]")) {
                    msgGroup.setContent(ds.getContent());
                }else {
                    msgGroup.setContent(reply + ds.getContent());
                }
            }else if (type.equals("location")) {
                msgGroup.setContent(reply + "位置");
            } else if (type.equals("voice")) {
                msgGroup.setContent(reply + "语音");
            } else if (type.equals("file")) {
                msgGroup.setContent(reply + "文件");
            } else if (type.equals("photo")) {
                msgGroup.setContent(reply + "图片");
            }
            session.getMsg_groupDao().update(msgGroup);
            BroadcastHelper.getInstance().sendNativeBroadcast(RenXinDetailActivity.this, "com.taskmsg.chatMsgView", "");
        }

        // Photo replies are recorded under the type "image", and every other type under its own
        // name.
        if (type.equals("photo")) {
            setFileRecord("image", ds);
        } else {
            setFileRecord(type, ds);
        }
    }

    public void renxinService(final String type, final String content) {
        renxinService(type, content, null);
    }

    /**
     * Sends one workflow action. type picks the service and the local note; content is the finish
     * time for "办结" or the comma-joined user ids for circulate and assign; s holds the display
     * names that go into the note. "删除" sends "id" and adds no note, and every other action sends
     * "msgId".
     */
    public void renxinService(final String type, final String content, final String s) {
        final ProgressDialog diaolog = UIHelper.showLoadingDialog(RenXinDetailActivity.this, "数据保存中,请稍后......");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String serviceName = null;
                final String finalError;
                String error = null;
                String message = "";
                if(type.equals("传阅") || type.equals("交办")){
                    message = "[" + currentUser.getName() + "]" + type + "给：" + s;
                    serviceName = "taskmsg/addReceiver";
                }else if(type.equals("办结") || type.equals("已办")) {
                    message = "确认已办结";
                    serviceName = "taskmsg/confirm";
                } else if(type.equals("搁置")){
                    message = "已搁置该任讯";
                    serviceName = "taskmsg/pause";
                } else if(type.equals("启用")){
                    message = "已重新启用该任讯";
                    serviceName = "taskmsg/restore";
                }else if(type.equals("取消")){
                    message = "取消该任讯";
                    serviceName = "taskmsg/cancel";
                }else if (type.equals("删除")){
                    serviceName = "taskmsg/delete";
                }

                try {
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    if(type.equals("删除")) {
                        reqMap.put("id", msgId);
                    }else{
                        reqMap.put("msgId", msgId);
                    }
                    // An empty content sends no extra field. This is how "已办" reuses the confirm
                    // service without a finish time.
                    if(!TextUtils.isEmpty(content)){
                        if(type.equals("办结")){
                            reqMap.put("finish_time", content);
                        }else if(type.equals("传阅") ||type.equals("交办")){
                            reqMap.put("receiversId", content);
                            reqMap.put("receiverType", receiverType);
                        }
                    }
                    HashMap<String, Object> resMap = ServerHelper.RequestService("sys",
                            serviceName, reqMap, app);
                    if (resMap.get("code").toString().equals("0")) {
                        final String finalMessage = message;
                        // After a deletion the screen closes. Otherwise refresh(false) reloads the
                        // header and the menu without reloading the thread. A local note with the
                        // action text is appended, and the preview is updated without the reply
                        // marker.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                isRefresh = true;
                                if(type.equals("删除")){
                                    goBack();
                                    Toast.makeText(RenXinDetailActivity.this, "删除成功!", Toast.LENGTH_SHORT).show();
                                }else {
                                    refresh(false);
                                    // This posted runnable runs after the current one has
                                    // returned, that is once the refresh thread has started, which
                                    // may be before it finishes.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Discuss discuss = new Discuss();
                                                discuss.setCreatetime(new Date());
                                                discuss.setCreater_id(currentUser.getUser_id());
                                                discuss.setCreater_name(currentUser.getName());
                                                discuss.setContent(finalMessage);
                                                discuss.setType("text");
                                                discuss.setId(msgId);
                                                discusses.add(discuss);
                                                if (discusses.size() > 0) {
                                                    ll_discuss.setVisibility(View.VISIBLE);
                                                    tv_reply_sum.setText("(" + discusses.size() + ")");
                                                    adapter.notifyDataSetChanged();
                                                    scrollToEnd();
                                                    kv_bar.hideAutoView();
                                                }
                                                onMessage(discuss,"text", true);
                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        // A server message is shown in an alert. error stays null here, so the
                        // finally block only dismisses the dialog again and shows no toast.
                        if (resMap.containsKey("message")) {
                            final String info = resMap.get("message").toString();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    {
                                        UIHelper.dismissLoadingDialog(diaolog, RenXinDetailActivity.this);
                                        ApplicationHelper.Alert(RenXinDetailActivity.this, info);
                                    }
                                }
                            });
                        } else {
                            error = type + "失败";
                        }
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                    error = type + "失败：" + e.getMessage();
                } finally {
                    finalError = error;
                    handler.post(new Runnable() {
                        public void run() {
                            UIHelper.dismissLoadingDialog(diaolog, RenXinDetailActivity.this);
                            if (!TextUtils.isEmpty(finalError)) {
                                Toast.makeText(RenXinDetailActivity.this, finalError,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Removes the message's tag, or the folders listed in dirIds. dirIds is used only for the
     * folder service, and the tag service needs only "msg_id".
     */
    public void delete(final String type, final String dirIds) {
        final ProgressDialog pd = UIHelper.showLoadingDialog(RenXinDetailActivity.this, "数据保存中,请稍后......");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String serviceName = null;
                final String finalError;
                String error = null;
                HashMap<String, Object> reqMap;
                HashMap<String, Object> resMap;
                reqMap = ServerHelper.createArgsMap(app, true);
                reqMap.put("msg_id", msgId);
                if(type.equals("标签")){
                    serviceName = "taskmsg/tag/deleteMsg";
                }else if(type.equals("文件夹")){
                    serviceName = "taskmsg/dir/deleteMsg";
                    reqMap.put("dir_id", dirIds);
                }
                try {
                    resMap = ServerHelper.RequestService("sys",
                            serviceName, reqMap, app);
                    if (resMap.get("code").toString().equals("0")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(RenXinDetailActivity.this, type + "取消成功", Toast.LENGTH_SHORT).show();
                                isRefresh = true;
                                // Mirrors the removal locally: the tag is dropped, or the folder
                                // list becomes currentDirs, which onDirDeleteClick filled with the
                                // folders the user kept.
                                if (type.equals("标签")) {
                                    tagInfo = null;
                                } else if (type.equals("文件夹")) {
                                    dirInfoList.clear();
                                    dirInfoList.addAll(currentDirs);
                                }
                                try {
                                    onUpdateTagOrDir();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        if (resMap.containsKey("message")) {
                            final String message = resMap.get("message").toString();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ApplicationHelper.Alert(RenXinDetailActivity.this, message);
                                }
                            });
                        } else {
                            error = type + "取消失败";
                        }
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                    error = type + "取消失败：" + e.getMessage();
                } finally {
                    finalError = error;
                    handler.post(new Runnable() {
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, RenXinDetailActivity.this);
                            if (!TextUtils.isEmpty(finalError)) {
                                Toast.makeText(RenXinDetailActivity.this, finalError,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Lists the current folders with all of them checked, and the user unchecks the folders to
     * keep. Example: folders A(4), B(7) and C(9) with B unchecked give ids "4,9" and currentDirs
     * [B], so after success only B is shown. Unchecking everything sends no request.
     */
    private void onDirDeleteClick() {
        int i = 0;
        final String[] items = new String[dirInfoList.size()];
        final boolean[] itemChecks = new boolean[dirInfoList.size()];
        for (RenXinFolderElement e : dirInfoList) {
            items[i] =  e.getName();
            itemChecks[i] = true;
            i++;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("取消文件夹")
                .setMultiChoiceItems(items, itemChecks, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which,
                                        boolean isChecked) {
                        itemChecks[which] = isChecked;
                    }
                });
        dialog.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String ids = "";
                        currentDirs.clear();
                        try {
                            for (int i = 0; i < itemChecks.length; i++) {
                                if (itemChecks[i]) {
                                    if(!ids.equals("")){
                                        ids += ",";
                                    }
                                    ids += dirInfoList.get(i).getId();
                                } else {
                                    currentDirs.add(dirInfoList.get(i));
                                }
                            }
                            if(!TextUtils.isEmpty(ids)){
                                delete("文件夹", ids);
                            }else{
                                Toast.makeText(RenXinDetailActivity.this, "还没有选择要取消的文件夹", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        dialog.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * Loads the next page only while pages remain. Otherwise it just tells the user that every
     * reply is loaded.
     */
    public void onPageLoadClick(View view) {
        if (pageCount > toPage) {
            getDiscuss(false);
        } else {
            Toast.makeText(this, "回复数据已全部加载完成",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the recipient screen for the main recipients, passing the full receiver list and the
     * TO flag.
     */
    public void onLineToClick(View view){
        kv_bar.hideAutoView();
        Intent intent = new Intent(this, ReceiversActivity.class);
        intent.putExtra("receivers", (Serializable) receivers);
        intent.putExtra("flag", TO);
        intent.putExtra("title", title);
        intent.putExtra("msgId", msgId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Same as the main recipient line, but with the CC flag.
     */
    public void onLineCCClick(View view){
        kv_bar.hideAutoView();
        Intent intent = new Intent(this, ReceiversActivity.class);
        intent.putExtra("receivers", (Serializable) receivers);
        intent.putExtra("flag", CC);
        intent.putExtra("title", title);
        intent.putExtra("msgId", msgId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Same as the main recipient line, but with the BCC flag. onUpdateData shows this line only to
     * users who pass isBccVisible.
     */
    public void onLineBCCClick(View view){
        kv_bar.hideAutoView();
        Intent intent = new Intent(this, ReceiversActivity.class);
        intent.putExtra("receivers", (Serializable) receivers);
        intent.putExtra("flag", BCC);
        intent.putExtra("title", title);
        intent.putExtra("msgId", msgId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * The coordinates are stored as strings on the header, so both must be numeric for parseDouble
     * to succeed.
     */
    public void onLocationClick(View view) {
        kv_bar.hideAutoView();
        double longitude = Double.parseDouble(sendinfo.getLocation_longitude());
        double latitude = Double.parseDouble(sendinfo.getLocation_latitude());
        ApplicationHelper.openMapByGc(this, longitude, latitude, sendinfo.getLocation_address());
    }

    /**
     * Hands the attachment list and the sender to the attachment screen, with template id 0.
     */
    public void onAttachClick(View view) {
        kv_bar.hideAutoView();
        Intent intent = new Intent(this, RenxinAttchActivity.class);
        intent.putExtra("msgId", msgId);
        intent.putExtra("msgName", title);
        intent.putExtra("templateId", 0);
        intent.putExtra("attach", (Serializable) attachs);
        intent.putExtra("sender_id", sendinfo.getSender_id());
        intent.putExtra("sender_name", sendinfo.getSender_name());
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Offers two choices: change the tag through the move screen (request 1004, no toast) or
     * remove it through delete.
     */
    public void onTagClick(View view) {
       kv_bar.hideAutoView();
        final String[] items = {"更换标签", "取消标签"};
        DialogHelper dialog = new DialogHelper(view.getContext());
        dialog.showDialogList(items, new DialogHelper.OnChoiceDialogListener() {
            public void onClick(int i) {
                switch (i){
                    case 0:
                        onTagOrDir("标签", 1004);
                        break;
                    case 1:
                        delete("标签", null);
                        break;
                }
            }
        });
    }

    /**
     * Offers two choices: add folders through the move screen (request 1004) or pick folders to
     * remove in onDirDeleteClick.
     */
    public void onDirClick(View view) {
        kv_bar.hideAutoView();
        final String[] items = {"添加文件夹", "移除文件夹"};
        DialogHelper dialog = new DialogHelper(view.getContext());
        dialog.showDialogList(items, new DialogHelper.OnChoiceDialogListener() {
            public void onClick(int i) {
                switch (i) {
                    case 0:
                        onTagOrDir("文件夹", 1004);
                        break;
                    case 1:
                        onDirDeleteClick();
                        break;
                }
            }
        });
    }

    /**
     * Opens the tag or folder picker for this message id. The current tag id or folder ids go
     * along as "value" only when there are some.
     */
    private void onTagOrDir(String type, int requestCode) {
        Intent intent = new Intent(this, RenXinMoveActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("msgIds", "" + msgId);
        if (type.equals("标签") && !TextUtils.isEmpty(currentTagId)) {
            intent.putExtra("value", currentTagId);
        }
        if (type.equals("文件夹") && !TextUtils.isEmpty(currentDirsIds)) {
            intent.putExtra("value", currentDirsIds);
        }

        startActivityForResult(intent, requestCode);
    }

    /**
     * Renders the header from sendinfo and the receiver lists, then the body, location, voice and
     * attachment sections. Last, it decides between hiding the reply bar and rebuilding the menu.
     * It assumes to, cc and bcc were emptied beforehand.
     */
    private void onUpdateData()throws Exception {
        if (sendinfo != null) {
            tv_title.setText(sendinfo.getTitle());
            setTextMsgLongClick(tv_title, sendinfo.getTitle());

            sender_name.setText(sendinfo.getSender_name());
            sender_time.setText(DateHelper.HumanDate(sendinfo.getSendtime(), true, false));

            // A null allow_reply counts as allowed. Only an explicit 0 hides the reply bar.
            if(sendinfo.getAllow_reply() == null || sendinfo.getAllow_reply() != 0) {
                showKeyBoard();
            }else{
                hideKeyBoard();
            }

            // Status labels appear only when confirm_finish is 1. Status 1 (completed) and 3
            // (cancelled) hide the reply bar even when replies are allowed.
            if (sendinfo.getConfirm_finish() != null && sendinfo.getConfirm_finish() == 1) {
                int status = sendinfo.getStatus();
                if (status == 0) {
                    renxinType = "未完成";
                    sender_status.setText(renxinType);
                    sender_status.setTextColor(Color.parseColor("#D32F2F"));
                } else if (status == 1) {
                    renxinType = "已完成";
                    sender_status.setText(renxinType);
                    sender_status.setTextColor(Color.parseColor("#949494"));
                    hideKeyBoard();
                } else if (status == 2) {
                    renxinType = "已搁置";
                    sender_status.setText(renxinType);
                    sender_status.setTextColor(Color.parseColor("#949494"));
                } else if (status == 3) {
                    renxinType = "已取消";
                    sender_status.setText(renxinType);
                    sender_status.setTextColor(Color.parseColor("#949494"));
                    hideKeyBoard();
                }
            }

            // The actual finish time is only looked at when a required finish time exists, since
            // both sit in the same section logic.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            if (sendinfo.getRequire_finish_time() != null) {
                ll_requireFinishTime.setVisibility(View.VISIBLE);
                tv_requireFinishTime.setText(sdf.format(sendinfo.getRequire_finish_time()));
                if (sendinfo.getActual_finish_time() != null) {
                    ll_actualFinishTime.setVisibility(View.VISIBLE);
                    tv_actualFinishTime.setText(sdf.format(sendinfo.getActual_finish_time()));
                } else {
                    ll_actualFinishTime.setVisibility(View.GONE);
                }
            } else {
                ll_requireFinishTime.setVisibility(View.GONE);
            }

            try{
               onUpdateTagOrDir();
            }catch (Exception e){
                e.printStackTrace();
            }

            // send_type or receiver_type 0, 1 and 2 go to the main, copy and blind-copy lists in
            // turn, each joined with ",". Other values are skipped.
            if (receiverLists != null && receiverLists.size() > 0) {
                for (ReceiversBean bean : receiverLists) {
                    if (bean.getSend_type() == 0) {
                        if(!TextUtils.isEmpty(to)){
                            to += ",";
                        }
                        to += bean.getReceiver_name();
                    } else if (bean.getSend_type() == 1) {
                        if(!TextUtils.isEmpty(cc)) {
                            cc += ",";
                        }
                        cc += bean.getReceiver_name();
                    } else if (bean.getSend_type() == 2) {
                        if(!TextUtils.isEmpty(bcc)) {
                            bcc += ",";
                        }
                        bcc += bean.getReceiver_name();
                    }
                }
            }else{
                for (ReceiverInfo info : receivers) {
                    if (info.getReceiver_type() == 0) {
                        if(!TextUtils.isEmpty(to)){
                            to += ",";
                        }
                        to += info.getReceiver_name();
                    } else if (info.getReceiver_type() == 1) {
                        if(!TextUtils.isEmpty(cc)) {
                            cc += ",";
                        }
                        cc += info.getReceiver_name();
                    } else if (info.getReceiver_type() == 2) {
                        if(!TextUtils.isEmpty(bcc)) {
                            bcc += ",";
                        }
                        bcc += info.getReceiver_name();
                    }
                }
            }

            // The main recipients line is always filled, while the copy line is hidden when empty.
            tv_to.setText(to);
            if (!TextUtils.isEmpty(cc)) {
                tv_cc.setText(cc);
                ll_cc.setVisibility(View.VISIBLE);
            } else{
                ll_cc.setVisibility(View.GONE);
            }

            //发送者和密送人能够看到密送人信息
            if (!TextUtils.isEmpty(bcc) && isBccVisible()) {
                // Blind copies are listed only when there are some and the user is the sender or
                // one of them.
                tv_bcc.setText(bcc);
                ll_bcc.setVisibility(View.VISIBLE);
            } else{
                ll_bcc.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(sendinfo.getContent())) {
                ll_content.setVisibility(View.VISIBLE);
                // HTML content goes to the web view and the plain-text view is hidden. Content
                // without "<img" is first passed through Utility.repalceUrl.
                if (sendinfo.getIs_html() != null && sendinfo.getIs_html().equals("Y")) {
                    WebHelper.InitWebView(webView, RenXinDetailActivity.this);
                    ll_text.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    webView.getSettings().setDefaultTextEncodingName("utf-8");
                    String content = sendinfo.getContent();
                    Utility.DebugMsg(content);
                    if (!content.contains("<img")) {
                        content = Utility.repalceUrl(content);
                    }
                    webView.loadData(content, "text/html; charset=utf-8", "utf-8");
                } else {
                    tv_content.setText(sendinfo.getContent());
                    setTextMsgLongClick(tv_content, sendinfo.getContent());
                }
            } else {
                ll_content.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(sendinfo.getLocation_address())) {
                tv_location.setText(sendinfo.getLocation_address());
                ll_location.setVisibility(View.VISIBLE);
            } else{
                ll_location.setVisibility(View.GONE);
            }

            // The bubble widens by 10 dp per second minus 5 dp, capped at 150 dp. Example: 8 s
            // gives 80 − 5 = 75 dp, while 20 s gives 195 dp and is capped at 150 dp.
            if (!TextUtils.isEmpty(sendinfo.getVoice_code())) {
                int second = sendinfo.getVoice_seconds();
                int padding = DensityHelper.dip2px(this, second * 10) - DensityHelper.dip2px(this, 5);
                if (padding > DensityHelper.dip2px(this, 150)) {
                    padding = DensityHelper.dip2px(this, 150);
                }
                iv_voice.setPadding(iv_voice.getPaddingLeft(), iv_voice.getPaddingTop(), padding, iv_voice.getPaddingBottom());
                tv_second.setText(second + "″");
                ll_voice.setVisibility(View.VISIBLE);
            } else {
                ll_voice.setVisibility(View.GONE);
            }

            // The attachment row shows only a count. The list itself is opened by onAttachClick.
            if (attachs.size() > 0) {
                tv_attach.setText(attachs.size() + "个");
                ll_attach.setVisibility(View.VISIBLE);
            } else{
                ll_attach.setVisibility(View.GONE);
            }

            // Users who are neither the sender nor a receiver get no reply bar, and the menu is
            // not rebuilt for them.
            if(!isShowMoreItems()){
                hideKeyBoard();
            }else{
                menuTitle();
            }
        }
    }

    //判断右上角更多按钮是否显示
    private boolean isShowMoreItems(){
        // True for the sender, or for a user found in receivers by id. Any exception, such as a
        // missing sender id, gives false.
        try {
            int currentUserId = app.getCurrentUser(false).getUser_id();
            if( ! sendinfo.getSender_id().equals(currentUserId)){
                boolean isReceive = false;
                for(ReceiverInfo receive : receivers){
                    if(receive.getReceiver_id().equals(currentUserId)){
                        isReceive = true;
                        break;
                    }
                }
                if(!isReceive){
                    return false;
                }
            }
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Syncs the tag and folder row with tagInfo and dirInfoList, and rebuilds currentTagId and
     * currentDirsIds. The whole row is hidden when neither exists, and both ids are reset then.
     */
    private void onUpdateTagOrDir() throws Exception {
        if (tagInfo != null || dirInfoList.size() > 0) {
            ll_folder.setVisibility(View.VISIBLE);
            if (tagInfo != null) {
                rl_tag.setVisibility(View.VISIBLE);
                currentTagId = tagInfo.getId() + "";
                tagName.setText(tagInfo.getName());
                GradientDrawable myGrad = (GradientDrawable) tagColor.getBackground();
                String color = tagInfo.getColor();
                // "rgb(r, g, b)" is parsed part by part after lowercasing. Fewer than three parts
                // fall back to red.
                if (color.toLowerCase().startsWith("rgb(")) {
                    String[] rgbs = color.toLowerCase().replace("rgb(", "").replace(")", "").split(",");
                    if (rgbs.length < 3) {
                        myGrad.setColor(Color.RED);
                    } else {
                        myGrad.setColor(Color.rgb(Integer.parseInt(rgbs[0].trim()), Integer.parseInt(rgbs[1].trim()), Integer.parseInt(rgbs[2].trim())));
                    }
                } else {
                    // A seven-character value such as "#rrggbb" is parsed directly.
                    if (color.length() == 7) {
                        myGrad.setColor(Color.parseColor(color));
                    } else {
                        // Any other length has each character after the first followed by "0".
                        // Example: "#f80" becomes "#f08000".
                        StringBuffer colorBuffer = new StringBuffer();
                        colorBuffer.append("#");
                        for (int i = 1; i < tagInfo.getColor().length(); i++) {
                            colorBuffer.append(String.valueOf(color.charAt(i)));
                            colorBuffer.append("0");
                        }
                        myGrad.setColor(Color.parseColor(colorBuffer.toString()));
                    }
                }
            } else {
                rl_tag.setVisibility(View.GONE);
                currentTagId = "";
            }

            // Names are joined with "、" for display and ids with "," for the picker. Both use the
            // same separator test, so the two lists stay aligned.
            if (dirInfoList.size() > 0) {
                ll_dir.setVisibility(View.VISIBLE);
                String name = "";
                currentDirsIds = "";
                for (RenXinFolderElement element : dirInfoList) {
                    if(!name.equals("")){
                        name += "、";
                        currentDirsIds += ",";
                    }
                    name += element.getName();
                    currentDirsIds += element.getId();
                }
                dirName.setText(name);
            } else {
                ll_dir.setVisibility(View.GONE);
                currentDirsIds = "";
            }
        } else {
            ll_folder.setVisibility(View.GONE);
            currentDirsIds = "";
            currentTagId = "";
        }
    }

    /**
     * Builds the grid from the photo codes: a single image gets one column, and more get four. A
     * tap opens the browser at that position.
     */
    private void onUpdateImage() {
        if (photos != null) {
            final List<String> images = new ArrayList<String>();
            for (Info info : photos) {
                images.add(info.getCode());
            }
            if (images.size() > 0) {
                ll_image.setVisibility(View.VISIBLE);
                if (images.size() == 1) {
                    gv_img.setNumColumns(1);
                } else {
                    gv_img.setNumColumns(4);
                }
                gv_img.setAdapter(new WorkcircleImageGridAdapter(images, RenXinDetailActivity.this));
                gv_img.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent,
                                            View view, int position, long id) {
                        kv_bar.hideAutoView();
                        imageBrower(position, images);
                    }

                });
            } else {
                ll_image.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The button is hidden and reset first, and an empty list leaves it hidden. One entry turns
     * the button itself into that action, showing its icon or its text. Two or more build the
     * popup that onToolButtonClick shows.
     */
    @Override
    public void createMoreMenu(List<Map<String, Object>> dataList) {
        final Button btnMore = (Button)findViewById(R.id.btn_more);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToolButtonClick(btnMore);
            }
        });
        btnMore.setText("");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
        btnMore.setVisibility(View.INVISIBLE);
        if (dataList.size() != 0) {
            if (dataList.size() == 1) {
                // 如果只有一项功能，则将其功能显示在顶部菜单上
                HashMap<String, Object> menu = (HashMap<String, Object>) dataList.get(0);
                Integer iconId = (Integer) menu.get("img");
                if (iconId == null) {
                    // Labels are padded with spaces for the popup. Example: "转        发" shows as
                    // "转发" on the button.
                    String name = menu.get("text").toString().replaceAll(" ", "");
                    btnMore.setText(name);
                    btnMore.setCompoundDrawables(null, null, null, null);
                } else {
                    btnMore.setText("");
                    Drawable icon = getResources().getDrawable(iconId);
                    icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                    btnMore.setCompoundDrawables(null, null, icon, null);
                }
                View.OnClickListener onClickListener = (View.OnClickListener) menu.get("onClick");
                btnMore.setOnClickListener(onClickListener);
                btnMore.setVisibility(View.VISIBLE);
            } else {
                // 否则显示popupmenu，加入到多菜单项功能模块中
                View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
                final ListView listView = (ListView) contentView.findViewById(R.id.list_moremenu);
                SimpleAdapter adp = new SimpleAdapter(this, dataList, R.layout.listview_moremenu,
                        new String[]{"img", "text"}, new int[]{R.id.img_mormenu, R.id.txt_mormenu});
                listView.setAdapter(adp);
                final List<Map<String, Object>> list = dataList;
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Map<String, Object> menu = list.get(position);
                        View.OnClickListener onClickListener = (View.OnClickListener) menu.get("onClick");
                        onClickListener.onClick(view);
                        // The popup is dismissed after its action runs, unless that action is
                        // already closing the activity.
                        if (RenXinDetailActivity.this != null && !RenXinDetailActivity.this.isFinishing()) {
                            popMoreMenu.dismiss();
                        }
                    }
                });
                // The empty BitmapDrawable background is what lets outside touches dismiss the
                // popup on older platform versions.
                popMoreMenu = new PopupWindow(contentView,  LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                popMoreMenu.setFocusable(true);
                popMoreMenu.setOutsideTouchable(true);
                popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
                btnMore.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Unregisters the receiver registered in initReceiver and stops header playback.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        if (adapter != null) {
            stopAudio();
        }
    }

    /**
     * Leaving the screen stops both the header voice note and any voice playing in the thread.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopAudio();
        if (adapter != null) {
            adapter.stopAudio();
        }
    }

    /**
     * Keeps the headset flags for playAudioFile and passes them to the adapter. Screen and
     * background events stop thread audio, and every handled event stops header playback.
     */
    @Override
    public void changeAudioModel(String type, boolean isConnected) {
        if (adapter != null) {
            if (type.equals("InsertEar")) {
                isInsertEar = isConnected;
                adapter.setInsertEar(isConnected);
            } else if (type.equals("BloothEar")) {
                isBloothEar = isConnected;
                adapter.setBloothEar(isConnected);
            } else if (type.equals("Screen")) {
                adapter.stopAudio();
            } else if (type.equals("Background")) {
                adapter.stopAudio();
            }
            stopAudio();
        }
    }

    /**
     * Stops the shared voice player and resets the header icon and the playing flag.
     */
    private void stopAudio(){
        MediaHelper.StopVoicePlay(this);
        iv_voice.setImageResource(R.drawable.voice_play_left_3);
        playing = false;
    }

    /**
     * A long press offers to copy the given text. A plain tap collapses the keyboard bar panels.
     */
    private void setTextMsgLongClick(final TextView tv, final String content){
        tv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                DialogHelper dialog = new DialogHelper(tv.getContext(), "复制");
                dialog.showDialog(new DialogHelper.OnDialogListener() {
                    @Override
                    public void onClick() {
                        Utility.CopyText(content, tv.getContext());
                    }
                });
                return true;
            }
        });

        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                kv_bar.hideAutoView();
            }
        });
    }

    /**
     * 跳转到图片浏览页面
     *
     * @param index
     * @param images
     */
    protected void imageBrower(int index, List<String> images) {
        // Sends the photo codes with the tapped index and the "web" flag, and fades between the
        // screens.
        Intent intent = new Intent(RenXinDetailActivity.this, RenXinImageViewActivity.class);
        intent.putExtra("image_urls", (Serializable) images);
        intent.putExtra("image_index", index);
        intent.putExtra("image_flag", "web");
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Posted to the UI thread so the broadcast path can call it too. A tap during playback stops
     * it. Otherwise the mode is 2 with a Bluetooth headset, 1 with a wired one or when
     * "chatVoiceCall" is on, and 0 by default.
     */
    private void playAudioFile(final String audioPath) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (playing) {
                    stopAudio();
                } else {
                    try {
                        int mode = 0;
                        if (isBloothEar) {
                            mode = 2;
                        } else if (isInsertEar) {
                            mode = 1;
                        } else {
                            // A missing or failing setting ends in the catch, and then nothing
                            // plays.
                            Boolean voiceCall = Boolean.parseBoolean(app.getCurrentUser(false)
                                    .settings.get("chatVoiceCall").getValue());
                            if (voiceCall) {
                                mode = 1;
                            }
                        }
                        iv_voice.setImageResource(R.drawable.voice_from_icon_anim);
                        final AnimationDrawable anim = (AnimationDrawable) iv_voice.getDrawable();
                        // The animation starts on a later frame, after the new drawable is set on
                        // the view.
                        iv_voice.post(new Runnable() {
                            @Override
                            public void run() {
                                anim.start();
                            }
                        });
                        MediaHelper.PlayVoiceFile(audioPath, mode, RenXinDetailActivity.this, voicePlayListener);
                        playing = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Shows the reply bar directly, unlike hideKeyBoard, so it must be called on the UI thread.
     */
    public void showKeyBoard(){
        kv_bar.getKeyboardLayout().setVisibility(View.VISIBLE);
    }

    /**
     * Fills the media panel from two parallel resource arrays and leaves out their last four
     * entries. Clicks at positions 0 to 3 pick photos, take a picture, pick files or send the
     * current location. Results come back in onActivityResult.
     */
    public void showMultimedia(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.view_apps, null);
        kv_bar.add(view);
        GridView gv_apps = (GridView) view.findViewById(R.id.gv_apps);
        ArrayList<AppBean> mAppBeanList = new ArrayList<>();
        String[] funcArray = getResources().getStringArray(R.array.apps_func);
        String[] funcIconArray = getResources().getStringArray(R.array.apps_func_icon);
        for (int i = 0; i < funcArray.length - 4; i++) {
            AppBean bean = new AppBean();
            bean.setId(i);
            bean.setIcon(funcIconArray[i]);
            bean.setFuncName(funcArray[i]);
            mAppBeanList.add(bean);
        }
        gv_apps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                switch (i) {
                    case 0:
                        MediaHelper.SelectorPhoto(RenXinDetailActivity.this, 1, true);
                        break;
                    case 1:
                        MediaHelper.CatchPicture(RenXinDetailActivity.this, true);
                        break;
                    case 2:
                        MediaHelper.SelectorFiles(RenXinDetailActivity.this, 9, false, false);
                        break;
                    case 3:
                        // Each tap creates a new location client. The listener stops it after the
                        // first result, so one tap sends at most one location.
                        final LocationClient locationClient = LocationHelper.GetLocationClient(RenXinDetailActivity.this, 0, true);
                        final ChatLocationListener cll = new ChatLocationListener(locationClient, UIHelper.showLoadingDialog(RenXinDetailActivity.this, "正在获取位置，请稍候...."));
                        locationClient.registerLocationListener(cll);
                        locationClient.start();// 开启位置监听
                        break;
                }
            }
        });
        AppsAdapter adapter = new AppsAdapter(this, mAppBeanList);
        gv_apps.setAdapter(adapter);
    }

    /**
     * Turns one location fix into a location reply. It dismisses its loading dialog first, then
     * posts the reply or toasts the reason for failure.
     */
    class ChatLocationListener implements BDLocationListener {

        LocationClient client;
        private ProgressDialog pd;

        public ChatLocationListener(LocationClient client, ProgressDialog pd){
            this.client = client;
            this.pd = pd;
        }
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            try {
                if(pd != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, RenXinDetailActivity.this);
                        }
                    });
                }
                // Rejects the two "no fix" cases: both coordinates at Double.MIN_VALUE, or both at
                // 0. Only GPS, network, offline and cached fixes become a reply.
                if (!((bdLocation.getLatitude() == Double.MIN_VALUE && bdLocation.getLongitude() == Double.MIN_VALUE)
                        || (bdLocation.getLatitude() == 0 && bdLocation.getLongitude() == 0))) {
                    if (bdLocation.getLocType() == BDLocation.TypeGpsLocation
                            || bdLocation.getLocType() == BDLocation.TypeNetWorkLocation
                            || bdLocation.getLocType() == BDLocation.TypeOffLineLocation
                            || bdLocation.getLocType() == BDLocation.TypeCacheLocation) {
                        Discuss discuss = new Discuss();
                        discuss.setId(msgId);
                        discuss.setCreatetime(new Date());
                        discuss.setCreater_id(app.getCurrentUser(false).getUser_id());
                        discuss.setCreater_name(app.getCurrentUser(false).getName());
                        discuss.setType("location");

                        discuss.setLocation_address(bdLocation.getAddrStr());

                        // The string round trip yields the same double value, boxed for the
                        // Discuss setters.
                        Double latitude = Double.parseDouble(bdLocation.getLatitude() + "");
                        discuss.setLocation_latitude(latitude);
                        Double longitude = Double.parseDouble(bdLocation.getLongitude() + "");
                        discuss.setLocation_longitude(longitude);
                        discusses.add(discuss);
                        refreshUploadData();
                        sendReply(discuss);
                    } else {
                        throw new Exception("1,位置信息类型无效");
                    }
                } else {
                    throw new Exception("0,位置返回结果无效");
                }
            } catch (Exception ex) {
                try {
                    ApplicationHelper.toastLong(RenXinDetailActivity.this, "获取位置信息失败：" + ex.getMessage());
                } catch (Exception ex2) {
                    Utility.DebugError(ex2);
                }
            } finally {
                try {
                    client.stop();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Recordings are saved under the user's voice cache folder. recordEnd is posted to the UI
     * thread, and it needs a non-empty path, a positive length in seconds and a non-empty file.
     * The entry is added to uploadings before the upload starts, so the earliest progress
     * broadcast can already find it.
     */
    public void showAudioRecorder(){
        Local_user currentUser = app.getCurrentUser(false);
        kv_bar.setAudioRecorder(new AudioRecorder(currentUser.getCacheDir() + "taskmsg/voice/", this));
        kv_bar.setRecordListener(new RecordButton.RecordListener() {
            @Override
            public void recordEnd(final String filePath, final int second) {
                handler.post(new Runnable(){
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(filePath) && second > 0) {
                            final File file = new File(filePath);
                            if (file.exists() && file.length() > 0) {
                                String voiceCode = Utility.GetGUID();
                                Discuss discuss = new Discuss();
                                discuss.setId(msgId);
                                discuss.setCreatetime(new Date());
                                discuss.setCreater_id(app.getCurrentUser(false).getUser_id());
                                discuss.setCreater_name(app.getCurrentUser(false).getName());
                                discuss.setType("voice");
                                discuss.setFile_code(voiceCode);
                                discuss.setFile_name(file.getName());
                                discuss.setFile_size(file.length());
                                discuss.setFile_path(filePath);
                                discuss.setVoice_seconds(second);
                                discuss.setProgress(1);
                                discusses.add(discuss);
                                uploadings.put(voiceCode, discuss);
                                refreshUploadData();

                                IMHelper.uploadAttach(app, "taskmsg.voice", filePath, voiceCode, 0, true);
                            } else {
                                Toast.makeText(RenXinDetailActivity.this, "录音失败,请重新录制", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });

            }
            @Override
            public void recordStart() {
            }
        });
    }

    /**
     * Posted, so it is safe to call from worker threads. It collapses any open panel and then
     * hides the whole reply bar.
     */
    public void hideKeyBoard(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                kv_bar.hideAutoView();
                kv_bar.getKeyboardLayout().setVisibility(View.GONE);
            }
        });
    }

    /**
     * Posted so the scroll happens after the list has laid out its new rows.
     */
    private void scrollToEnd(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Scrolls smoothly to where the reply count label sits on screen.
     */
    private void scrollToLocation(){
        handler.post(new Runnable() {
            @Override
            public void run() {
               int[] location = {-1, -1};
               Rect r = new Rect();
               tv_reply_sum.getGlobalVisibleRect(r);
               scrollView.smoothScrollTo(0, r.top);
            }
        });
    }

    /**
     * Blind-copy recipients and their replies are visible to the sender, matched by id, and to any
     * user whose name is in bcc, matched by name.
     */
    public boolean isBccVisible(){
        int currentUserId = app.getCurrentUser(false).getUser_id();
        String currentName = app.getCurrentUser(false).getName();
        if (currentUserId == sendinfo.getSender_id() || isBccName(currentName)) {
            return true;
        }
        return false;
    }

    /**
     * Exact match against each comma-separated name in bcc, so bcc must be built before this is
     * called.
     */
    private boolean isBccName(String name) {
        for (String n : bcc.split(",")) {
            if (n.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only RESULT_OK results are handled. Request codes: 1001 is user selection, 1002 is
     * confirmation, 1003/1004 are tag or folder changes, 1005 is @ members, and the MediaHelper
     * codes are photo, camera and file picks.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1001) { //交办、传阅
                // The selector returns a JSON list of users. Example: users 5 "A" and 8 "B" give
                // ids "5,8" and names "A、B", which go to renxinService under the remembered menu
                // action.
                String userData = data.getStringExtra("args");
                if(!TextUtils.isEmpty(userData)) {
                    String userIds ="";
                    String userNames = "";
                    ArrayList<HashMap<String, Object>> users = Utility.CreateGson().fromJson(userData, new TypeToken<ArrayList<HashMap<String, Object>>>() {
                    }.getType());
                    for (HashMap<String, Object> user : users) {
                        if(!userIds.equals("")){
                            userIds += ",";
                            userNames += "、";
                        }
                        userIds += user.get("id");
                        userNames += user.get("name");
                    }
                    if (!TextUtils.isEmpty(userIds)) {
                        renxinService(currentMenu, userIds, userNames);
                    }
                }
            } else if (requestCode == 1002) {
                // Reloads the header and restarts the thread from its first page.
                kv_bar.hideAutoView();
                Toast.makeText(this, "办结确认成功!", Toast.LENGTH_SHORT).show();
                refresh(true);
            } else if (requestCode == 1003 || requestCode == 1004) {
                if(requestCode == 1003){
                    if (currentMenu.equals("文件夹")) {
                        Toast.makeText(RenXinDetailActivity.this, "消息归档成功", Toast.LENGTH_SHORT).show();
                    } else if (currentMenu.equals("标签")) {
                        Toast.makeText(RenXinDetailActivity.this, "消息标记成功", Toast.LENGTH_SHORT).show();
                    }
                }
                // The picker reports which kind changed. A tag is rebuilt from its name, id and
                // color, and folders become the entries marked checked in "info".
                String type = data.getStringExtra("type");
                String name = data.getStringExtra("name");
                isRefresh = true;
                if (type.equals("标签")) {
                    String color = data.getStringExtra("color");
                    String id = data.getStringExtra("id");
                    tagInfo = new RenXinFolderElement(name, Integer.parseInt(id), color);
                } else if (type.equals("文件夹")) {
                    dirInfoList.clear();
                    List<RenXinFolderElement> lists = (List<RenXinFolderElement>) data.getSerializableExtra("info");
                    for (RenXinFolderElement e : lists) {
                        if (e.isChecked()) {
                            dirInfoList.add(e);
                        }
                    }
                }
                try {
                    onUpdateTagOrDir();
                }catch (Exception e){
                    e.printStackTrace();
                }
            } else if (requestCode == 1005){ //@谁
                try {
                    // Each picked member adds its text plus " @", and the last character is then
                    // trimmed. Example: A and B give "A @B @", trimmed to "A @B ". Appended after
                    // the typed "@", the input reads "@A @B ". Each id also goes into alarmMaps.
                    ArrayList<Element> lists = (ArrayList<Element>) data.getSerializableExtra("list");
                    String selects = "";
                    String ids = "";
                    for (Element ele : lists) {
                        if(!selects.equals("")) {
                            ids += ",";
                        }
                        ids += ele.getId();
                        selects += ele.getContentText();
                        selects += " @";
                        alarmMaps.put(ele.getId() + "", ele.getId() + "");
                    }
                    if(!TextUtils.isEmpty(selects)) {
                        selects = selects.substring(0, selects.length() - 1);
                    }
                    EditText edt = kv_bar.getEt_chat();
                    String text = edt.getText().toString();
                    edt.append(selects);
                }catch (Exception e){
                    e.printStackTrace();
                }
            } else if (requestCode == MediaHelper.ActivityRequestCode.PhotoSelector.value()) {
                // Each selected photo becomes its own reply, with a GUID code and progress 1, and
                // is tracked in uploadings before its upload starts.
                if (data != null && data.getExtras() != null) {
                    String type = data.getExtras().getString("type");
                    List<PhotoModel> photos = (List<PhotoModel>) data.getExtras().getSerializable("photos");
                    if (photos != null && !photos.isEmpty()) {
                        for (PhotoModel photo : photos) {
                            String imgCode = Utility.GetGUID();
                            File file = new File(photo.getOriginalPath());
                            Discuss discuss = new Discuss();
                            discuss.setId(msgId);
                            discuss.setCreatetime(new Date());
                            discuss.setCreater_id(app.getCurrentUser(false).getUser_id());
                            discuss.setCreater_name(app.getCurrentUser(false).getName());
                            discuss.setType("photo");
                            discuss.setFile_code(imgCode);
                            discuss.setFile_name(file.getName());
                            discuss.setFile_size(file.length());
                            discuss.setFile_path(photo.getOriginalPath());
                            discuss.setProgress(1);
                            discusses.add(discuss);
                            uploadings.put(imgCode, discuss);
                            refreshUploadData();

                            IMHelper.uploadAttach(app, "taskmsg.photo", photo.getOriginalPath(), imgCode, 0, true);
                        }
                    }
                }
            } else if (requestCode == MediaHelper.ActivityRequestCode.ImageCaptureCompress.value()) {
                // The captured picture is compressed to a jpg with limits 1024 and 1024. An empty
                // path means no reply is made.
                String path = BitmapHelper.compressBitmap(this, app.getCurrentUser(false).getUser_id().toString(),
                        CommonUtils.query(app.getApplicationContext(), MediaHelper.PicturePath),"jpg", 1024, 1024, false);
                if(!TextUtils.isEmpty(path)) {
                    String imgCode = Utility.GetGUID();
                    File file = new File(path);
                    Discuss discuss = new Discuss();
                    discuss.setId(msgId);
                    discuss.setCreatetime(new Date());
                    discuss.setCreater_id(app.getCurrentUser(false).getUser_id());
                    discuss.setCreater_name(app.getCurrentUser(false).getName());
                    discuss.setType("photo");
                    discuss.setFile_code(imgCode);
                    discuss.setFile_name(file.getName());
                    discuss.setFile_size(file.length());
                    discuss.setFile_path(path);
                    discuss.setProgress(1);
                    discusses.add(discuss);
                    uploadings.put(imgCode, discuss);
                    refreshUploadData();

                    IMHelper.uploadAttach(app, "taskmsg.photo", path, imgCode, 0, true);
                }
            } else if (requestCode == MediaHelper.ActivityRequestCode.FilesSelector.value()) {
                // Each picked file becomes its own reply, while missing or empty files are skipped
                // with a toast. The try around each path keeps one bad file from stopping the
                // rest.
                if (data != null) {
                    List<String> paths = (List<String>) data.getSerializableExtra("data");
                    for (String p : paths) {
                        try {
                            File file = new File(p);
                            if (file.exists() && file.length() != 0) {
                                String fileCode = Utility.GetGUID();
                                Discuss discuss = new Discuss();
                                discuss.setId(msgId);
                                discuss.setCreatetime(new Date());
                                discuss.setCreater_id(app.getCurrentUser(false).getUser_id());
                                discuss.setCreater_name(app.getCurrentUser(false).getName());
                                discuss.setType("file");
                                discuss.setFile_code(fileCode);
                                discuss.setFile_name(file.getName());
                                discuss.setFile_size(file.length());
                                discuss.setFile_path(p);
                                discuss.setProgress(1);
                                discusses.add(discuss);
                                uploadings.put(fileCode, discuss);
                                refreshUploadData();

                                IMHelper.uploadAttach(app, "taskmsg.file", p, fileCode, 0, true);
                            } else {
                                Toast.makeText(this, "文件[" + file.getName() + "] 内容为空,无法上传!", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Called after every local reply. It shows the thread, updates the count, scrolls to the end,
     * and also empties the input box and collapses panels for every caller.
     */
    private void refreshUploadData() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (discusses.size() > 0) {
                    ll_discuss.setVisibility(View.VISIBLE);
                    tv_reply_sum.setText("(" + discusses.size() + ")");
                    adapter.notifyDataSetChanged();
                    scrollToEnd();
                    kv_bar.clearEditText();
                    kv_bar.hideAutoView();
                }
            }
        });
    }

    /**
     * Reloads only the header and receiver data, keeping tag, folders, photos and attachments. It
     * empties to, cc and bcc before onUpdateData rebuilds them. With isConfirm it also restarts
     * the thread from page one. A non-zero code is ignored.
     */
    public void refresh(final boolean isConfirm) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    HashMap<String, Object> reqMap = ServerHelper
                            .createArgsMap(app, true);
                    reqMap.put("id", msgId);

                    HashMap<String, Object> resMap = ServerHelper
                            .RequestService("sys", "taskmsg/get", reqMap, app);
                    if (resMap.get("code").toString().equals("0")) {
                        HashMap<String, Object> msg = (HashMap<String, Object>) resMap.get("sendInfo");
                        Gson gson = Utility.CreateGson();
                        sendinfo = gson.fromJson(gson.toJson(msg), SendInfo.class);
                        if (resMap.containsKey("curReceiver") && resMap.get("curReceiver") != null) {
                            HashMap<String, Object> crMap = (HashMap<String, Object>) resMap.get("curReceiver");
                            Gson gsonCr = Utility.CreateGson();
                            String rowsCr = gsonCr.toJson(crMap);
                            Utility.DebugMsg(rowsCr);
                            curReceiveInfo = gsonCr.fromJson(rowsCr, ReceiverInfo.class);
                        }

                        Object[] lists = (Object[]) resMap.get("receiverList");
                        Gson gson2 = Utility.CreateGson();
                        String rows = gson2.toJson(lists);
                        receiverLists = gson2.fromJson(rows,
                                new TypeToken<ArrayList<ReceiversBean>>() {
                                }.getType());

                        Object[] receiverList = (Object[]) resMap.get("receiversInfo");
                        Gson gson1 = Utility.CreateGson();
                        receivers = gson1.fromJson(gson1.toJson(receiverList),
                                new TypeToken<ArrayList<ReceiverInfo>>() {
                                }.getType());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                to = "";
                                cc = "";
                                bcc = "";
                                try {
                                    onUpdateData();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                // Paging must restart at 0 because getDiscuss(true) clears the
                                // list and asks for toPage + 1.
                                if(isConfirm){
                                    toPage = 0;
                                    getDiscuss(true);
                                }
                            }
                        });
                    } else {
                        if (resMap.containsKey("message")) {
                            String message = resMap.get("message").toString();
                        }
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                }
            }
        }).start();
    }

    /**
     * Cancels this app's notification, then marks this user's local rows for this message as read
     * (view_status 1). It also refreshes the conversation row and broadcasts so the list screen
     * redraws. Failures are only logged.
     */
    public void noticeIntoClear() {
        try {
            String code = "taskmsg";
            App theApp = app.appMap.get(code);
            MessageHelper.cancelNotification(this, MessageHelper.NotificationTag_APPBASE + theApp.getApp_code(), theApp.getId());
            //设为已读
            String whereStr = " user_id=" + app.getCurrentUser(false).getUser_id() + " and app_code='" + theApp.getApp_code() + "'";
            // user_id and record_id are numeric in the SQL, while app_code is quoted.
            whereStr += " and record_id=" + msgId;
            String sqlStr = "update msg set view_status = 1 where " + whereStr;
            DBHelper.executeSql(this, sqlStr, null);
            MessageHelper.saveMsgGroup("app_msg", theApp.getApp_code(), theApp.isMsgGroup(), msgId, null, null, null, null, app);
            BroadcastHelper.getInstance().sendNativeBroadcast(app.getApplicationContext(), "com.taskmsg.chatMsgView", code);
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }

    /**
     * The "done" action is for the main receiver (type 0) who is not the sender, while the message
     * is open (status 0) and their own receiver status is below 4.
     */
    public boolean isFinished(){
        return sendinfo != null && sendinfo.getStatus() == 0
                && curReceiveInfo != null && isCurMainer()
                && curReceiveInfo.getStatus() < 4 && !isCurSender();
    }

    /**
     * Finishing is for the sender while the message is open (0) or shelved (2).
     */
    public boolean isConfirm(){
        return sendinfo != null && isCurSender()
                && (sendinfo.getStatus() == 0 || sendinfo.getStatus() == 2);
    }

    /**
     * Circulation is for the sender, or for the main receiver when allow_circulate is 1. The
     * message status is not checked.
     */
    public boolean isCirculate(){
        return sendinfo != null && (isCurSender()
                || (curReceiveInfo != null && isCurMainer() && sendinfo.getAllow_circulate() == 1));
    }

    /**
     * Forwarding is for the sender, or for anyone when allow_forward is 1. A null allow_forward
     * denies forwarding to everyone except the sender.
     */
    public boolean isForward(){
        return sendinfo != null && (isCurSender() || (sendinfo.getAllow_forward() != null && sendinfo.getAllow_forward() == 1));
    }

    /**
     * Assignment needs an open message, and then either the sender, or the main receiver with
     * allow_assign 1 and a receiver status below 4.
     */
    public boolean isAssign(){
        return sendinfo != null && sendinfo.getStatus() == 0
                && (isCurSender() || (curReceiveInfo != null && isCurMainer()
                && sendinfo.getAllow_assign() == 1 && curReceiveInfo.getStatus() < 4));
    }

    /**
     * Shelving needs an open message, and then either the sender or the main receiver with a
     * receiver status below 4.
     */
    public boolean isPause(){
        return sendinfo != null && sendinfo.getStatus() == 0 && (isCurSender()
                || (curReceiveInfo != null && isCurMainer() && curReceiveInfo.getStatus() < 4));
    }

    /**
     * Restoring is for the sender of a shelved message (status 2), or for the main receiver of an
     * open message whose own receiver status is 5.
     */
    public boolean isRestore(){
        return sendinfo != null
                && ((isCurSender() && sendinfo.getStatus() == 2)
                || (curReceiveInfo != null && sendinfo.getStatus() == 0
                && isCurMainer() && curReceiveInfo.getStatus() == 5));
    }

    /**
     * Cancelling has the same condition as finishing: the sender, with status 0 or 2.
     */
    public boolean isCancel(){
        return sendinfo != null && isCurSender() && (sendinfo.getStatus() == 0 || sendinfo.getStatus() == 2);
    }

    /**
     * Compares the user id with the header's sender id. Without a header this is false.
     */
    public boolean isCurSender(){
        int curId = app.getCurrentUser(false).getUser_id();
        return sendinfo != null && curId == sendinfo.getSender_id();
    }

    /**
     * The main receiver is the one whose receiver_type is 0. Copy and blind-copy receivers fail
     * this check.
     */
    public boolean isCurMainer(){
        return curReceiveInfo != null && curReceiveInfo.getReceiver_type() == 0;
    }

    /**
     * Looks up the user's local conversation row. For "app_msg" it also filters by type, app code
     * and record id; any other type filters by user only. It returns null when nothing matches or
     * the query fails.
     */
    public static Msg_group loadMsgGroup(String type, String appCode, Integer recordId, Integer userId, Context context) {
        Msg_group msgGroup = null;
        try {
            DaoSession session = DBHelper.getSession(context.getApplicationContext(), false);
            Msg_groupDao dao = session.getMsg_groupDao();
            QueryBuilder<Msg_group> qb = dao.queryBuilder();
            WhereCondition where = Msg_groupDao.Properties.User_id.eq(userId);
            if (type.equals("app_msg")) {
                where = qb.and(where
                        , Msg_groupDao.Properties.Type.eq(type)
                        , Msg_groupDao.Properties.App_code.eq(appCode)
                        , Msg_groupDao.Properties.Record_id.eq(recordId));
            }
            // limit(1) lets unique() return the first match rather than failing when there are
            // several.
            msgGroup = qb.where(where).limit(1).unique();
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
        return msgGroup;
    }

    /**
     * Records a file sent in a reply, using the name, path and size carried by the Discuss.
     */
    public void setFileRecord(String type, Discuss ds) {
        File_record file_record = createFileRecordMsg();
        file_record.setType(type);
        file_record.setFile_path(ds.getFile_path());
        file_record.setFile_size(ds.getFile_size());
        file_record.setFile_name(ds.getFile_name());
        recordDao.insert(file_record);
    }

    /**
     * Records a file on disk, reading its size and name from the file itself. The receiver uses it
     * for a downloaded voice note.
     */
    public void setFileRecord(String type, String path) {
        File file = new File(path);
        File_record file_record = createFileRecordMsg();

        file_record.setType(type);
        file_record.setFile_path(path);
        file_record.setFile_size(file.length());
        file_record.setFile_name(file.getName());
        recordDao.insert(file_record);
    }

    /**
     * Shared fields for file records: a new GUID id, the user and org, this message as group id
     * and title as group name, other id 0, and the fixed category label.
     */
    public File_record createFileRecordMsg() {
        File_record file_record = new File_record();
        file_record.setId(Utility.GetGUID());
        file_record.setOrg_id(app.getCurrentUser(false).getOrg_id());
        file_record.setUser_id(app.getCurrentUser(false).getUser_id());
        file_record.setOther_id(0);
        file_record.setGroup_id(msgId);
        file_record.setGroup_name(title);
        file_record.setCreate_time(new Date());
        file_record.setCategory("任讯");
        return file_record;
    }

    public void at(int userId) {
        try {
            EditText et_chat = kv_bar.getEt_chat();
            int index = et_chat.getSelectionStart();
            String name = "@" + UserHelper.getUserNameById(userId, this, null) + " ";
            Editable edit = et_chat.getEditableText();
            // A cursor inside the text inserts there, and one at the end or missing appends.
            // Example: with "hi" and the cursor at 1, this gives "h@name i".
            if (index >= 0 && index < edit.length()) {
                edit.insert(index, name);
            } else {
                edit.append(name);
            }
            alarmMaps.put(userId + "", userId + "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * onReceive runs on the main thread. It matches push messages by app code and msgId, download
     * events by fileCode, and upload events by the keys in uploadings.
     */
    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The download start event needs no handling here.
            if (action.equals("com.taskmsg.attachmentDownloadStart")) {
            } else if (action.equals("com.taskmsg.appMsg")) {
                String args = intent.getStringExtra("args");
                Msg msg = Utility.CreateGson().fromJson(args, Msg.class);
                // A delete push for this message closes the screen. Any other push for it reloads
                // the header and thread and marks the message read.
                if(msg.getApp_code().equals("taskmsg") && msg.getRecord_id() == msgId) {
                    if(msg.getApp_data_type().equals("delete") ) {
                        App theApp = app.appMap.get(msg.getApp_code());
                        MessageHelper.cancelNotification(RenXinDetailActivity.this, MessageHelper.NotificationTag_APPBASE + theApp.getApp_code(), theApp.getId());
                        Toast.makeText(RenXinDetailActivity.this, "此条任讯已被删除!", Toast.LENGTH_LONG).show();
                        goBack();
                    }else {
                        isRefresh = true;
                        refresh(true);
                        noticeIntoClear();
                    }
                }
            } else if (action.equals("com.taskmsg.attachmentDownloadProgress")) {
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    String args = intent.getStringExtra("args");
                    // Progress args are "code,percent". The percent is parsed as a double and
                    // truncated for the dialog.
                    final String[] items = args.split(",");
                    String fc = items[0];
                    if (fileCode != null && fc.equals(fileCode)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                downloadDialog.setProgress(Double.valueOf(items[1]).intValue());
                            }
                        });
                    }
                }
            } else if (action.equals("com.taskmsg.attachmentDownloadFinish")) {
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    String fc = intent.getStringExtra("args");
                    if (fileCode != null && fc.equals(fileCode)) {
                         handler.post(new Runnable() {
                            @Override
                            public void run() {
                                downloadDialog.dismiss();
                                // The path is rebuilt before fileCode is cleared. Clearing it
                                // stops later broadcasts for this code from acting, and the
                                // downloaded file is then recorded.
                                String audioPath = app.getCurrentUser(false).getCacheDir() + "taskmsg/voice/" + fileCode + "/" + fileCode + ".amr";
                                playAudioFile(audioPath);
                                fileCode = null;
                                setFileRecord("voice", audioPath);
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
                                downloadDialog.dismiss();
                                Toast.makeText(RenXinDetailActivity.this, "语音文件下载失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            } else if (action.equals("com.taskmsg.attachmentUploadProgress")) {
                // Upload progress args are "code,progress". Only replies still in uploadings are
                // updated.
                String args = intent.getStringExtra("args");
                String[] strs = args.split(",");
                final String fileCode = strs[0];
                String progress = strs[1];
                if(uploadings.containsKey(fileCode)){
                    final Discuss info = uploadings.get(fileCode);
                    info.setProgress(Double.parseDouble(progress));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            } else if (action.equals("com.taskmsg.attachmentUploadFinish")) {
                // At finish the entry leaves uploadings and its reply is posted with the uploaded
                // file code.
                final String args = intent.getStringExtra("args");
                if(uploadings.containsKey(args)){
                    final Discuss info = uploadings.get(args);
                    info.setProgress(100);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            uploadings.remove(args);
                            adapter.notifyDataSetChanged();
                            sendReply(info);
                        }
                    });
                }
            }  else if (action.equals("com.taskmsg.attachmentUploadFail")) {
                // A failed upload removes its reply from the thread and from uploadings, and the
                // server message is shown in an alert.
                final String args = intent.getStringExtra("args");
                final String message = intent.getStringExtra("message");
                if(uploadings.containsKey(args)){
                    final Discuss info = uploadings.get(args);
                    discusses.remove(info);
                    uploadings.remove(args);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                            ApplicationHelper.Alert(RenXinDetailActivity.this, "回复失败: " + message);
                        }
                    });
                }
            }
        }
    }

}

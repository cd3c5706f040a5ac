/*
 * Shows one task message built from a server-defined form template, and lets the user discuss it
 * and act on it. onCreate reads the message id, then loadData fetches the message header, template
 * fields, receivers, photos, attachments, tag and folders on a worker thread and posts updateUi,
 * which inflates one row per field and keeps some rows in widgetMap so later refreshes can change
 * them in place. Replies (text, voice, photo, file, location) are added to the shared discusses
 * list at once; attachments are uploaded first and the reply is posted only when the matching
 * upload-finish broadcast arrives. Menu actions call the server, then onRefreshUi re-fetches the
 * message and rebuilds the menu, and any change sets isRefresh, which goBack hands back to the
 * caller.
 */
package com.priberel.taskmsg.ui.renxin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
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
import com.priberel.taskmsg.db.Msg_group;
import com.priberel.taskmsg.db.Msg_groupDao;
import com.priberel.taskmsg.keyboard.XhsEmoticonsKeyBoardBar;
import com.priberel.taskmsg.keyboard.bean.EmoticonBean;
import com.priberel.taskmsg.keyboard.view.EmoticonsToolBarView;
import com.priberel.taskmsg.keyboard.view.I.IView;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.chat.AppBean;
import com.priberel.taskmsg.ui.chat.AppsAdapter;
import com.priberel.taskmsg.ui.chat.ChatAlarmUserActivity;
import com.priberel.taskmsg.ui.chat.EmoticonsUtils;
import com.priberel.taskmsg.ui.contact.Element;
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
 * 模板明细
 */
public class RenXinTemplateDetailActivity extends BaseActivity {
    /**
     * Code of the voice attachment being downloaded. It is set on a voice tap, matched against the
     * download broadcasts, and set back to null once the finished file starts playing, so a
     * repeated finish broadcast is ignored.
     */
    private String fileCode;
    /**
     * True while this screen's own voice clip is playing. playAudioFile uses it to toggle between
     * play and stop; the playback listener and stopAudio reset it to false.
     */
    private boolean playing;
    /**
     * Bottom reply bar. Its keyHight above 200 is read as the input panel being open, and while it
     * is open, touches and taps elsewhere only collapse the panel.
     */
    private XhsEmoticonsKeyBoardBar kv_bar;
    /**
     * Created on the main thread in onCreate, so every post from worker threads runs its UI work
     * on the main thread. It stays null when the screen was opened for a deleted message.
     */
    private Handler handler;
    /**
     * Current user, loaded once in onCreate. Its name and id go into the action notes and the
     * local chat previews.
     */
    private Local_user currentUser;
    private DaoSession session;
    private String title;
    /**
     * Server id of the message, read from the intent extra; it is 0 when the extra is absent. It
     * keys every request, the local msg group lookup and every file record.
     */
    private int msgId;
    /**
     * template_layout receives one row per template field. ll_discuss is the discussion section,
     * which stays hidden until there is at least one entry to list.
     */
    private ScrollView scrollView;
    private LinearLayout linearLayout_root,template_layout, ll_discuss;
    private Receiver receiver;
    /**
     * Created by updateUi for the voice field and handed to each playback, so the icon and the
     * playing flag are reset when a clip ends on its own.
     */
    private VoicePlayListener voicePlayListener;
    /**
     * downloadDialog shows the progress of a voice download; the Receiver updates it only while it
     * is showing. disPd is the optional dialog of the latest discussion page request.
     */
    private ProgressDialog downloadDialog, disPd;
    /**
     * Message header (sender, title, content, status and permission flags). It is decoded in
     * loadData and replaced by onRefreshUi, and most permission checks read it.
     */
    private SendInfo sendinfo ;
    /**
     * Shares the discusses list with this screen, so after changing that list a
     * notifyDataSetChanged call is enough. It also plays discussion audio and holds a receiver of
     * its own, which goBack unregisters.
     */
    private RenxinDiscussAdapter adapter;
    /**
     * Local store for the file records written after replies and after voice downloads.
     */
    private File_recordDao recordDao ;
    /**
     * Template fields in display order; updateUi inflates one row for each of them.
     */
    private List<TemplateBean> fieldLists = new ArrayList<TemplateBean>();
    /**
     * Every receiver of the message with its receiver_type. updateUi shows type 0 as main
     * receivers, 1 as copies and 2 as blind copies. The list is replaced on load and by
     * onRefreshUi.
     */
    private List<ReceiverInfo> receivers = new ArrayList<ReceiverInfo>();
    /**
     * Attachments and photos that belong to the message itself, not to discussion replies. The
     * forward action passes them on unchanged.
     */
    private List<Info> attachs = new ArrayList<Info>();
    private List<Info> photos = new ArrayList<Info>();
    /**
     * Discussion entries shown by the adapter. Server pages, local replies and action notes are
     * all merged into this one list.
     */
    private List<Discuss> discusses = new ArrayList<Discuss>();
    /**
     * Folders the message is filed in. The list is replaced on load, on a 1003 or 1004 result and
     * after folders are removed; onUpdateTagOrDirUi joins its ids into currentDirsIds.
     */
    private List<RenXinFolderElement> dirInfoList = new ArrayList<RenXinFolderElement>(); // 添加保存归档信息
    private List<RenXinFolderElement> currentDirs = new ArrayList<RenXinFolderElement>(); // 保存的归档信息
    /**
     * data holds the raw form values keyed "field_<id>", read by onValues. widgetMap holds views
     * built by updateUi under keys such as "status"+index, "to"+index, "cc_ll"+index or a bare
     * index string, so later refreshes can reach them without rebuilding the form.
     */
    private HashMap<String, Object> data, widgetMap = new HashMap<String, Object>();
    private MeansListView listview;
    /**
     * Paging of the discussion list. toPage counts the pages already loaded (0 means none), each
     * request asks for toPage+1, and pageCount comes from the last reply. With pageCount 3, after
     * three loads toPage is 3 and the load-more row is hidden.
     */
    private int pageSize = 30 ,toPage = 0 ,pageCount = 0 ;//评论列表
    /**
     * load_more stays visible while pages remain. tv_reply_sum shows the entry count in
     * parentheses, for example "(12)".
     */
    private TextView load_more ,tv_reply_sum; //列表的刷新
    /**
     * isRefresh becomes true after any change made here and is returned by goBack. isBloothEar and
     * isInsertEar hold the latest headset events, which playAudioFile uses to pick the audio
     * output.
     */
    private boolean isRefresh = false ,isBloothEar,isInsertEar;
    /**
     * Names of the blind-copy receivers joined with 、, rebuilt by updateUi from receivers;
     * isBccName splits it again. statusType holds the last status text shown.
     */
    private String bcc = "", statusType;
    /**
     * Field indexes recorded by updateUi and used to rebuild the widgetMap keys. videoIndex is the
     * index of the voice field tapped most recently.
     */
    private int toIndex = 0, ccIndex = 0, timeIndex = 0, videoIndex = 0, statusIndex = 0,folderIndex = 0;
    /**
     * Popup used when the menu has two or more items. createMoreMenu creates it; it is null until
     * then.
     */
    private PopupWindow popMoreMenu;
    /**
     * Template header from the load; the forward action passes it to the send screen.
     */
    private TemplateInfo templateInfo;
    /**
     * currentTagId and currentDirsIds hold the tag id and the comma-joined folder ids shown now,
     * and are empty when there are none. currentMenu names the menu action chosen last, so
     * onActivityResult knows which action a selection belongs to.
     */
    private String currentTagId = "",currentDirsIds = "", currentMenu;
    /**
     * The current user's own receiver entry, when the server sent one. It stays null for users who
     * are not receivers, and then every receiver-side permission check fails.
     */
    private ReceiverInfo curReceiveInfo ;
    /**
     * The message's tag, or null when it has none. It is set from the load and from a tag result,
     * and cleared after the tag is removed.
     */
    private RenXinFolderElement tagInfo ;
    /**
     * Because the flag is never reset, only the first photo or camera field renders the photo
     * grid; later ones hide their spacer lines.
     */
    private boolean isHave = false;//用来判断是否加载过图片列表(图片列表只有一个)
    /**
     * Ids of users mentioned with @. Each id is both key and value, so a repeated mention is
     * stored once. The next text reply sends them as atUserIds and clears the map.
     */
    private HashMap<String, String> alarmMaps = new HashMap<String, String>();
    /**
     * Replies whose attachment is still uploading, keyed by the generated file code that the
     * upload broadcasts carry. An entry leaves the map on upload finish or failure.
     */
    private HashMap<String, Discuss> uploadings = new HashMap<String, Discuss>();
    /**
     * Flag values passed to ReceiversActivity so it knows which receiver group was tapped.
     */
    public static final String TO = "接收人", BCC = "密送人", CC = "抄送人";
    /**
     * Binds the views and reads msgId and title. With a "delete" extra it only shows a toast and
     * none of the later setup runs. Otherwise the order matters: the session, dao and handler must
     * exist before the list, receiver and keyboard are set up, and loadData comes last because its
     * worker posts back through handler and updateUi uses kv_bar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.renxin_template_detail);
        linearLayout_root = (LinearLayout) findViewById(R.id.linearLayout_root);
        template_layout = (LinearLayout) findViewById(R.id.template_layout);
        ll_discuss = (LinearLayout) findViewById(R.id.ll_discuss);
        tv_reply_sum = (TextView) findViewById(R.id.tv_reply_sum);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        load_more = (TextView) findViewById(R.id.load_more);
        Intent intent = getIntent();
        msgId = intent.getIntExtra("msgId", 0);
        title = intent.getStringExtra("title");
        if (intent.hasExtra("delete")) {
            Toast.makeText(this, "此模板信息已被删除!", Toast.LENGTH_LONG).show();
        } else {
            // 来自通知的Intent,要清除通知
            if (intent.hasExtra("notice")) {
                // The screen was opened from a notification, so the notification and the unread
                // state are cleared before the load starts.
                noticeIntoClear();
            }
            TextView titleView = (TextView) findViewById(R.id.txt_title);
            titleView.setText(title);
            currentUser = app.getCurrentUser(false);
            session = DBHelper.getSession(this, true);
            recordDao = session.getFile_recordDao();
            handler = new Handler();
            initListView();
            initReceiver();
            initKeyboard();
            AppBadgeHelper.updateBadgeNumber(this);
            loadData();
        }
    }

    /**
     * 评论列表初始化
     */
    private void initListView(){
        listview = (MeansListView) findViewById(R.id.listview);
        adapter = new RenxinDiscussAdapter(this, discusses,app);
        listview.setAdapter(adapter);
        // Any touch on the discussion list collapses the emoticon or media panel. Returning false
        // lets the list still scroll and take taps.
        listview.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                kv_bar.hideAutoView();
                return false;
            }

        });
    }

    /**
     * 页面数据加载
     */
    public void loadData() {
        // Shows a loading dialog, then runs the taskmsg/get request on a worker thread. Each part
        // of the reply is turned into a typed bean by writing it back to JSON with Gson and
        // reading it as the target class. All UI work, including dismissing the dialog, is posted
        // through handler, whether the call succeeds, returns a non-zero code or throws.
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);
        Thread thdLoad = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //获取当前界面的信息
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    reqMap.put("id", msgId);
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "taskmsg/get", reqMap, app);
                    // A code of "0" means success. Any other code shows the server's message, if
                    // the reply has one.
                    if (resMap.get("code").toString().equals("0")) {
                       // The reply spells this key discusssCount. Its value decides below whether
                       // the discussion list is fetched at all.
                       final int discussCount = Integer.parseInt( resMap.get("discusssCount").toString());
                       HashMap<String, Object> msg = (HashMap<String, Object>)resMap.get("sendInfo");
                       Gson gson = Utility.CreateGson();
                       String rowsStr = Utility.CreateGson().toJson(msg);
                       // The sendInfo map becomes a SendInfo through a JSON round trip. The same
                       // pattern converts every other part of the reply below.
                       sendinfo = gson.fromJson(rowsStr, SendInfo.class);
                       HashMap<String, Object> tem = (HashMap<String, Object>) resMap.get("template");
                       templateInfo = gson.fromJson(gson.toJson(tem), TemplateInfo.class);
                        //自定义表单具体内容取值(一些值,如时间,地理位置)要以这个为准
                       if (resMap.containsKey("data") && resMap.get("data") != null)
                            data = (HashMap<String, Object>) resMap.get("data");
                        // 当前用户身份信息
                       if (resMap.containsKey("curReceiver") && resMap.get("curReceiver") != null) {
                           HashMap<String, Object> crMap = (HashMap<String, Object>) resMap.get("curReceiver");
                           Gson gsonCr = Utility.CreateGson();
                           String rowsCr = gsonCr.toJson(crMap);
                           curReceiveInfo = gsonCr.fromJson(rowsCr,ReceiverInfo.class);
                       }
                       // tag and dirs are optional; when a key is absent, tagInfo and dirInfoList
                       // keep their previous values.
                       if (resMap.containsKey("tag")) {
                           HashMap<String, Object> tagMap = (HashMap<String, Object>) resMap.get("tag"); //tagBean
                           Gson tagGson = Utility.CreateGson();
                           String tagStr = tagGson.toJson(tagMap);
                           tagInfo = tagGson.fromJson(tagStr,RenXinFolderElement.class);
                       }
                       if (resMap.containsKey("dirs")){
                           // dirs arrives as an array of maps; writing it to JSON and reading it
                           // with a TypeToken yields a typed list of folder elements.
                           Object[] dirList= (Object[])resMap.get("dirs");
                           Gson dirGson = Utility.CreateGson();
                           String dirStr = dirGson.toJson(dirList);
                           dirInfoList.clear();
                           dirInfoList = dirGson.fromJson(dirStr, new TypeToken<ArrayList<RenXinFolderElement>>() {}.getType());
                       }
                       //接收人信息
                       Object[] receiverList = (Object[]) resMap.get("receiversInfo");
                       Gson gson2 = Utility.CreateGson();
                       String rowsStr2 = Utility.CreateGson().toJson(receiverList);
                       receivers.clear();
                       receivers = gson2.fromJson(rowsStr2, new TypeToken<ArrayList<ReceiverInfo>>() {}.getType());
                       //模板字段信息
                       Object[] fields = (Object[]) resMap.get("fields");
                       String fieldStr = gson.toJson(fields);
                       fieldLists.clear();
                       fieldLists = gson.fromJson(fieldStr, new TypeToken<ArrayList<TemplateBean>>() {}.getType());
                        //照片信息
                       Object[] photoList = (Object[]) resMap.get("photos");
                       Gson gson3 = Utility.CreateGson();
                       String rowsStr3 = Utility.CreateGson().toJson(photoList);
                       photos.clear();
                       photos = gson3.fromJson(rowsStr3, new TypeToken<ArrayList<Info>>() {
                       }.getType());

                       //附件列表信息
                       Object[] attachList = (Object[]) resMap.get("attachs");
                       Gson gson4 = Utility.CreateGson();
                       String rowsStr4 = Utility.CreateGson().toJson(attachList);
                       attachs.clear();
                       attachs = gson4.fromJson(rowsStr4, new TypeToken<ArrayList<Info>>() {
                       }.getType());
                       //更新ui
                       handler.post(new Runnable() {
                           public void run() {
                               UIHelper.dismissLoadingDialog(pd, RenXinTemplateDetailActivity.this);
                               try {
                                   updateUi();
                               } catch (Exception e) {
                                   e.printStackTrace();
                               }
                                //评论列表信息的刷新（评论数大于零才进行评论列表刷洗）
                               if (discussCount > 0) {
                                   // Paging is reset so the first page is requested, and
                                   // clear=true drops anything listed already.
                                   toPage = 0;
                                   getDiscussList(true, true);
                               }
                           }
                       });
                    } else {
                        handler.post(new Runnable() {
                            public void run() {
                                UIHelper.dismissLoadingDialog(pd, RenXinTemplateDetailActivity.this);
                                if (resMap.containsKey("message"))
                                    ApplicationHelper.Alert(RenXinTemplateDetailActivity.this, resMap.get("message").toString());
                            }
                        });
                    }
                } catch (final Exception e) {
                    Utility.DebugError(e);
                    final String error = "加载数据失败：" + e.getMessage();
                    handler.post(new Runnable() {
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, RenXinTemplateDetailActivity.this);
                            if (error != null)
                                ApplicationHelper.toastShort(RenXinTemplateDetailActivity.this, error);
                        }
                    });
                }
            }
        });
        thdLoad.start();
    }

    /**
     * 获取评论列表信息
     * @param refresh
     * @param clear
     */
    private void getDiscussList(boolean refresh,boolean clear){
        // refresh decides whether a progress dialog appears; clear decides whether the current
        // list is emptied before the new page is merged. disPd is a field, so the posted runnables
        // dismiss whichever dialog the latest call set.
        disPd = null;
        if (refresh) {
            disPd = UIHelper.showLoadingDialog(this, "正在获取消息评论列表数据...");
        }
        Thread thdLoad = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //发送请求
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    reqMap.put("msgId", msgId);
                    reqMap.put("pageSize", pageSize);
                    // Server pages start at 1 while toPage counts the pages loaded, so the next
                    // page is toPage+1. toPage only advances after a successful reply.
                    reqMap.put("toPage", toPage+1);
                    HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "taskmsg/getDiscussList", reqMap, app);
                    if (resMap.get("code").toString().equals("0")) {
                        toPage+=1;
                        HashMap<String, Object> dataPage = (HashMap<String, Object>) resMap.get("dataPage");
                        pageCount = Integer.parseInt(dataPage.get("pageCount").toString());
                        Object[] discussList = (Object[]) dataPage.get("rows");
                        Gson gson = Utility.CreateGson();
                        String rowsStr = gson.toJson(discussList);
                        final ArrayList<Discuss> lists = gson.fromJson(rowsStr, new TypeToken<ArrayList<Discuss>>() {}.getType());
                        handler.post(new Runnable() {
                            public void run() {
                                if (disPd != null) {
                                    UIHelper.dismissLoadingDialog(disPd, RenXinTemplateDetailActivity.this);
                                }
                                // The list is cleared on the main thread just before the merge, so
                                // the adapter never sees a half-built list.
                                if (clear) {
                                    discusses.clear();
                                }
                                // Each page is reversed and placed at the front: a page [A, B, C]
                                // becomes C, B, A ahead of what is already listed, so later pages
                                // land above earlier ones. The sender and bcc receivers see every
                                // entry. Other users get the same order through add(0, d), but
                                // entries with no creator name or created by a bcc receiver are
                                // dropped.
                                if (isBccVisible()) {
                                    Collections.reverse(lists);
                                    discusses.addAll(0, lists);
                                } else {
                                    for (Discuss d : lists) {
                                        if (!TextUtils.isEmpty(d.getCreater_name()) && !isBccName(d.getCreater_name()))
                                            discusses.add(0, d);
                                    }
                                }
                                // The section, count and load-more row only change when the list
                                // is not empty; an empty first page leaves them as they were.
                                if (discusses != null && discusses.size() > 0) {
                                    ll_discuss.setVisibility(View.VISIBLE);
                                    tv_reply_sum.setText("(" + discusses.size() + ")");
                                    adapter.notifyDataSetChanged();
                                    // When toPage reaches pageCount, for example page 3 of 3,
                                    // everything is loaded, so the view scrolls to the bottom and
                                    // load-more is hidden.
                                    if (pageCount == toPage) {
                                        scrollToEnd();
                                        load_more.setVisibility(View.GONE);
                                    } else {
                                        load_more.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        });
                    } else {
                        // A non-zero code, like an exception below, only dismisses the dialog; the
                        // list and paging stay unchanged.
                        handler.post(new Runnable() {
                            public void run() {
                                if (disPd != null) {
                                    UIHelper.dismissLoadingDialog(disPd, RenXinTemplateDetailActivity.this);
                                }
                            }
                        });
                    }
                } catch (final Exception e) {
                    Utility.DebugError(e);
                    handler.post(new Runnable() {
                        public void run() {
                            if (disPd != null) {
                                UIHelper.dismissLoadingDialog(disPd, RenXinTemplateDetailActivity.this);
                            }
                        }
                    });
                }
            }
        });
        thdLoad.start();
    }

    /**
     * 评论列表的加载更多点展示的请求
     * @param view
     */
    public void onPageLoadClick(View view) {
        // Loads the next page without clearing while pages remain. With toPage 2 and pageCount 3,
        // page 3 is requested and merged above the current entries.
        if (pageCount > toPage) {
            getDiscussList(true, false);
        } else {
            Toast.makeText(this, "评论数据已全部加载完成", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * ui刷新（最主要是动态控件的添加渲染）
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    private void updateUi () throws Exception {
        // Builds the form in template order, one inflated renxin_detial_common row per field, and
        // shows only the part of the row that matches the field type. Replying is enabled only
        // when allow_reply is 1; the status and permission checks further on may hide the bar
        // again. Built-in fields take their values from sendinfo and custom ones from onValues. A
        // field without a value also hides its spacer lines.
        if (sendinfo.getAllow_reply() != null && sendinfo.getAllow_reply() == 1) {
            showKeyBoard();
        }
        // While the input panel is open (keyHight above 200), presses, moves and scrolls on the
        // page close it and are consumed, so the first touch only collapses the panel.
        scrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if ((event.getAction()==MotionEvent.ACTION_DOWN
                        || event.getAction()==MotionEvent.ACTION_MOVE
                        || event.getAction() == MotionEvent.ACTION_SCROLL) && kv_bar!=null && kv_bar.keyHight>200){
                    handler.post(new Runnable() {
                        public void run() {
                            kv_bar.hideAutoView();
                        }
                    });
                    return true;
                }
                return false;
            }
        });
        // Each row is attached to template_layout before its content is filled. Its spacer lines
        // follow the field's top_spacing and bottom_spacing flags.
        for (final TemplateBean bean : fieldLists) {
            View view = getLayoutInflater().inflate(R.layout.renxin_detial_common, null);
            view.setTag(bean.getIndex());
            template_layout.addView(view);
            final View upper_space = view.findViewById(R.id.upper_space);
            final View lower_space = view.findViewById(R.id.lower_space);
            if (bean.getTop_spacing() == 1) {//在字段的上方展示横线
                upper_space.setVisibility(View.VISIBLE);
            }

            if (bean.getBottom_spacing() == 1) {//在字段的下方展示横线
                lower_space.setVisibility(View.VISIBLE);
            }

            // Dispatch is by field type first and, for some types, by the field's display name,
            // which selects built-in fields such as 主题, 内容, 接收人 and 要求完成时间.
            final String type = bean.getType();
            // For type text, 主题 is the built-in title field; any other name is a custom
            // single-line field.
            if (type.equals("text")) {//主题
                final LinearLayout ll_single_text = (LinearLayout) view.findViewById(R.id.ll_single);
                final LinearLayout ll_title = (LinearLayout) view.findViewById(R.id.ll_title);
                final TextView tv_label = (TextView) view.findViewById(R.id.tv_single_label);
                final TextView tv1 = (TextView) view.findViewById(R.id.tv_single1);
                final TextView tv2 = (TextView) view.findViewById(R.id.tv_single2);
                // These title-area views are looked up in the activity layout, not in the inflated
                // row.
                final TextView sender_name = (TextView) findViewById(R.id.sender_name);
                final TextView sender_status = (TextView) findViewById(R.id.sender_status);
                final TextView sender_time = (TextView) findViewById(R.id.sender_time);
                if (bean.getName().equals("主题")) {//主题控件的展示
                    if (!TextUtils.isEmpty(sendinfo.getTitle())){
                        ll_single_text.setVisibility(View.VISIBLE);
                        if (bean.getShow_label() == 0) {//判断是否在前端显示
                            tv1.setVisibility(View.VISIBLE);
                            setTextMsgLongClick(tv1,sendinfo.getTitle());
                            tv1.setText(sendinfo.getTitle());
                        } else {
                            tv_label.setVisibility(View.VISIBLE);
                            tv2.setVisibility(View.VISIBLE);
                            setTextMsgLongClick(tv2,sendinfo.getTitle());
                            tv2.setText(sendinfo.getTitle());
                            tv_label.setText(bean.getName());
                        }
                    }
                    // The title field's index keys both the status label and the whole row in
                    // widgetMap, so onRefreshUi and onUpdateTagOrDirUi can reach them later.
                    statusIndex = bean.getIndex();
                    widgetMap.put("status" + statusIndex, sender_status);
                    ll_title.setVisibility(View.VISIBLE);
                    sender_name.setText(sendinfo.getSender_name());
                    sender_time.setText(DateHelper.HumanDate(sendinfo.getSendtime(), true, false));
                    // Status is shown only when the message requires confirmation: 0 未完成 in red; 1
                    // 已完成, 2 已搁置 and 3 已取消 in grey. Statuses 1 and 3 also hide the reply bar.
                    if(sendinfo.getConfirm_finish()!= null && sendinfo.getConfirm_finish() == 1){
                        int status = sendinfo.getStatus();
                        if (status == 0) {
                            statusType = "未完成";
                            sender_status.setText(statusType);
                            sender_status.setTextColor(Color.parseColor("#D32F2F"));
                        } else if (status == 1) {
                            statusType = "已完成";
                            sender_status.setText(statusType);
                            sender_status.setTextColor(Color.parseColor("#949494"));
                            hideKeyBoard();
                        } else if (status == 2) {
                            statusType = "已搁置";
                            sender_status.setText(statusType);
                            sender_status.setTextColor(Color.parseColor("#949494"));
                        } else if (status == 3) {
                            statusType = "已取消";
                            sender_status.setText(statusType);
                            sender_status.setTextColor(Color.parseColor("#949494"));
                            hideKeyBoard();
                        }
                    }
                    // onUpdateTagOrDirUi reads this row from widgetMap under folderIndex, so it
                    // can only run after the put.
                    folderIndex = bean.getIndex();
                    widgetMap.put(""+folderIndex ,view);
                    onUpdateTagOrDirUi();
                } else {//其他的单行文本字段
                    // A custom single-line field appears only when data holds a non-empty value
                    // for its id. show_label 0 shows the value alone; any other value shows the
                    // label and value side by side.
                    String value = onValues(bean.getId());
                    if (value != null) {//主题的值
                        ll_single_text.setVisibility(View.VISIBLE);
                        setTextMsgLongClick(tv1,sendinfo.getTitle());
                        if (bean.getShow_label() == 0) {
                            tv1.setVisibility(View.VISIBLE);
                            setTextMsgLongClick(tv1,value);
                            tv1.setText(value);
                        } else {
                            tv_label.setVisibility(View.VISIBLE);
                            tv2.setVisibility(View.VISIBLE);
                            setTextMsgLongClick(tv2,value);
                            tv_label.setText(bean.getName());
                            tv2.setText(value);
                        }
                    } else {
                        upper_space.setVisibility(View.GONE);
                        lower_space.setVisibility(View.GONE);
                    }
                }
            } else if (type.equals("textarea")) {//内容
                LinearLayout ll_area = (LinearLayout) view.findViewById(R.id.ll_area);
                TextView tv_area = (TextView) view.findViewById(R.id.tv_area);
                // 内容 reads the message content from sendinfo; other textarea fields read the form
                // data.
                if (bean.getName().equals("内容")) {
                    if (!TextUtils.isEmpty(sendinfo.getContent())) {
                        ll_area.setVisibility(View.VISIBLE);
                        setTextMsgLongClick(tv_area,sendinfo.getContent());
                        tv_area.setText(sendinfo.getContent());
                    } else {
                        upper_space.setVisibility(View.GONE);
                        lower_space.setVisibility(View.GONE);
                    }
                } else {
                    String value = onValues(bean.getId());
                    if (value != null) {
                        ll_area.setVisibility(View.VISIBLE);
                        setTextMsgLongClick(tv_area,value);
                        tv_area.setText(value);
                    } else {
                        upper_space.setVisibility(View.GONE);
                        lower_space.setVisibility(View.GONE);
                    }
                }
            } else if (type.equals("photo") || type.equals("camera")) {
                LinearLayout ll_image = (LinearLayout) view.findViewById(R.id.ll_image);
                NoScrollGridView gv_img = (NoScrollGridView) view .findViewById(R.id.gv_img);
                // Photos belong to the message, not to a field, so the first photo or camera field
                // shows the whole list. One image gets a single full-width column; two or more get
                // a four-column grid.
                if (photos.size() > 0 && !isHave){
                    isHave = true;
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
                        // The grid adapter is given the photo codes from the server, not local
                        // paths.
                        gv_img.setAdapter(new WorkcircleImageGridAdapter(images, this));
                        gv_img.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // While the input panel is open, onCheckKey closes it and returns
                                // false, so a tap made while typing does not open the viewer.
                                if (onCheckKey()) {
                                    imageBrower(position, images);
                                }
                            }
                        });
                    }
                } else {
                    upper_space.setVisibility(View.GONE);
                    lower_space.setVisibility(View.GONE);
                }
            } else {
                final LinearLayout ll_widget = (LinearLayout) view.findViewById(R.id.ll_widget);
                ImageView icon = (ImageView) view.findViewById(R.id.icon);
                TextView label = (TextView) view.findViewById(R.id.label);
                TextView text = (TextView) view.findViewById(R.id.text);
                ImageView iv_voice = (ImageView) view.findViewById(R.id.iv_voice);
                TextView tv_second = (TextView) view.findViewById(R.id.tv_second);
                ImageView arrow = (ImageView) view.findViewById(R.id.arrow);
                // The icon is hidden when show_icon is 0. Otherwise it is chosen by type, and
                // types not listed keep the layout's default image.
                if (bean.getShow_icon() == 0) {
                    icon.setVisibility(View.GONE);
                } else {
                    if (type.equals("user")) {
                        icon.setImageResource(R.drawable.renxin_person);
                    } else if (type.equals("dep")) {
                        icon.setImageResource(R.drawable.renxin_depart);
                    } else if (type.equals("location")) {
                        icon.setImageResource(R.drawable.renxin_location);
                    } else if (type.equals("barcode")) {
                        icon.setImageResource(R.drawable.renxin_scan);
                    } else if (type.equals("voice")) {
                        icon.setImageResource(R.drawable.renxin_voice);
                    } else if (type.equals("file")) {
                        icon.setImageResource(R.drawable.renxin_attach);
                    }
                }

                // Plain value types share one display. Date and time values are shown without the
                // message background and without the long-press copy action.
                if (type.equals("number") || type.equals("money")
                        || type.equals("password") || type.equals("email")
                        || type.equals("mobile") || type.equals("tel")
                        || type.equals("postCode") || type.equals("idCard")
                        || type.equals("date") || type.equals("time")
                        ) {
                    String value = onValues(bean.getId());
                    if (value != null) {
                        ll_widget.setVisibility(View.VISIBLE);
                        label.setText(bean.getName());
                        text.setText(value);
                        if (!type.equals("date") && !type.equals("time")) {
                            text.setBackgroundResource(R.drawable.list_message_bg);
                            setTextMsgLongClick(text,value);
                        }
                    } else {
                        upper_space.setVisibility(View.GONE);
                        lower_space.setVisibility(View.GONE);
                    }
                } else if (type.equals("user")) {//人员控件的展示
                    final String name = bean.getName();
                    // For the three built-in receiver fields, receivers is split by receiver_type:
                    // 0 into to, 1 into cc, 2 into bcc, with names joined by 、. Receivers A(0),
                    // B(1), C(0) give to "A、C" and cc "B". bcc is a field reset here, so it holds
                    // the result of the last such field rendered.
                    if (name.equals("接收人") || name.equals("抄送") || name.equals("密送")) { //对接收人,抄送,密送的处理
                        String to = "", cc = "";
                        bcc = "";
                        for (ReceiverInfo info : receivers) {
                            if (info.getReceiver_type() == 0) {
                                if (!TextUtils.isEmpty(to)) {
                                    to += "、";
                                }
                                to += info.getReceiver_name();
                            }else if (info.getReceiver_type() == 1) {
                                if (!TextUtils.isEmpty(cc)) {
                                    cc += "、";
                                }
                                cc += info.getReceiver_name();
                            }else if (info.getReceiver_type() == 2) {
                                if (!TextUtils.isEmpty(bcc)) {
                                    bcc += "、";
                                }
                                bcc += info.getReceiver_name();
                            }
                        }
                        // 接收人 is shown even when the text is empty. Its text view is stored so
                        // onRefreshUi can rewrite it after a circulate or assign.
                        if (name.equals("接收人")) {
                            ll_widget.setVisibility(View.VISIBLE);
                            arrow.setVisibility(View.VISIBLE);
                            label.setText(name);
                            text.setText(to);
                            toIndex = bean.getIndex();
                            widgetMap.put("to" + toIndex, text);
                        } else if (name.equals("抄送")) {
                            // The parts of the cc row are stored even when the row is hidden, so
                            // onRefreshUi can reveal it once a circulate adds the first copy
                            // receiver.
                            ccIndex = bean.getIndex();
                            widgetMap.put("cc_ll" + ccIndex,ll_widget);
                            widgetMap.put("cc_arrow" + ccIndex,arrow);
                            widgetMap.put("cc_text" + ccIndex,text);
                            widgetMap.put("cc_text1" + ccIndex,label);
                            if (!TextUtils.isEmpty(cc)) {
                                ll_widget.setVisibility(View.VISIBLE);
                                arrow.setVisibility(View.VISIBLE);
                                label.setText(name);
                                text.setText(cc);
                            }else {
                                upper_space.setVisibility(View.GONE);
                                lower_space.setVisibility(View.GONE);
                            }
                        } else if (name.equals("密送")) {
                            // The bcc row appears only to the sender or to a user whose display
                            // name is among the bcc names.
                            if (!TextUtils.isEmpty(bcc) && isBccVisible()) {
                                ll_widget.setVisibility(View.VISIBLE);
                                arrow.setVisibility(View.VISIBLE);
                                label.setText(name);
                                text.setText(bcc);
                            } else {
                                upper_space.setVisibility(View.GONE);
                                lower_space.setVisibility(View.GONE);
                            }
                        }
                        // Tapping any of these rows opens the receiver list with all receivers and
                        // a flag naming the group that was tapped.
                        ll_widget.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (onCheckKey()) {
                                    Intent intent = new Intent(RenXinTemplateDetailActivity.this, ReceiversActivity.class);
                                    intent.putExtra("receivers", (Serializable) receivers);
                                    if (name.equals("接收人"))
                                        intent.putExtra("flag", TO);
                                    else if (name.equals("抄送"))
                                        intent.putExtra("flag", CC);
                                    else if (name.equals("密送"))
                                        intent.putExtra("flag", BCC);
                                    intent.putExtra("title", title);
                                    intent.putExtra("msgId", msgId);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(intent);
                                }
                            }
                        });
                    } else {
                        // Other user fields hold JSON: either an array of {id, name} maps or a
                        // single map. An array [{id:5,name:A},{id:9,name:B}] gives the ids "5,9"
                        // and the names "A、B"; a single map gives its one id and name.
                        String value = onValues(bean.getId());
                        if (!TextUtils.isEmpty(value)) {
                            ll_widget.setVisibility(View.VISIBLE);
                            arrow.setVisibility(View.VISIBLE);
                            label.setText(bean.getName());
                            String userIds = "";
                            String userNames = "";
                            if (value.contains("[") && value.contains("]")) {
                                ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) Utility.CreateGson().fromJson(value, new TypeToken<ArrayList<HashMap<String, Object>>>() {
                                }.getType());
                                for (HashMap<String, Object> dep : list) {
                                    if (!userIds.equals("")) {
                                        userIds += ",";
                                        userNames += "、";
                                    }
                                    userIds += dep.get("id");
                                    userNames += dep.get("name");
                                }
                            } else {
                                // A single map is read with the app's shared map type token.
                                HashMap<String, Object> map = (HashMap<String, Object>) Utility.CreateGson().fromJson(value, app.mapTypeToken);
                                userIds += map.get("id");
                                userNames += map.get("name");
                            }
                            text.setText(userNames);
                            // When the user's organisation data is not cached locally
                            // (client_not_cache_org is 1), the selector gets "user;" plus the raw
                            // JSON instead of the joined ids.
                            if (app.getCurrentUser(false).getClient_not_cache_org() == 1) {
                                userIds = "user;" + value;
                            }
                            final String finalUserIds = userIds;
                            ll_widget.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (onCheckKey())
                                        ApplicationHelper.openUserSelector(RenXinTemplateDetailActivity.this,
                                                "查看人员", finalUserIds, null, false, false, true, true, 10000);
                                }
                            });
                        } else {
                            upper_space.setVisibility(View.GONE);
                            lower_space.setVisibility(View.GONE);
                        }
                    }
                } else if (type.equals("dep")) {//选择所属部门
                    // Same parsing as the user fields: an array gives comma-joined ids and
                    // 、-joined names, and a single map gives one pair. When organisation data is
                    // not cached, the ids become "dep;" plus the raw value.
                    String value = onValues(bean.getId());
                    if (!TextUtils.isEmpty(value)) {
                        ll_widget.setVisibility(View.VISIBLE);
                        arrow.setVisibility(View.VISIBLE);
                        label.setText(bean.getName());
                        String depIds = "";
                        String depNames = "";
                        if (value.contains("[") && value.contains("]")) {
                            ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) Utility.CreateGson().fromJson(value, new TypeToken<ArrayList<HashMap<String, Object>>>() {
                            }.getType());
                            for (HashMap<String, Object> dep : list) {
                                if (!depIds.equals("")) {
                                    depIds += ",";
                                    depNames += "、";
                                }
                                depIds += dep.get("id");
                                depNames += dep.get("name");
                            }
                        } else {
                            HashMap<String, Object> map = (HashMap<String, Object>) Utility.CreateGson().fromJson(value, app.mapTypeToken);
                            depIds += map.get("id");
                            depNames += map.get("name");
                        }
                        text.setText(depNames);
                        if (app.getCurrentUser(false).getClient_not_cache_org() == 1) {
                            depIds = "dep;" + value;
                        }
                        final String finalDepIds = depIds;
                        ll_widget.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (onCheckKey())
                                    ApplicationHelper.openDepSelector(RenXinTemplateDetailActivity.this, "查看部门", finalDepIds, true, false, 10000);
                            }
                        });
                    } else {
                        upper_space.setVisibility(View.GONE);
                        lower_space.setVisibility(View.GONE);
                    }
                } else if (type.equals("location")) {//地址控件
                    // The location comes from sendinfo. A tap parses the stored longitude and
                    // latitude strings and opens a map at that point with the address.
                    if (!TextUtils.isEmpty(sendinfo.getLocation_address())) {
                        ll_widget.setVisibility(View.VISIBLE);
                        arrow.setVisibility(View.VISIBLE);
                        label.setText(bean.getName());
                        text.setText(sendinfo.getLocation_address());
                        ll_widget.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (onCheckKey()) {
                                    double longitude = Double.parseDouble(sendinfo.getLocation_longitude());
                                    double latitude = Double.parseDouble(sendinfo.getLocation_latitude());
                                    ApplicationHelper.openMapByGc(RenXinTemplateDetailActivity.this, longitude, latitude, sendinfo.getLocation_address());
                                }
                            }
                        });
                    } else {
                        upper_space.setVisibility(View.GONE);
                        lower_space.setVisibility(View.GONE);
                    }
                } else if (type.equals("voice")) {//语音控件
                    // The voice image is stored under the field index before the empty check, so
                    // playAudioFile can find it by videoIndex.
                    widgetMap.put("" + bean.getIndex(), iv_voice);
                    if (!TextUtils.isEmpty(sendinfo.getVoice_code())) {
                        int second = sendinfo.getVoice_seconds();
                        // The bubble widens with duration: the right padding is 10 dp per second
                        // minus 5 dp, capped at 150 dp. A 3-second clip gets about 25 dp; a
                        // 20-second clip would need 195 dp and is capped at 150 dp.
                        int padding = DensityHelper.dip2px(this, (second * 10)) - DensityHelper.dip2px(this, 5);
                        if (padding > DensityHelper.dip2px(this, 150)) {
                            padding = DensityHelper.dip2px(this, 150);
                        }
                        iv_voice.setPadding(iv_voice.getPaddingLeft(), iv_voice.getPaddingTop(), padding, iv_voice.getPaddingBottom());
                        tv_second.setText(second + "″");
                        ll_widget.setVisibility(View.VISIBLE);
                        iv_voice.setVisibility(View.VISIBLE);
                        label.setText(bean.getName());
                        // Resets the icon and the playing flag when a clip ends on its own.
                        voicePlayListener = new VoicePlayListener() {
                            @Override
                            public void onFinish(String path) {
                                iv_voice.setImageResource(R.drawable.voice_play_left_3);
                                playing = false;
                            }
                        };
                        iv_voice.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The cached clip lives at
                                // <cacheDir>taskmsg/voice/<code>/<code>.amr. If the file exists it
                                // plays now; otherwise a download starts, and the Receiver plays
                                // the clip when the matching finish broadcast arrives.
                                videoIndex = bean.getIndex();
                                fileCode = sendinfo.getVoice_code();
                                final String audioPath = app.getCurrentUser(false).getCacheDir() + "taskmsg/voice/" + fileCode + "/" + fileCode + ".amr";
                                File file = new File(audioPath);
                                if (file.exists()) {//语音文件是否存在
                                    playAudioFile(audioPath);
                                } else {
                                    // The downloader is started only after the dialog is assigned,
                                    // so early progress broadcasts already find downloadDialog
                                    // set.
                                    final AttachDownloader downloader = IMHelper.downloadAttachThread(app, 0, fileCode, audioPath, null, 0);
                                    DialogHelper helper = new DialogHelper(RenXinTemplateDetailActivity.this);
                                    // Cancelling the progress dialog stops the download and
                                    // deletes any partial file, so a later tap downloads the clip
                                    // again instead of playing a truncated one.
                                    downloadDialog = helper.downloadDialog(file.getName(), true, new DialogHelper.OnProgressDialogListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                            downloader.cancel();
                                            File file = new File(audioPath);
                                            if (file.exists()) {
                                                file.delete();
                                            }
                                        }
                                    });
                                    downloader.start();
                                }
                            }
                        });
                    } else {
                        upper_space.setVisibility(View.GONE);
                        lower_space.setVisibility(View.GONE);
                    }
                } else if (type.equals("barcode")) {//条形码的展示
                    // A second copy of the common row is nested inside the widget so its barcode
                    // section can be reused. The raw barcode string is kept as ll_widget's tag.
                    if (!TextUtils.isEmpty(sendinfo.getBarcode())) {
                        ll_widget.setVisibility(View.VISIBLE);
                        label.setText(bean.getName());
                        View barcode_view = getLayoutInflater().inflate(R.layout.renxin_detial_common, null);
                        ll_widget.setTag(sendinfo.getBarcode());
                        barcode_view.setTag(bean.getIndex());
                        ll_widget.addView(barcode_view);
                        LinearLayout ll_barcode = (LinearLayout) barcode_view.findViewById(R.id.ll_barcode);
                        TextView code_text = (TextView) barcode_view.findViewById(R.id.code_text);
                        TextView copy = (TextView) barcode_view.findViewById(R.id.copy);
                        TextView open = (TextView) barcode_view.findViewById(R.id.open);
                        ll_barcode.setVisibility(View.VISIBLE);
                        code_text.setText(sendinfo.getBarcode());
                        ll_barcode.setOnClickListener(null);
                        copy.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Utility.CopyText(sendinfo.getBarcode(), RenXinTemplateDetailActivity.this);
                            }
                        });
                        open.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Treats the barcode text as a URI and offers it to any browsable
                                // viewer. Clearing the component and selector leaves the choice to
                                // the system, and when no app can handle it only a toast appears.
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                Uri content_url = Uri.parse(sendinfo.getBarcode());
                                intent.setData(content_url);
                                intent.setComponent(null);
                                intent.setSelector(null);
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(RenXinTemplateDetailActivity.this, "无法打开该内容", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        upper_space.setVisibility(View.GONE);
                        lower_space.setVisibility(View.GONE);
                    }
                } else if (type.equals("list") || type.equals("switch")) {//单选单列表
                    // texts and values are parallel comma lists, and the stored value is a comma
                    // list of the selected values. With values "1,2,3", texts "A,B,C" and value
                    // "3,1", the content becomes "C、A", in the order of the stored selection. A
                    // selected value not found in values adds nothing.
                    String value = onValues(bean.getId());
                    if (value != null) {
                        ll_widget.setVisibility(View.VISIBLE);
                        label.setText(bean.getName());
                        String[] texts = bean.getTexts().split(",");
                        String[] values = bean.getValues().split(",");
                        String[] selects = value.split(",");
                        String content = "";
                        for (String select : selects) {
                            for (int i = 0; i < values.length; i++) {
                                if (values[i].equals(select)) {
                                    if (!content.equals("")) {
                                        content += "、";
                                    }
                                    content += texts[i];
                                }
                            }
                        }
                        text.setText(content);
                        // Only list fields open the selection screen; switch fields are
                        // display-only.
                        if (type.equals("list")) {
                            arrow.setVisibility(View.VISIBLE);
                            final String fValue = value;
                            ll_widget.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (onCheckKey()) {
                                        Intent intent = new Intent(RenXinTemplateDetailActivity.this, RenXinDataListActivity.class);
                                        intent.putExtra("data_list", bean);
                                        intent.putExtra("check_values", fValue);
                                        intent.putExtra("isScan", true);
                                        startActivity(intent);
                                    }
                                }
                            });
                        }
                    } else {
                        upper_space.setVisibility(View.GONE);
                        lower_space.setVisibility(View.GONE);
                    }
                } else if (type.equals("datetime")) {//日期且时间
                    // 要求完成时间 reads sendinfo. If the message also has an actual finish time, a
                    // nested row labelled 实际完成时间 is added below. The row is stored under timeIndex
                    // so onRefreshUi can add that nested row after a finish action.
                    if (bean.getName().equals("要求完成时间")) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        if (sendinfo.getRequire_finish_time() != null) {
                            timeIndex = bean.getIndex();
                            widgetMap.put("" + timeIndex, ll_widget);
                            ll_widget.setVisibility(View.VISIBLE);
                            label.setText(bean.getName());
                            text.setText(sdf.format(sendinfo.getRequire_finish_time()));
                            if (sendinfo.getActual_finish_time() != null) {
                                View time_view = getLayoutInflater().inflate(R.layout.renxin_detial_common, null);
                                ll_widget.addView(time_view);
                                LinearLayout ll_widget1 = (LinearLayout) time_view.findViewById(R.id.ll_widget1);
                                TextView tv_label = (TextView) time_view.findViewById(R.id.tv_label);
                                TextView tv_content = (TextView) time_view.findViewById(R.id.tv_content);
                                ll_widget1.setVisibility(View.VISIBLE);
                                tv_label.setText("实际完成时间");
                                tv_content.setText(sdf.format(sendinfo.getActual_finish_time()));
                            }
                        } else {
                            upper_space.setVisibility(View.GONE);
                            lower_space.setVisibility(View.GONE);
                        }
                    } else {
                        String value = onValues(bean.getId());
                        if (value != null) {
                            ll_widget.setVisibility(View.VISIBLE);
                            label.setText(bean.getName());
                            text.setText(value);
                        } else {
                            upper_space.setVisibility(View.GONE);
                            lower_space.setVisibility(View.GONE);
                        }
                    }
                } else if (type.equals("file")) {//附件
                    // The row shows the attachment count, for example "3个", and a tap opens the
                    // attachment screen with the full list and the sender's id and name.
                    if (attachs.size() > 0) {
                        ll_widget.setVisibility(View.VISIBLE);
                        arrow.setVisibility(View.VISIBLE);
                        label.setText(bean.getName());
                        text.setText(attachs.size() + "个");
                        ll_widget.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (onCheckKey()) {
                                    Intent intent = new Intent(RenXinTemplateDetailActivity.this, RenxinAttchActivity.class);
                                    intent.putExtra("msgId", msgId);
                                    intent.putExtra("msgName", title);
                                    intent.putExtra("templateId", 1);
                                    intent.putExtra("attach", (Serializable) attachs);
                                    intent.putExtra("sender_id", sendinfo.getSender_id());
                                    intent.putExtra("sender_name", sendinfo.getSender_name());
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(intent);
                                }
                            }
                        });
                    } else {
                        upper_space.setVisibility(View.GONE);
                        lower_space.setVisibility(View.GONE);
                    }
                }
            }
        }
        // The menu is built last, after receivers and sendinfo are in place, because its
        // permission checks read both.
        onMenuTitle();
    }
    /**
     * 取值
     * @param id
     * @return
     * @throws Exception
     */
    private String onValues(int id) throws Exception {
        // Scans data for the key "field_<id>": key "field_12" with value "abc" returns "abc" for
        // id 12. A matching key with an empty value stops the scan and returns null, as do no
        // match and null data; entries with null values are skipped. Keys are matched with
        // contains and the prefix is removed, so the rest of any key that contains "field_" must
        // parse as an integer, or NumberFormatException reaches the caller.
        if (data != null) {
            for (String key : data.keySet()) {
                if (key.contains("field_") && data.get(key) != null) {
                    String s = data.get(key).toString();
                    int field_id = Integer.parseInt(key.replace("field_", ""));
                    if (id == field_id) {
                        if (!TextUtils.isEmpty(s))
                            return s;
                        else
                            break;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 标签,归档代码的处理
     * 其中前端的点击事件
     * @throws Exception
     */
    private void onUpdateTagOrDirUi() throws Exception {
        // Reads the title row stored under folderIndex, so it must run after updateUi has rendered
        // the 主题 field. With no tag and no folders the whole area is hidden and both id strings
        // are cleared, so the move screen opens with nothing preselected.
        View view = (View) widgetMap.get("" + folderIndex);
        final LinearLayout ll_folder = (LinearLayout) view.findViewById(R.id.ll_folder);
        if (tagInfo == null && dirInfoList.size() <= 0) {
            ll_folder.setVisibility(View.GONE);
            currentDirsIds = "";
            currentTagId = "";
        } else {
            ll_folder.setVisibility(View.VISIBLE);
            final RelativeLayout rl_tag = (RelativeLayout) view.findViewById(R.id.rl_tag);
            TextView tagName = (TextView) findViewById(R.id.tagName);
            View tag_color = view.findViewById(R.id.tag_color);
            LinearLayout ll_dir = (LinearLayout) view.findViewById(R.id.ll_dir);
            TextView dirName = (TextView) findViewById(R.id.dirName);
            if (tagInfo != null) { //标签的展示和标签的操作
                rl_tag.setVisibility(View.VISIBLE);
                currentTagId = tagInfo.getId() + "";
                tagName.setText(tagInfo.getName());
                // The tag swatch's background drawable is recoloured in place, which relies on
                // tag_color having a GradientDrawable background.
                GradientDrawable myGrad = (GradientDrawable) tag_color.getBackground();
                //标签颜色控制
                String color = tagInfo.getColor();
                // Three colour formats are handled. "rgb(10, 20, 30)" is lowercased, stripped to
                // "10, 20, 30", split and trimmed into Color.rgb(10, 20, 30), with red when there
                // are fewer than three parts. A 7-character string such as "#1a2b3c" is parsed
                // directly. Any other string is rebuilt by following each character after the
                // first with "0", so "#abc" becomes "#a0b0c0".
                if (color.toLowerCase().startsWith("rgb(")) {
                    String rgbString = color.toLowerCase().replace("rgb(", "").replace(")", "");
                    String[] rgbs = rgbString.split(",");
                    if (rgbs.length < 3) {
                        myGrad.setColor(Color.RED);
                    } else {
                        myGrad.setColor(Color.rgb(Integer.parseInt(rgbs[0].trim()), Integer.parseInt(rgbs[1].trim()), Integer.parseInt(rgbs[2].trim())));
                    }
                } else if (color.length() == 7) {
                    myGrad.setColor(Color.parseColor(color));
                } else {
                    StringBuffer colorBuffer = new StringBuffer();
                    colorBuffer.append("#");
                    for (int i = 1; i < tagInfo.getColor().length(); i++) {
                        colorBuffer.append(String.valueOf(color.charAt(i)));
                        colorBuffer.append("0");
                    }
                    myGrad.setColor(Color.parseColor(colorBuffer.toString()));
                }
                // Tapping the tag offers two choices: change it (the move screen with request code
                // 1004) or remove it (delete with type 标签).
                rl_tag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onCheckKey()) {
                            String[] items = {"更换标签", "取消标签"};
                            DialogHelper dialog = new DialogHelper(RenXinTemplateDetailActivity.this);
                            dialog.showDialogList(items, new DialogHelper.OnChoiceDialogListener() {
                                @Override
                                public void onClick(int i) {
                                    switch (i) {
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
                    }
                });
            } else {
                rl_tag.setVisibility(View.GONE);
                currentTagId = "";
            }
            // Folder names are joined with 、 for display and their ids with commas into
            // currentDirsIds, which the move screen receives so it can preselect them. Folders (3,
            // A) and (7, B) give "A、B" and "3,7".
            if (dirInfoList.size() > 0) { //归档的展示和解档
                ll_dir.setVisibility(View.VISIBLE);
                String name = "";
                currentDirsIds = "";
                for (RenXinFolderElement element : dirInfoList) {
                    if (!name.equals("")) {
                        name += "、";
                        currentDirsIds += ",";
                    }
                    name += element.getName();
                    currentDirsIds += element.getId();
                }
                dirName.setText(name);
                // "Add" opens the move screen for folders; "remove" lists the current folders so
                // some can be deselected.
                ll_dir.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onCheckKey()) {
                            String[] items = {"添加文件夹", "移除文件夹"};
                            DialogHelper dialog = new DialogHelper(RenXinTemplateDetailActivity.this);
                            dialog.showDialogList(items, new DialogHelper.OnChoiceDialogListener() {
                                @Override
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
                    }
                });
            } else {
                ll_dir.setVisibility(View.GONE);
                currentDirsIds = "";
            }
        }
    }

    /**
     * 标签和归档的跳转(传入当前消息的id以及已有的标签或文件夹)
     * @param type
     * @param requestCode
     */
    private void onTagOrDir(String type, int requestCode) {
        // Opens the move screen for this one message and passes its current tag id or folder ids
        // as value, so they appear selected. Request code 1003 (from the menu) makes
        // onActivityResult show a success toast; 1004 (from the tag or folder row) does not.
        Intent intent = new Intent(this, RenXinMoveActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("msgIds", msgId + "");
        if (type.equals("标签") && !TextUtils.isEmpty(currentTagId)) {
            intent.putExtra("value", currentTagId);
        }
        if (type.equals("文件夹") && !TextUtils.isEmpty(currentDirsIds)) {
            intent.putExtra("value", currentDirsIds);
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * 文件夹取消
     */
    private void onDirDeleteClick(){
        // Lists every current folder, all checked at first. On confirm, the checked folders are
        // joined into the ids to remove and the unchecked ones are copied to currentDirs, which
        // delete installs as the new folder list once the server agrees. With folders A(3) and
        // B(7) and B unchecked, ids is "3" and currentDirs holds B. Confirming with nothing
        // checked only shows a toast.
        String[] items = new String[dirInfoList.size()];
        final boolean[] itemChecks = new boolean[dirInfoList.size()];
        int i = 0;
        for (RenXinFolderElement e : dirInfoList) {
            items[i] = e.getName();
            itemChecks[i] = true; // 默认是集合的选择状态
            i++;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("移除文件夹").setMultiChoiceItems(items, itemChecks, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Both listeners capture the same itemChecks array, so the toggles made in the
                // dialog are what the confirm button reads.
                itemChecks[which] = isChecked;
            }
        });
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String ids = "";
                currentDirs.clear();
                try{
                for (int i = 0;i<itemChecks.length;i++){
                    if (itemChecks[i]) {
                        if (!ids.equals("")) {
                            ids += ",";
                        }
                        ids += dirInfoList.get(i).getId();
                    }else {
                        currentDirs.add(dirInfoList.get(i));
                    }
                }
                if (!TextUtils.isEmpty(ids)) {
                    delete("文件夹", ids);
                } else {
                    Toast.makeText(RenXinTemplateDetailActivity.this, "还没有选择要取消的文件夹", Toast.LENGTH_SHORT).show();
                }}catch (Exception e){
                    e.printStackTrace();
                }

            }
        });

        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * 广播接收者注册
     */
    private void initReceiver() {
        // Listens for message updates and for attachment download and upload progress, finish and
        // failure. The receiver is unregistered in onDestroy.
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
     * 底部发送栏的使用和监听
     */
    public void initKeyboard() {
        // Sets up the reply bar with emoticon, video, multimedia and voice pages and a fixed tool
        // button, then hides it. updateUi shows it again only when replies are allowed.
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
        kv_bar.setVideoVisibility(true);//视频
        kv_bar.setMultimediaVisibility(true);//多媒体
        kv_bar.addFixedView(toolBtnView, true);
        kv_bar.setFaceVisibility(true);//表情
        hideKeyBoard();
        showMultimedia(inflater);
        showAudioRecorder();
        //事件监听
        kv_bar.getEmoticonsToolBarView().addOnToolBarItemClickListener(new EmoticonsToolBarView.OnToolBarItemClickListener() {
            @Override
            public void onToolBarItemClick(int position) {
                // Toolbar positions 3, 4 and 5 open the multimedia, voice and emoticon pages.
                if (position == 3) {//显示多媒体
                    kv_bar.show(3);
                } else if (position == 4) {//显示语音
                    kv_bar.show(4);
                } else if (position == 5) {//表情
                    kv_bar.show(5);
                }
            }
        });
        // Emoticon page events are received but not acted on here.
        kv_bar.getEmoticonsPageView().addIViewListener(new IView() {
            @Override
            public void onItemClick(EmoticonBean bean) {
                if (bean.getEventType() == 2L)
                    ;
            }

            @Override
            public void onItemDisplay(EmoticonBean bean) {
            }

            @Override
            public void onPageChangeTo(int position) {
            }
        });
        //发送消息监听
        kv_bar.setOnKeyBoardBarViewListener(new XhsEmoticonsKeyBoardBar.KeyBoardBarViewListener() {
            @Override
            public void OnKeyBoardStateChange(int state, int height) {
            }

            @Override
            public void OnSendBtnClick(String msg) {
                String content = kv_bar.getEt_chat().getText().toString();
                if (!TextUtils.isEmpty(content)) {//回复消息
                    final Discuss discuss = new Discuss();
                    // The reply's id is set to msgId; sendReply also sends msgId as the request
                    // id.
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
        //at
        kv_bar.getEt_chat().addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                int length = text.length();
                // Returns for deletions and for insertions that do not end at the last character.
                // For one typed character, start must be length-1, so pasting text or typing in
                // the middle does not open the picker.
                if (count == 0 || (before == 0 && start != length - 1)) {
                    return;
                }
                // For "@" alone the picker check gets "@"; for longer text it gets the character
                // just before the @. So "hi @" passes " " and "abc@" passes "c".
                if (text.endsWith("@")) {
                    if (length == 1) {
                        selectAlarmUser(text);
                    } else {
                        String pre = text.substring(length - 2, length - 1);
                        selectAlarmUser(pre);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * at用户的处理
     * @param text
     */
    private void selectAlarmUser(String text) {
        // The picker opens only when the character before the @ is not a single ASCII letter or
        // digit, so text like a@b does not trigger it. The picker receives the sender and
        // receivers so it can offer this message's people, and its result comes back with request
        // code 1005.
        Pattern p = Pattern.compile("[a-zA-Z0-9]");
        Matcher m = p.matcher(text);
        if (!m.matches()) {
            Intent intent = new Intent(this, ChatAlarmUserActivity.class);
            intent.putExtra("taskmsg_sender", sendinfo);
            intent.putExtra("taskmsg_receivers", (Serializable) receivers);
            startActivityForResult(intent, 1005);
        }
    }

    /**
     * 判断是否显示更多菜单(当前用户是发送人或接收人)
     * @return
     */
    private boolean isShowMoreItems() {
        // True when the current user is the sender or is in receivers, compared by id. Any
        // exception counts as false.
        try {
            int currentUserId = app.getCurrentUser(false).getUser_id();
            if (sendinfo.getSender_id() == currentUserId) return true;
            for (ReceiverInfo receive : receivers) {
                if (receive.getReceiver_id() == currentUserId)
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 更多菜单的功能的具体实现和是否显示菜单选项的判断
     */
    public void onMenuTitle(){
        // Users who are neither sender nor receiver lose the reply bar and no menu is built for
        // them. For the others, the tag and folder items are always added and each other action
        // only when its permission check passes. Every item is a map of img, text and onClick,
        // which createMoreMenu turns into the button or a popup. This runs again after each action
        // refresh, so the menu follows the new status.
        if (!isShowMoreItems()){
            hideKeyBoard();
        }else {
            ArrayList<Map<String, Object>> moreMenuList = new ArrayList<>();
            if (sendinfo != null) {
                // Both the tag and the folder items open the move screen with request code 1003,
                // and currentMenu tells the result handler which toast to show.
                Map<String, Object> tagMap = new HashMap<String, Object>();//标签
                tagMap.put("img", R.drawable.icon_add);
                tagMap.put("text", "标        记");
                tagMap.put("onClick", new View.OnClickListener() {
                    public void onClick(View v) {
                        currentMenu = "标签";
                        onTagOrDir(currentMenu, 1003);
                    }
                });
                moreMenuList.add(tagMap);

                Map<String, Object> moveMap = new HashMap<String, Object>();//归档
                moveMap.put("img", R.drawable.icon_add);
                moveMap.put("text", "归        档");
                moveMap.put("onClick", new View.OnClickListener() {
                    public void onClick(View v) {
                        currentMenu = "文件夹";
                        onTagOrDir(currentMenu, 1003);
                    }
                });
                moreMenuList.add(moveMap);

                if (isCirculate()) {//传阅
                    Map<String, Object> circulateMap = new HashMap<String, Object>();
                    circulateMap.put("img", R.drawable.icon_add);
                    circulateMap.put("text", "传        阅");
                    circulateMap.put("onClick", new View.OnClickListener() {
                        public void onClick(View v) {
                            currentMenu = "传阅";
                            // Circulate and assign both open the user selector with request code
                            // 1001; currentMenu tells onActivityResult which action to send.
                            ApplicationHelper.openUserSelector(RenXinTemplateDetailActivity.this, "选择传阅人", null, null, false, false, true, true, 1001);
                        }
                    });
                    moreMenuList.add(circulateMap);
                }
                if (isAssign()) {//交办
                    Map<String, Object> circulateMap = new HashMap<String, Object>();
                    circulateMap.put("img", R.drawable.icon_add);
                    circulateMap.put("text", "交        办");
                    circulateMap.put("onClick", new View.OnClickListener() {
                        public void onClick(View v) {
                            currentMenu = "交办";
                            ApplicationHelper.openUserSelector(RenXinTemplateDetailActivity.this, "选择交办人", null, null, false, false, true, true, 1001);
                        }
                    });
                    moreMenuList.add(circulateMap);
                }
                if (isForward()) {//转发
                    Map<String, Object> forwardMap = new HashMap<String, Object>();
                    forwardMap.put("text", "转        发");
                    forwardMap.put("onClick", new View.OnClickListener() {
                        public void onClick(View v) {
                            // Forwarding hands the template, raw form data, fields, sendinfo,
                            // attachments and photos to the send screen. A result on 1002 only
                            // marks the caller for refresh.
                            Intent intent = new Intent(RenXinTemplateDetailActivity.this, RenXinTemplateSendActivity.class);
                            intent.putExtra("id", templateInfo.getId());
                            intent.putExtra("name", templateInfo.getName());
                            intent.putExtra("template", templateInfo);
                            if (data != null)
                                intent.putExtra("data_list", data);
                            intent.putExtra("fields", (Serializable) fieldLists);
                            intent.putExtra("sendinfo", sendinfo);
                            intent.putExtra("attach", (Serializable) attachs);
                            intent.putExtra("photo", (Serializable) photos);
                            startActivityForResult(intent, 1002);
                        }
                    });
                    moreMenuList.add(forwardMap);
                }
                // 办结 and 转发 carry no icon, so when either is the only menu item the button shows
                // its text instead.
                if (isConfirm()) {//办结
                    Map<String, Object> handMap = new HashMap<String, Object>();
                    handMap.put("text", "办        结");
                    handMap.put("onClick", new View.OnClickListener() {
                        public void onClick(View v) {
                            // The finish dialog preloads the current time as yyyy-MM-dd HH:mm and
                            // lets the user pick another time. Confirming sends that text as
                            // finish_time; an empty text only shows a toast.
                            final View v1 = LayoutInflater.from(RenXinTemplateDetailActivity.this).inflate(R.layout.confirm_dialog, null);
                            final TextView tv = (TextView) v1.findViewById(R.id.text_time);
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            String time = sdf.format(new Date());
                            tv.setText(time);
                            tv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(RenXinTemplateDetailActivity.this,tv.getText().toString());
                                    dateTimePicKDialog.dateTimePicKDialog(tv);
                                }
                            });
                            new AlertDialog.Builder(RenXinTemplateDetailActivity.this).setTitle("办结确认")
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setView(v1)
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Either button also closes the input panel.
                                            kv_bar.hideAutoView();
                                            if (!TextUtils.isEmpty(tv.getText().toString()))
                                                onMoreItemService("办结", tv.getText().toString());
                                            else
                                                Toast.makeText(RenXinTemplateDetailActivity.this, "办结失败,还没有设置完成时间!", Toast.LENGTH_SHORT).show();
                                        }
                                    })
                                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            kv_bar.hideAutoView();
                                        }
                                    })
                                    .show();
                        }
                    });
                    moreMenuList.add(handMap);
                }
                if (isFinished()) {//已办
                    Map<String, Object> finishMap = new HashMap<String, Object>();
                    finishMap.put("img", R.drawable.icon_add);
                    finishMap.put("text", "已        办");
                    finishMap.put("onClick", new View.OnClickListener() {
                        public void onClick(View v) {
                            onMoreItemService("已办", null);
                        }
                    });
                    moreMenuList.add(finishMap);
                }
                if (isPause()) {//搁置
                    Map<String, Object> pauseMap = new HashMap<String, Object>();
                    pauseMap.put("img", R.drawable.icon_add);
                    pauseMap.put("text", "搁        置");
                    pauseMap.put("onClick", new View.OnClickListener() {
                        public void onClick(View v) {
                            onMoreItemService("搁置", null);
                        }
                    });
                    moreMenuList.add(pauseMap);
                }
                if (isRestore()) {//启用
                    Map<String, Object> restoreMap = new HashMap<String, Object>();
                    restoreMap.put("img", R.drawable.icon_add);
                    restoreMap.put("text", "启        用");
                    restoreMap.put("onClick", new View.OnClickListener() {
                        public void onClick(View v) {
                            onMoreItemService("启用", null);
                        }
                    });
                    moreMenuList.add(restoreMap);
                }
                if (isCancel()) {//取消
                    Map<String, Object> cancelMap = new HashMap<String, Object>();
                    cancelMap.put("img", R.drawable.icon_add);
                    cancelMap.put("text", "取        消");
                    cancelMap.put("onClick", new View.OnClickListener() {
                        public void onClick(View v) {
                            onMoreItemService("取消", null);
                        }
                    });
                    moreMenuList.add(cancelMap);
                }
            }
            createMoreMenu(moreMenuList);
        }
    }

    @Override
    protected void onStop() {
        // Leaving the screen stops both this screen's clip and any clip the discussion adapter is
        // playing.
        super.onStop();
        stopAudio();
        if (adapter != null)
            adapter.stopAudio();
    }

    @Override
    protected void onDestroy() {
        // Releases the broadcast receiver registered by initReceiver; it is null when the screen
        // was opened for a deleted message.
        super.onDestroy();
        if (receiver != null)
            unregisterReceiver(receiver);
        if (adapter != null)
            stopAudio();
    }

    @Override
    public void changeAudioModel(String type, boolean isConnected) {
        // Records the headset and Bluetooth state for the next playAudioFile and passes it to the
        // adapter; screen and background events stop the adapter's audio. Every event also stops
        // this screen's clip, but only when the adapter exists.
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

    private void stopAudio() {
        MediaHelper.StopVoicePlay(this);
        playing = false;
    }

    @Override
    public void createMoreMenu(List<Map<String, Object>> dataList) {
        // The button starts invisible with the more icon, and an empty list leaves it hidden. A
        // single item goes on the button itself: its icon if it has one, otherwise its text with
        // spaces removed, so "办        结" shows "办结"; its onClick replaces the popup handler. Two
        // or more items go into a popup list built here, and the button then calls
        // onToolButtonClick, which drops the popup down.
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
        if (dataList.size() != 0) {
            if (dataList.size() == 1) {
                HashMap<String, Object> menu = (HashMap<String, Object>) dataList.get(0);
                Integer iconId = (Integer) menu.get("img");
                if (iconId == null) {
                    String name = menu.get("text").toString().replaceAll(" ", "");
                    btnMore.setText(name);
                    btnMore.setCompoundDrawables(null, null, null, null);
                } else {
                    btnMore.setText("");
                    Drawable icon = getResources().getDrawable(iconId);
                    /// 这一步必须要做,否则不会显示.
                    icon.setBounds(0, 0, icon.getMinimumWidth(),
                            icon.getMinimumHeight());
                    btnMore.setCompoundDrawables(null, null, icon, null);
                }
                View.OnClickListener onClickListener = (View.OnClickListener) menu.get("onClick");
                btnMore.setOnClickListener(onClickListener);
                btnMore.setVisibility(View.VISIBLE);
            } else {
                View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
                ListView listView = (ListView) contentView.findViewById(R.id.list_moremenu);
                SimpleAdapter adp = new SimpleAdapter(this, dataList,R.layout.listview_moremenu, new String[] { "img", "text" },
                        new int[] { R.id.img_mormenu, R.id.txt_mormenu });
                listView.setAdapter(adp);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // Runs the chosen item's handler, then closes the popup unless the
                        // activity is finishing.
                        View.OnClickListener onClickListener = (View.OnClickListener) dataList.get(position).get("onClick");
                        onClickListener.onClick(view);
                        if (RenXinTemplateDetailActivity.this != null
                                && !RenXinTemplateDetailActivity.this.isFinishing())
                            popMoreMenu.dismiss();
                    }

                });
                popMoreMenu = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                popMoreMenu.setFocusable(true);// 获取焦点
                popMoreMenu.setOutsideTouchable(true);
                // A background drawable is set together with focusable and outside-touchable, so
                // touching outside the popup dismisses it.
                popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
                btnMore.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 返回按钮的监听
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and routed through goBack so the refresh flag reaches the caller; other
        // keys get the default handling.
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
    @Override
    public void onBackKey() {
        goBack();
    }

    private void goBack(){
        // Unregisters the adapter's receiver, returns RESULT_OK with "refresh" set to true if
        // anything changed here, and finishes.
        if (adapter != null)
            adapter.unregisterReceiver();

        Intent intent = new Intent();
        intent.putExtra("refresh", isRefresh);
        setResult(RESULT_OK, intent);
        finish();
    }
    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            goBack();
        } else if (v.getId() == R.id.btn_more) {
            // While the input panel is open, the tap only closes it and the popup stays closed.
            if (onCheckKey())
                popMoreMenu.showAsDropDown(v, 0, 0);
        }
    }

    /**
     * 主题和内容的长按复制的处理
     * @param tv
     * @param content
     */
    private void setTextMsgLongClick(TextView tv,final String content){
        // A long press offers a copy dialog for the given content. A short tap only runs
        // onCheckKey, which closes an open input panel.
        tv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick (View view){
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
                onCheckKey();
            }
        });
    }

    /**
     * 点击预览图片
     * @param position
     * @param urls
     */
    protected void imageBrower(int position, List<String> urls) {
        // Passes the photo codes and the tapped position to the viewer, flagged "web", with a fade
        // transition.
        Intent intent = new Intent(this, RenXinImageViewActivity.class);
        intent.putExtra("image_urls", (Serializable) urls);
        intent.putExtra("image_index", position);
        intent.putExtra("image_flag", "web");
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * 播放语言文件
     * @param audioPath
     */
    private void playAudioFile(final String audioPath) {
        // Toggles playback on the main thread: a playing clip is stopped and its icon reset;
        // otherwise the animated icon starts and the file plays. The output mode is 2 with
        // Bluetooth, 1 with a wired headset or when the chatVoiceCall setting is true, and 0
        // otherwise. The icon comes from widgetMap under videoIndex, so the voice tap must set
        // videoIndex first.
        final ImageView iv_voice = (ImageView) widgetMap.get("" + videoIndex);
        handler.post(new Runnable() {
            public void run() {
                try {
                    if (playing) {
                        MediaHelper.StopVoicePlay(RenXinTemplateDetailActivity.this);
                        iv_voice.setImageResource(R.drawable.voice_play_left_3);
                        playing = false;
                    } else {
                        int mode = 0;
                        if (isBloothEar) {
                            mode = 2;
                        } else if (isInsertEar || Boolean.parseBoolean(app.getCurrentUser(false).settings.get("chatVoiceCall").getValue())) {
                            mode = 1;
                        }
                        iv_voice.setImageResource(R.drawable.voice_from_icon_anim);
                        final AnimationDrawable anim = (AnimationDrawable) iv_voice.getDrawable();
                        // The animation start is posted to the view, so it runs after the new
                        // drawable has been set.
                        iv_voice.post(new Runnable() {
                            public void run() {
                                anim.start();
                            }
                        });
                        MediaHelper.PlayVoiceFile(audioPath, mode, RenXinTemplateDetailActivity.this, voicePlayListener);
                        playing = true;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * 展示图片视频拍摄多媒体的底部消息栏的填写
     * @param inflater
     */
    public void showMultimedia(LayoutInflater inflater) {
        // Adds the apps grid to the bar and lists every configured function except the last four.
        // Grid positions map to actions: 0 opens the photo selector, 1 the camera, 2 the file
        // selector and 3 a location fix. The results come back through onActivityResult or
        // ChatLocationListener.
        View view = inflater.inflate(R.layout.view_apps, null);
        kv_bar.add(view);
        GridView gv_apps = (GridView) view.findViewById(R.id.gv_apps);
        ArrayList<AppBean> mAppBeanList = new ArrayList<>();
        String[] funcArray = getResources().getStringArray(R.array.apps_func);
        String[] funcIconArray = getResources().getStringArray(R.array.apps_func_icon);
        for (int i = 0; i < funcArray.length-4; i++) {//末尾四项不显示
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
                    case 0: //图片
                        MediaHelper.SelectorPhoto(RenXinTemplateDetailActivity.this, 1, true);
                        break;
                    case 1://拍摄
                        MediaHelper.CatchPicture(RenXinTemplateDetailActivity.this, true);
                        break;
                    case 2://文件
                        MediaHelper.SelectorFiles(RenXinTemplateDetailActivity.this, 9, false, false);
                        break;
                    case 3://地理位置
                        // The listener stops the client after its first result and dismisses the
                        // wait dialog passed in here.
                        LocationClient mLocationClient = LocationHelper.GetLocationClient(RenXinTemplateDetailActivity.this, 0, true);
                        ChatLocationListener cll = new ChatLocationListener(mLocationClient, UIHelper.showLoadingDialog(RenXinTemplateDetailActivity.this, "正在获取位置，请稍候...."));
                        mLocationClient.registerLocationListener(cll);
                        mLocationClient.start();
                        break;
                }
            }
        });
        AppsAdapter adapter = new AppsAdapter(this, mAppBeanList);
        gv_apps.setAdapter(adapter);
    }

    /**
     * 录音部分
     */
    public void showAudioRecorder() {
        //录音
        Local_user currentUser = app.getCurrentUser(false);
        //下为在用户下添加一个录音文件的存存储
        kv_bar.setAudioRecorder(new AudioRecorder(currentUser.getCacheDir() + "taskmsg/voice/",this));
        // A finished recording becomes a voice reply only when the path is set, the duration is
        // positive and the file exists and is not empty. It is listed at once, tracked in
        // uploadings under a new code and uploaded; the server reply is posted when the
        // upload-finish broadcast for that code arrives.
        kv_bar.setRecordListener(new RecordButton.RecordListener() {
            @Override
            public void recordEnd(final String filePath, final int second) {
                handler.post(new Runnable() {
                    public void run() {
                        if (!TextUtils.isEmpty(filePath) && second > 0) {
                            File file = new File(filePath);
                            if (file.exists() && file.length() > 0) {
                                final String voiceCode = Utility.GetGUID();
                                final Discuss discuss = new Discuss();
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
                                // Progress starts at 1.0; upload broadcasts overwrite it and the
                                // finish broadcast sets it to 100.
                                discuss.setProgress(1.0);
                                discusses.add(discuss);
                                uploadings.put(voiceCode, discuss);
                                refreshUploadData();
                                //发送语音文件
                                IMHelper.uploadAttach(app, "taskmsg.voice", filePath, voiceCode, 0, true);
                            } else {
                                Toast.makeText(RenXinTemplateDetailActivity.this, "录音失败,请重新录制", Toast.LENGTH_SHORT).show();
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
     * 选择结果
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled. The codes are 1001 for the user selection of a
        // circulate or assign, 1002 for forward, 1003 and 1004 for a tag or folder change and 1005
        // for the @ selection, followed by the photo, camera and file pickers.
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK){
            if (requestCode == 1001) {//接收人的回调
                // The selection is a JSON array of {id, name}. Ids are comma-joined and names
                // 、-joined, for example "5,9" and "A、B", and both go to the action named in
                // currentMenu.
                String userData = data.getStringExtra("args");
                if (!TextUtils.isEmpty(userData)) {
                    String userIds = "";
                    String userNames = "";
                    ArrayList<HashMap<String, Object>> users = (ArrayList<HashMap<String, Object>>) Utility.CreateGson().fromJson(
                            userData, new TypeToken<ArrayList<HashMap<String, Object>>>() {
                            }.getType());
                    for (HashMap<String, Object> user : users) {
                        if (!userIds.equals("")) {
                            userIds += ",";
                            userNames += "、";
                        }
                        userIds += user.get("id");
                        userNames += user.get("name");
                    }
                    if (!TextUtils.isEmpty(userIds)) {
                        onMoreItemService(currentMenu, userIds, userNames);
                    }
                }
            } else if(requestCode == 1002){
                // The forward result only marks the caller for refresh.
                isRefresh = true;//进行刷新
            } else if(requestCode == 1003 || requestCode == 1004){
                if (requestCode == 1003) {
                    if(currentMenu.equals("文件夹")){
                        Toast.makeText(this, "消息归档成功", Toast.LENGTH_SHORT).show();
                    }else if (currentMenu.equals("标签")){
                        Toast.makeText(this, "消息标记成功", Toast.LENGTH_SHORT).show();
                    }
                }
                // Both codes mark the caller for refresh. A tag result builds a new tag from the
                // returned name, id and colour; a folder result keeps only the checked entries of
                // the returned list. The tag and folder area is then rebuilt.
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
                            //添加到归档信息list中
                            dirInfoList.add(e);
                        }
                    }
                }
                try {
                    onUpdateTagOrDirUi();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if(requestCode == 1005){//at后的处理
                try {
                    // Each chosen user adds "<name> @" to the text and its id to alarmMaps, and
                    // the final character is trimmed. Users A and B therefore append "A @B " after
                    // the @ already typed, giving "@A @B ".
                    ArrayList<Element> lists = (ArrayList<Element>) data.getSerializableExtra("list");
                    String selects = "";
                    String ids = "";
                    for (Element ele : lists) {
                        if (!selects.equals("")) {
                            ids += ",";
                        }
                        ids += ele.getId();
                        selects += ele.getContentText();
                        selects += " @";
                        alarmMaps.put(ele.getId()+"", ele.getId()+"");
                    }
                    if (!TextUtils.isEmpty(selects)) {
                        selects = selects.substring(0, selects.length() - 1);
                    }
                    EditText edt = kv_bar.getEt_chat();
                    String text = edt.getText().toString();
                    edt.append(selects);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if(requestCode == MediaHelper.ActivityRequestCode.PhotoSelector.value()){
                // Each selected photo becomes its own reply with a new code; it is listed at once
                // and uploaded, and the reply is posted when its upload finishes.
                if (data == null || data.getExtras() == null) return;
                String type = data.getExtras().getString("type");
                List<PhotoModel> photos = (List<PhotoModel>) data.getExtras().getSerializable("photos");
                if (photos == null || photos.isEmpty()) return;
                for (PhotoModel photo : photos) { // 多张图片
                    String imgCode = Utility.GetGUID();
                    File file = new File(photo.getOriginalPath());
                    final Discuss discuss = new Discuss();
                    discuss.setId(msgId);
                    discuss.setCreatetime(new Date());
                    discuss.setCreater_id(app.getCurrentUser(false).getUser_id());
                    discuss.setCreater_name(app.getCurrentUser(false).getName());
                    discuss.setType("photo");
                    discuss.setFile_code(imgCode);
                    discuss.setFile_name(file.getName());
                    discuss.setFile_size(file.length());
                    discuss.setFile_path(photo.getOriginalPath());
                    discuss.setProgress(1.0);
                    discusses.add(discuss);
                    uploadings.put(imgCode, discuss);
                    refreshUploadData();
                    // 发送图片文件
                    IMHelper.uploadAttach(app, "taskmsg.photo", photo.getOriginalPath(),imgCode, 0, true);
                }
            }else if(requestCode == MediaHelper.ActivityRequestCode.ImageCaptureCompress.value()){
                // The captured picture is compressed as a jpg through BitmapHelper before upload.
                // An empty path means no file came out, and no reply is made.
                String path = BitmapHelper.compressBitmap(this,app.getCurrentUser(false).getUser_id().toString(),
                        CommonUtils.query(this.app.getApplicationContext(), MediaHelper.PicturePath),
                        "jpg",
                        1024,
                        1024,
                        false
                );
                if(!TextUtils.isEmpty(path)){
                    String imgCode = Utility.GetGUID();
                    File file = new File(path);
                    final Discuss discuss = new Discuss();
                    discuss.setId(msgId);
                    discuss.setCreatetime(new Date());
                    discuss.setCreater_id(app.getCurrentUser(false).getUser_id());
                    discuss.setCreater_name(app.getCurrentUser(false).getName());
                    discuss.setType("photo");
                    discuss.setFile_code(imgCode);
                    discuss.setFile_name(file.getName());
                    discuss.setFile_size(file.length());
                    discuss.setFile_path(path);
                    discuss.setProgress(1.0);
                    discusses.add(discuss);
                    uploadings.put(imgCode, discuss);
                    refreshUploadData();
                    // 发送图片文件
                    IMHelper.uploadAttach(app, "taskmsg.photo", path, imgCode, 0, true);
                }
            }else if(requestCode == MediaHelper.ActivityRequestCode.FilesSelector.value()){
                if (data == null) return;
                List<String> paths = (List<String>) data.getSerializableExtra("data");
                for(String path : paths){
                    File file = new File(path);
                    // Missing or empty files are skipped with a toast; every other file becomes
                    // its own uploaded reply.
                    if (!file.exists() || file.length() == 0) {
                        Toast.makeText(this, "文件[" + file.getName() + "] 内容为空,无法上传!", Toast.LENGTH_SHORT).show();
                        continue;
                    }
                    String fileCode = Utility.GetGUID();
                    final Discuss discuss = new Discuss();
                    discuss.setId(msgId);
                    discuss.setCreatetime(new Date());
                    discuss.setCreater_id(app.getCurrentUser(false).getUser_id());
                    discuss.setCreater_name(app.getCurrentUser(false).getName());
                    discuss.setType("file");
                    discuss.setFile_code(fileCode);
                    discuss.setFile_name(file.getName());
                    discuss.setFile_size(file.length());
                    discuss.setFile_path(path);
                    discuss.setProgress(1.0);
                    discusses.add(discuss);
                    uploadings.put(fileCode, discuss);
                    refreshUploadData();
                    IMHelper.uploadAttach(app, "taskmsg.file", path, fileCode, 0, true);
                }
            }
        }
    }

    /**
     * 消息更新的适配器，更新ui
     */
    private void refreshUploadData(){
        // Posted, so it runs on the main thread even when called from a worker. It shows the
        // section, updates the count, scrolls to the bottom, and clears and collapses the input.
        handler.post(new Runnable() {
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
     * 回复请求
     * @param discuss
     */
    private void sendReply(final Discuss discuss) {
        // Posts one reply to taskmsg/discuss on a worker thread, with fields chosen by type. Text
        // sends its content plus any @ ids; location sends its coordinates as strings and its
        // address; file, voice and photo send the uploaded file's code, name and size, and voice
        // adds its seconds. Success sets the refresh flag and records the reply locally through
        // onMessage. A non-zero code does nothing more, and an exception shows a toast.
        Thread thdLoad = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //向服务器发送请求上传
                    String type = discuss.getType();
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    reqMap.put("id", msgId);
                    reqMap.put("type", type);
                    if(type.equals("text")){
                        reqMap.put("content", discuss.getContent());
                        // The mentioned ids go out as an integer array and the map is cleared, so
                        // they apply to this one text reply only.
                        if(alarmMaps.size() > 0){
                            List<Integer> lists = new ArrayList<>();
                            for(String key : alarmMaps.keySet()){
                                lists.add(Integer.parseInt(key));
                            }
                            reqMap.put("atUserIds",lists.toArray());
                            alarmMaps.clear();
                        }
                    }else if(type.equals("location")){
                        reqMap.put("location_longitude", discuss.getLocation_longitude().toString());
                        reqMap.put("location_latitude", discuss.getLocation_latitude().toString());
                        reqMap.put("location_address", discuss.getLocation_address());
                    }else if(type.equals("file") || type.equals("voice") || type.equals("photo")){
                        reqMap.put("file_code", discuss.getFile_code());
                        reqMap.put("file_name", discuss.getFile_name());
                        reqMap.put("file_size", discuss.getFile_size());
                        if(type.equals("voice")){
                            reqMap.put("voice_seconds", discuss.getVoice_seconds());
                        }
                    }
                    //发送请求
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "taskmsg/discuss", reqMap, app);
                    if (resMap.get("code").toString().equals("0")) {
                        isRefresh = true;//刷新list界面
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    onMessage(discuss, type ,false);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (final Exception e) {
                    Utility.DebugError(e);
                    handler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(RenXinTemplateDetailActivity.this, "发送失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        thdLoad.start();
    }

    /**
     * 在更多菜单中对一些服务事件的处理（具体请求）
     * @param type
     * @param value
     */
    private void onMoreItemService(String type,String value) {
        // Overload for the actions that carry no display names.
        onMoreItemService(type,value, null);
    }

    /**
     * Maps an action name to its service and to the note added to the discussion: 传阅 and 交办 to
     * addReceiver, 办结 and 已办 to confirm, 搁置 to pause, 启用 to restore, 取消 to cancel, 删除 to delete.
     * Any other name leaves the service null. 删除 sends the message id as "id", the others as
     * "msgId".
     */
    private void onMoreItemService(final String type,final String value, final String ps) {
        final ProgressDialog dialog = UIHelper.showLoadingDialog(this, "数据保存中,请稍后......");
        Thread thdSubmit = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String serviceName;
                    String temp = "";
                    // ps holds the picked names, so circulating to A and B writes
                    // "[<user>]传阅给：A、B".
                    if (type.equals("传阅") || type.equals("交办")) {
                        temp = "[" + currentUser.getName() + "]" + type + "给：" + ps;
                        serviceName = "taskmsg/addReceiver";
                    } else if (type.equals("办结") || type.equals("已办")) {
                        temp = "确认已办结";
                        serviceName = "taskmsg/confirm";
                    } else if (type.equals("搁置")) {
                        temp = "已搁置该任讯";
                        serviceName = "taskmsg/pause";
                    } else if (type.equals("启用")) {
                        temp = "已重新启用该任讯";
                        serviceName = "taskmsg/restore";
                    } else if (type.equals("取消")) {
                        temp = "取消该任讯";
                        serviceName = "taskmsg/cancel";
                    } else if (type.equals("删除")) {
                        serviceName = "taskmsg/delete";
                    }else {
                        serviceName = null;
                    }
                    final String finalMessage = temp;
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    if(type.equals("删除")) {
                        reqMap.put("id", msgId);
                    }else {
                        reqMap.put("msgId", msgId);
                    }
                    // value is the finish time for 办结, or the comma-joined user ids for 传阅 and 交办.
                    // receiverType 1 adds circulated users as copies and 0 adds assignees as main
                    // receivers, matching the receiver types that updateUi displays.
                    if(!TextUtils.isEmpty(value)) {
                        if (type.equals("办结")) {
                            reqMap.put("finish_time", value);
                        } else if (type.equals("传阅") || type.equals("交办")) {
                            reqMap.put("receiversId", value);
                            if (type.equals("传阅")) {
                                reqMap.put("receiverType", 1);
                            } else {
                                reqMap.put("receiverType", 0);
                            }
                        }
                    }
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("sys", serviceName, reqMap, app);
                    if (resMap.get("code").toString().equals("0")) {
                        handler.post(new Runnable() {
                            public void run() {
                                UIHelper.dismissLoadingDialog(dialog, RenXinTemplateDetailActivity.this);
                                isRefresh = true;
                                // Delete closes the screen. Every other action re-fetches the
                                // message and adds its note as a local text entry, which onMessage
                                // also writes to the local chat preview without the 回复： prefix.
                                if (type.equals("删除")) {
                                    goBack();
                                    Toast.makeText(RenXinTemplateDetailActivity.this, "删除成功!", Toast.LENGTH_SHORT).show();
                                } else {
                                    onRefreshUi(type);
                                    // The note is added in a further post, after the current
                                    // runnable and the refresh request it started.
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
                                                onMessage(discuss, "text", true);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            public void run() {
                                UIHelper.dismissLoadingDialog(dialog, RenXinTemplateDetailActivity.this);
                                if (resMap.containsKey("message"))
                                    ApplicationHelper.Alert(RenXinTemplateDetailActivity.this, resMap.get("message").toString());
                            }
                        });
                    }
                } catch (final Exception e) {
                    Utility.DebugError(e);
                    handler.post(new Runnable() {
                        public void run() {
                            UIHelper.dismissLoadingDialog(dialog, RenXinTemplateDetailActivity.this);
                            Toast.makeText(RenXinTemplateDetailActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        thdSubmit.start();
    }

    /**
     * 更多功能的ui刷新
     * @param type
     */
    public void onRefreshUi(final String type){
        // Re-fetches the message and replaces sendinfo, curReceiveInfo and receivers, then updates
        // only the stored views instead of rebuilding the form: the status label, the to and cc
        // texts after circulate or assign, and an actual finish time row after 办结 or 已办. The menu
        // is rebuilt at the end so permissions follow the new status. Failures are only logged.
        Thread thdLoad = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //获取当前界面的信息
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    reqMap.put("id", msgId);
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "taskmsg/get", reqMap, app);
                    if (resMap.get("code").toString().equals("0")) {
                        Gson gson = Utility.CreateGson();
                        HashMap<String, Object> msg = (HashMap<String, Object>)resMap.get("sendInfo");
                        sendinfo = gson.fromJson(gson.toJson(msg), SendInfo.class);
                        //当前用户身份信息
                        if(resMap.containsKey("curReceiver") && resMap.get("curReceiver") != null){
                            HashMap<String, Object> crMap = (HashMap<String, Object>)resMap.get("curReceiver");
                            curReceiveInfo = gson.fromJson(gson.toJson(crMap), ReceiverInfo.class);
                        }
                        //接收人信息
                        Object[] receiverList = (Object[]) resMap.get("receiversInfo");
                        receivers = gson.fromJson(gson.toJson(receiverList), new TypeToken<ArrayList<ReceiverInfo>>(){}.getType());
                        //更新ui
                        handler.post(new Runnable() {
                            public void run() {
                                try {
                                    if (sendinfo.getConfirm_finish() != null && sendinfo.getConfirm_finish() == 1) {
                                        TextView sender_status = (TextView) widgetMap.get("status" + statusIndex);
                                        int status = sendinfo.getStatus();
                                        if (status == 0) {
                                            statusType = "未完成";
                                            sender_status.setText(statusType);
                                            sender_status.setTextColor(Color.parseColor("#D32F2F"));
                                        } else if (status == 1) {
                                            statusType = "已完成";
                                            sender_status.setText(statusType);
                                            sender_status.setTextColor(Color.parseColor("#949494"));
                                            hideKeyBoard();
                                        } else if (status == 2) {
                                            statusType = "已搁置";
                                            sender_status.setText(statusType);
                                            sender_status.setTextColor(Color.parseColor("#949494"));
                                        } else if (status == 3) {
                                            statusType = "已取消";
                                            sender_status.setText(statusType);
                                            sender_status.setTextColor(Color.parseColor("#949494"));
                                            hideKeyBoard();
                                        }
                                    }
                                    // Blind-copy receivers are not gathered here, so only receiver
                                    // types 0 and 1 are redrawn; a hidden cc row is revealed once
                                    // it has names.
                                    if (type.equals("传阅") || type.equals("交办")) {
                                        String to = "", cc = "";
                                        for (ReceiverInfo info : receivers) {
                                            if (info.getReceiver_type() == 0) {
                                                if (!TextUtils.isEmpty(to)) {
                                                    to += "、";
                                                }
                                                to += info.getReceiver_name();
                                            } else if (info.getReceiver_type() == 1) {
                                                if (!TextUtils.isEmpty(cc)) {
                                                    cc += "、";
                                                }
                                                cc += info.getReceiver_name();
                                            }
                                        }
                                        TextView toText = (TextView) widgetMap.get("to" + toIndex);
                                        toText.setText(to);
                                        if (!TextUtils.isEmpty(cc)) {
                                            LinearLayout ll = (LinearLayout) widgetMap.get("cc_ll" + ccIndex);
                                            TextView ccText = (TextView) widgetMap.get("cc_text" + ccIndex);
                                            TextView ccLabelText = (TextView) widgetMap.get("cc_text1" + ccIndex);
                                            ImageView arrow = (ImageView) widgetMap.get("cc_arrow" + ccIndex);
                                            ll.setVisibility(View.VISIBLE);
                                            arrow.setVisibility(View.VISIBLE);
                                            ccText.setText(cc);
                                            ccLabelText.setText("抄送");
                                        }
                                    } else if (type.equals("办结") || type.equals("已办")) {
                                        if (sendinfo.getRequire_finish_time() != null && sendinfo.getActual_finish_time() != null) {
                                            LinearLayout ll = (LinearLayout) widgetMap.get("" + timeIndex);
                                            View time_view = getLayoutInflater().inflate(R.layout.renxin_detial_common, null);
                                            ll.addView(time_view);
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                            LinearLayout ll_widget = (LinearLayout) time_view.findViewById(R.id.ll_widget1);
                                            TextView tv_label = (TextView) time_view.findViewById(R.id.tv_label);
                                            TextView tv_content = (TextView) time_view.findViewById(R.id.tv_content);
                                            ll_widget.setVisibility(View.VISIBLE);
                                            tv_label.setText("实际完成时间");
                                            tv_content.setText(sdf.format(sendinfo.getActual_finish_time()));
                                        }
                                    }
                                    onMenuTitle();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else if (resMap.containsKey("message")) {
                       Utility.DebugMsg(resMap.get("message").toString());
                    }
                } catch (final Exception e) {
                    Utility.DebugError(e);
                }
            }
        });
        thdLoad.start();
    }

    /**
     * 标记和归档的删除操作
     * @param type
     * @param dirIds
     */
    public void delete(final String type,final String dirIds){
        // Removes the tag, or the given folders, from this message on the server. On success the
        // local state follows: the tag is cleared, or the folder list is replaced by currentDirs,
        // the folders left unchecked. The finally block always dismisses the dialog and shows an
        // error only when one was recorded: a non-zero code without a message, or an exception.
        final ProgressDialog pd = UIHelper.showLoadingDialog(this, "数据保存中,请稍后......");
        Thread thdSubmit = new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                String serviceName = null;
                HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                reqMap.put("msg_id", msgId);
                if (type.equals("标签")) {
                    serviceName = "taskmsg/tag/deleteMsg";
                } else if (type.equals("文件夹")) {
                    serviceName = "taskmsg/dir/deleteMsg";
                    reqMap.put("dir_id", dirIds);
                }
                //发送请求
                try {
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("sys", serviceName, reqMap, app);
                    if (resMap.get("code").toString().equals("0")) {
                        handler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(RenXinTemplateDetailActivity.this, type + "取消成功", Toast.LENGTH_SHORT).show();
                                isRefresh = true;
                                if (type.equals("标签")) {
                                    tagInfo = null;
                                } else if (type.equals("文件夹")) {
                                    dirInfoList.clear();
                                    dirInfoList.addAll(currentDirs);
                                }
                                try {
                                    onUpdateTagOrDirUi();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else if (resMap.containsKey("message")) {
                        final String message = resMap.get("message").toString();
                        handler.post(new Runnable() {
                            public void run() {
                                ApplicationHelper.Alert(RenXinTemplateDetailActivity.this, message);
                            }
                        });
                    } else {
                        error = type + "取消失败";
                    }
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                    error = type + "取消失败：" + ex.getMessage();
                } finally {
                    final String finalError = error;
                    handler.post(new Runnable() {
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, RenXinTemplateDetailActivity.this);
                            if (!TextUtils.isEmpty(finalError))
                                Toast.makeText(RenXinTemplateDetailActivity.this, finalError, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        thdSubmit.start();
    }

    /**
     * 消息收到后的本地记录
     * @param ds
     * @param type
     * @param isMore
     * @throws Exception
     */
    private void onMessage(final Discuss ds, final String type ,boolean isMore) throws Exception {
        // Updates the local chat list entry for this message so its preview and time match the
        // newest activity, broadcasts a refresh to the chat list, and inserts a file record.
        // Previews are "[name]回复：" plus the text, or a word for location, voice, file or photo;
        // with isMore the 回复： is dropped. Photos are recorded with type image.
        DaoSession session = DBHelper.getSession(this, true);
        Msg_group msgGroup = loadMsgGroup("app_msg", "taskmsg", msgId, currentUser.getUser_id(), this);
        if (msgGroup != null ) {
            msgGroup.setMsg_time(ds.getCreatetime());
            String senderName = "[" + currentUser.getName() + "]";
            String reply = senderName;
            if (!isMore)
                reply = senderName + "回复：";
            if (type.equals("text")) {
                // Text containing both [ and ] is taken as an already formatted note, such as
                // "[<user>]传阅给：A", and stored as it is. With isMore, "确认已办结" has no brackets and
                // becomes "[<user>]确认已办结"; a plain reply "hi" becomes "[<user>]回复：hi".
                if(ds.getContent().contains("[") && ds.getContent().contains("]")) {
                    msgGroup.setContent(ds.getContent());
                } else {
                    msgGroup.setContent(reply + ds.getContent());
                }
            } else if (type.equals("location")) {
                msgGroup.setContent(reply + "位置");
            } else if (type.equals("voice")) {
                msgGroup.setContent(reply + "语音");
            } else if (type.equals("file")) {
                msgGroup.setContent(reply + "文件");
            } else if (type.equals("photo")) {
                msgGroup.setContent(reply + "图片");
            }
            Msg_groupDao msgGroupDao = session.getMsg_groupDao();
            msgGroupDao.update(msgGroup);
            BroadcastHelper.getInstance().sendNativeBroadcast(this, "com.taskmsg.chatMsgView","");
        }
        if(type.equals("photo")){
            setFileRecord("image",ds);
        }else{
            setFileRecord(type,ds);
        }
    }

    /**
     * Looks up the given user's local msg group; for type app_msg the type, app code and record id
     * must match as well. Returns the first match, or null when there is none or the query throws.
     */
    public static Msg_group loadMsgGroup(
            String type,
            String appCode,
            Integer recordId,
            Integer userId,
            Context context) {
        Msg_group msgGroup = null;
        try {
            Msg_groupDao dao = DBHelper.getSession(context.getApplicationContext(), false).getMsg_groupDao();
            QueryBuilder<Msg_group> qb = dao.queryBuilder();
            WhereCondition where = Msg_groupDao.Properties.User_id.eq(userId);
            if (type.equals("app_msg")) {
                where = qb.and(where,
                        Msg_groupDao.Properties.Type.eq(type),
                        Msg_groupDao.Properties.App_code.eq(appCode),
                        Msg_groupDao.Properties.Record_id.eq(recordId)
                );
            }
            msgGroup = qb.where(where).limit(1).unique();
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
        return msgGroup;
    }

    /**
     * 展示输入键盘
     */
    public void showKeyBoard(){
        // Shows the bar immediately, unlike hideKeyBoard, which posts. A hide issued during the
        // same pass, as in updateUi, therefore runs later and wins.
        kv_bar.getKeyboardLayout().setVisibility(View.VISIBLE);

    }

    /**
     * 隐藏键盘
     */
    public void hideKeyBoard(){
        // Posted, so it can be called from any thread and runs after the current UI pass.
        handler.post(new Runnable() {
            public void run() {
                kv_bar.hideAutoView();
                kv_bar.getKeyboardLayout().setVisibility(View.GONE);
            }
        });
    }

    /**
     * 是否显示秘送的判断
     * @return
     */
    public boolean isBccVisible(){
        // True for the sender, or for a user whose display name appears in the bcc list. Matching
        // is by name, not id, so it relies on bcc having been built by updateUi.
        int currentUserId = app.getCurrentUser(false).getUser_id();
        String currentName =  app.getCurrentUser(false).getName();
        if (currentUserId == sendinfo.getSender_id() || isBccName(currentName)){
            return true;
        }
        return false;
    }

    private boolean isBccName(String name) {
        // bcc "A、B" splits into A and B, and a name matches only when it equals one part exactly.
        for (String n : bcc.split("、")) {
            if (n.equals(name)) {
                return true;
            }
        }
        return false;
    }
    /*
    * 权限操作
    * 已办:必须是主接收人,且未完成
    * */
    public boolean isFinished(){
        // 已办 needs an unfinished message (status 0) and a current user who is a main receiver with
        // an own status below 4 and is not the sender.
        if (sendinfo != null  && sendinfo.getStatus() == 0 && curReceiveInfo != null && isCurMainer() && curReceiveInfo.getStatus() < 4 && !isCurSender()){
            return true;
        }
        return false;
    }
    /*
    * 办结:必须是发送人,且未完成或搁置状态
     */
    public boolean isConfirm(){
        // 办结 is offered to the sender while the message is 未完成 (0) or 已搁置 (2).
        if (sendinfo != null  && isCurSender() && (sendinfo.getStatus() == 0 ||sendinfo.getStatus() == 2 )){
            return true;
        }
        return false;
    }
    /*
    * 传阅
    * */
    public boolean isCirculate(){
        // By operator precedence this reads: sender, or (main receiver and allow_circulate 1). The
        // sender needs no flag.
        if (sendinfo != null  && (isCurSender() || curReceiveInfo != null && isCurMainer() && sendinfo.getAllow_circulate() == 1 )){
            return true;
        }
        return false;
    }
    /*
    * 转发
     */
    public boolean isForward(){
        // Sender, or any user when allow_forward is 1; a null flag counts as not allowed.
        if (sendinfo != null  && (isCurSender() || sendinfo.getAllow_forward() != null && sendinfo.getAllow_forward() == 1 )){
            return true;
        }
        return false;
    }
    /*
    * 交办
     */
    public boolean isAssign(){
        //添加条件如果该消息发送者未关闭交办
        if (sendinfo != null && sendinfo.getStatus() == 0  && (isCurSender() || curReceiveInfo != null && isCurMainer() && sendinfo.getAllow_assign() == 1 && curReceiveInfo.getStatus() < 4)){
            // Reached when the message is in status 0 and the user is either the sender, or a main
            // receiver with an own status below 4 while allow_assign is 1.
            return true;
        }
        return false;
    }
    /*
    * 搁置
     */
    public boolean isPause(){
        // Pause needs status 0 and a user who is either the sender or a main receiver with an own
        // status below 4.
        if (sendinfo != null && sendinfo.getStatus() == 0 && (isCurSender()|| curReceiveInfo != null && isCurMainer() && curReceiveInfo.getStatus() < 4)){
            return true;
        }
        return false;
    }
    /*
    * 启用（重新启用）
     */
    public boolean isRestore(){
        // Either the sender of a paused message (status 2), or a main receiver of a message in
        // status 0 whose own receiver status is 5.
        if (sendinfo != null && (isCurSender() && sendinfo.getStatus() == 2 || curReceiveInfo != null && sendinfo.getStatus() == 0 && isCurMainer() && curReceiveInfo.getStatus() == 5)){
            return true;
        }
        return false;
    }
    /*
    * 取消
     */
    public boolean isCancel(){
        // Cancel is offered to the sender while the message is in status 0 or 2.
        if (sendinfo != null && isCurSender() && (sendinfo.getStatus() == 0  || sendinfo.getStatus() == 2 )){
            return true;
        }
        return false;
    }
    /*
    * (当前用户)是否是信息的发送者
    * */
    public boolean isCurSender(){
        // Compares the current user's id with the sender id; false until sendinfo is loaded.
        int curId = app.getCurrentUser(false).getUser_id();
        if (sendinfo != null  && curId == sendinfo.getSender_id() ){
            return true;
        }
        return false;
    }
    /*
    * 当前用户是否是主接收人
    * */
    public boolean isCurMainer(){
        // A main receiver is one whose own receiver_type is 0; copies (1) and blind copies (2) do
        // not count.
        if (curReceiveInfo != null  && curReceiveInfo.getReceiver_type() == 0 ){
            return true;
        }
        return false;
    }
    /*
    * 键盘检测
     */
    public boolean onCheckKey(){
        // Guards taps: while the input panel is open it closes the panel and returns false, so the
        // tap is dropped; otherwise it returns true.
        if (kv_bar != null && kv_bar.keyHight>200){
            handler.post(new Runnable() {
                public void run() {
                    kv_bar.hideAutoView();
                }
            });
            return false;
        }
        return true;
    }
    /**
     * 滚动到最下面一个回复
     */
    private void scrollToEnd() {
        // Posted, so the scroll runs after the list updates already queued on the handler.
        handler.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /**
     * 通知栏的清除
     */
    public void noticeIntoClear() {
        // Cancels the notification of the taskmsg app, marks this message's stored rows as viewed
        // for the current user, refreshes its msg group and tells the chat list to refresh. Any
        // failure, such as the app missing from appMap, is only logged.
        try {
            String code = "taskmsg";
            App theApp = app.appMap.get(code);
            MessageHelper
                    .cancelNotification(
                            this,
                            MessageHelper.NotificationTag_APPBASE
                                    + theApp.getApp_code(), theApp.getId());
            String whereStr = " user_id="
                    + app.getCurrentUser(false).getUser_id()
                    + " and app_code='" + theApp.getApp_code() + "'";
            whereStr += " and record_id=" + msgId;
            DBHelper.executeSql(this,
                    "update msg set view_status = 1 where " + whereStr,
                    null);
            MessageHelper.saveMsgGroup(
                    "app_msg",
                    theApp.getApp_code(),
                    theApp.isMsgGroup(),
                    msgId,
                    null,
                    null, null, null,
                    app);
            BroadcastHelper.getInstance().sendNativeBroadcast(app.getApplicationContext(),
                    "com.taskmsg.chatMsgView", "taskmsg");
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }

    /**
     * 文件操作
     * 增加到上传文件模块
     * @param type
     * @param ds
     */
    public void setFileRecord(String type, Discuss ds){
        // Adds a local file record for this message from a discussion entry. The record's group id
        // and group name are the message id and title.
        File_record file_record = createFileRecordMsg();
        file_record.setType(type);
        file_record.setFile_path(ds.getFile_path());
        file_record.setFile_size(ds.getFile_size());
        file_record.setFile_name(ds.getFile_name());
        recordDao.insert(file_record);
    }

    public void setFileRecord(String type, String path){
        // Variant for a file already on disk, such as a downloaded voice clip; its size and name
        // are read from the file.
        File file = new File(path);
        File_record file_record = createFileRecordMsg();
        file_record.setType(type);
        file_record.setFile_path(path);
        file_record.setFile_size(file.length());
        file_record.setFile_name(file.getName());
        recordDao.insert(file_record);
    }
    private File_record createFileRecordMsg(){
        // Fills the fields both record variants share: a new GUID id, the current user's org and
        // user id, other_id 1, the message as the group, and the 任讯 category.
        File_record file_record = new File_record();
        file_record.setId(Utility.GetGUID());
        file_record.setOrg_id(app.getCurrentUser(false).getOrg_id());
        file_record.setUser_id(app.getCurrentUser(false).getUser_id());
        file_record.setOther_id(1);
        file_record.setGroup_id(msgId);
        file_record.setGroup_name(title);
        file_record.setCreate_time(new Date());
        file_record.setCategory("任讯");
        return file_record;
    }

    /**
     * 在输入框光标处插入@用户名
     * @param userId
     */
    public void at(int userId) {
        // Inserts "@<name> " at the cursor, or appends it when the cursor is at the end or unset,
        // and remembers the id for the next text reply.
        try {
            EditText et_chat = kv_bar.getEt_chat();
            int index = et_chat.getSelectionStart();
            String name = "@" + UserHelper.getUserNameById(userId, this, null) + " ";
            Editable edit = et_chat.getEditableText();
            if (index >= 0 && index < edit.length()) {
                edit.insert(index, name);
            } else {
                edit.append(name);
            }
            alarmMaps.put("" + userId, "" + userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 接收广播
     */
    public class Receiver extends BroadcastReceiver {
        /**
         * Each branch first checks that the broadcast belongs to this screen (this message, the
         * clip being downloaded, or a pending upload) before it touches any state.
         */
        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.taskmsg.attachmentDownloadStart")) {
            } else if (action.equals("com.taskmsg.appMsg")) {
                String args = intent.getStringExtra("args");
                Msg msg = Utility.CreateGson().fromJson(args, Msg.class);
                // Only updates for this message's record in the taskmsg app matter. A delete
                // closes the screen. Any other update resets paging, reloads the first page
                // without a dialog, re-fetches the message (a confirm update is treated as 办结 so
                // the actual finish time row is added) and clears the notification.
                if (msg.getApp_code().equals("taskmsg") && msg.getRecord_id()==msgId) {
                    if(msg.getApp_data_type().equals("delete")){
                        App theApp = app.appMap.get(msg.getApp_code());
                        MessageHelper.cancelNotification(RenXinTemplateDetailActivity.this,
                            MessageHelper.NotificationTag_APPBASE + theApp.getApp_code(),theApp.getId());
                        Toast.makeText(RenXinTemplateDetailActivity.this,
                        "此模板信息已被删除!", Toast.LENGTH_LONG).show();
                        goBack();
                    }else{
                        //消息刷新,在分页的情况(分页刷新的监听请求和现实)
                        toPage = 0;
                        String type = "";
                        if(msg.getApp_data_type() != null && msg.getApp_data_type().equals("confirm")){
                            type = "办结";
                        }
                        onRefreshUi(type);
                        getDiscussList(false, true);
                        isRefresh = true ;
                        noticeIntoClear();
                    }
                }
            } else if (action
                    .equals("com.taskmsg.attachmentDownloadProgress")) {
                if (downloadDialog != null
                        && downloadDialog.isShowing()) {
                    // Progress args are "<code>,<percent>". Only the clip this screen is
                    // downloading, while its dialog is showing, updates the dialog.
                    String[] args = intent.getStringExtra("args").split(",");
                    String fc = args[0];
                    if (fileCode != null
                            && fc.equals(fileCode)) {
                        final String[] finalArgs = args;
                        handler.post(new Runnable() {
                            public void run() {
                                downloadDialog.setProgress(Double
                                        .valueOf(finalArgs[1])
                                        .intValue());
                            }
                        });
                    }
                }
            } else if (action.equals("com.taskmsg.attachmentDownloadFinish")) {
                if (downloadDialog != null
                        && downloadDialog.isShowing()) {
                    // On finish the clip plays, fileCode is cleared so later broadcasts for it are
                    // ignored, and the file is recorded as voice.
                    String fc = intent.getStringExtra("args");
                    if (fileCode != null
                            && fc.equals(fileCode)) {
                        handler.post(new Runnable() {
                            public void run() {
                                downloadDialog.dismiss();
                                String audioPath = app.getCurrentUser(false).getCacheDir() + "taskmsg/voice/" + fileCode + "/" + fileCode
                                        + ".amr";
                                playAudioFile(audioPath);
                                fileCode = null;
                                setFileRecord("voice", audioPath);
                            }
                        });
                    }
                }
            } else if (action.equals("com.taskmsg.attachmentDownloadFail")) {
                if (downloadDialog != null
                        && downloadDialog.isShowing()) {
                    String fc = intent.getStringExtra("args");
                    if (fileCode != null
                            && fc.equals(fileCode)) {
                        handler.post(new Runnable() {
                            public void run() {
                                downloadDialog.dismiss();
                                Toast.makeText(RenXinTemplateDetailActivity.this, "语音文件下载失败",
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            } else if (action.equals("com.taskmsg.attachmentUploadProgress")) {
                // Upload progress "<code>,<value>" updates the matching pending reply; codes not
                // in uploadings are ignored.
                String[] strs = intent.getStringExtra("args")
                        .split(",");
                String fileCode = strs[0];
                String progress = strs[1];
                if (uploadings.containsKey(fileCode)) {
                    Discuss info = uploadings.get(fileCode);
                    info.setProgress(Double.parseDouble(progress));
                    handler.post(new Runnable() {
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            } else if (action.equals("com.taskmsg.attachmentUploadFinish")) {
                final String args = intent.getStringExtra("args");
                // A finished upload sets progress to 100, leaves uploadings and only now posts the
                // reply to the server.
                if (uploadings.containsKey(args)) {
                    Discuss info = uploadings.get(args);
                    info.setProgress(100);
                    handler.post(new Runnable() {
                        public void run() {
                            uploadings.remove(args);
                            adapter.notifyDataSetChanged();
                            sendReply(info);
                        }
                    });
                }
            } else if (action.equals("com.taskmsg.attachmentUploadFail")) {
                final String args = intent.getStringExtra("args");
                final String message = intent.getStringExtra("message");
                // A failed upload removes the reply from the list and from uploadings and shows
                // the failure message.
                if (uploadings.containsKey(args)) {
                    Discuss info = uploadings.get(args);
                    discusses.remove(info);
                    uploadings.remove(args);
                    handler.post(new Runnable() {
                        public void run() {
                            adapter.notifyDataSetChanged();
                            ApplicationHelper.Alert(RenXinTemplateDetailActivity.this, "回复失败: " + message);
                        }
                    });
                }
            }
        }
    }

    /**
     * 定位结果监听
     */
    class ChatLocationListener implements BDLocationListener {
        /**
         * Client started for this fix; the listener stops it after the first result.
         */
        LocationClient client;
        private ProgressDialog pd;

        public ChatLocationListener(LocationClient client, ProgressDialog pd) {
            this.client = client;
            this.pd = pd;
        }

        /**
         * Handles one location result. It dismisses the wait dialog, and rejects a fix whose
         * coordinates are both Double.MIN_VALUE or both 0, or whose type is not GPS, network,
         * offline or cached. Otherwise it adds a location reply and sends it. Any failure shows a
         * toast, and the client is always stopped.
         */
        @Override
        public void onReceiveLocation(final BDLocation bdLocation) {
            try {
                if (pd != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, RenXinTemplateDetailActivity.this);
                        }
                    });
                }

                // Each message starts with a code and a comma, for example "0,..."; the toast
                // shows it after the failure prefix.
                if (bdLocation.getLatitude() == Double.MIN_VALUE && bdLocation.getLongitude() == Double.MIN_VALUE || bdLocation.getLatitude() == 0 && bdLocation.getLongitude() == 0) {
                    throw new Exception("0,位置返回结果无效");
                }
                int locType = bdLocation.getLocType();
                if (locType != BDLocation.TypeGpsLocation && locType != BDLocation.TypeNetWorkLocation && locType != BDLocation.TypeOffLineLocation && locType != BDLocation.TypeCacheLocation) {
                    throw new Exception("1,位置信息类型无效");
                }

                final Discuss discuss = new Discuss();
                discuss.setId(msgId);
                discuss.setCreatetime(new Date());
                discuss.setCreater_id(app.getCurrentUser(false).getUser_id());
                discuss.setCreater_name(app.getCurrentUser(false).getName());
                discuss.setType("location");
                discuss.setLocation_address(bdLocation.getAddrStr());
                // The coordinates pass through their string form into the Double fields; sendReply
                // later sends them back as strings.
                discuss.setLocation_latitude(Double.parseDouble("" + bdLocation.getLatitude()));
                discuss.setLocation_longitude(Double.parseDouble("" + bdLocation.getLongitude()));
                discusses.add(discuss);

               refreshUploadData();
               sendReply(discuss);
            } catch (Exception ex) {
                try {
                    ApplicationHelper.toastLong(RenXinTemplateDetailActivity.this, "获取位置信息失败：" + ex.getMessage());
                } catch (Exception ex2) {
                    Utility.DebugError(ex2);
                }
            } finally {
                try {
                    client.stop();
                } catch (Exception ex1) {
                }
            }
        }
    }
}

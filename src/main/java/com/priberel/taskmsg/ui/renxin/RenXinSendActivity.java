/*
 * Composes and sends a task message ("任讯"). The form holds primary, cc and bcc recipients chosen
 * as users, departments or groups, a subject, and a plain or HTML body. It can also carry a voice
 * clip, a location, images and attachments, a reminder, a tag, folders and five permission flags.
 * onCreate prefills the form from whichever launch extra it finds first: a forward, a draft, a
 * chat message, a net-disk file, a mail, a file path or a group chat. onSend posts the form to the
 * taskmsg/send service on a worker thread, then uploads local files under the returned message id
 * and finishes once Receiver has heard back for every upload; onSave instead writes the same state
 * as JSON to the draft cache, which onUpdateDraft reads back. The parallel lists
 * imagePaths/imageCodes and filePaths/fileCodes share indices, and a path prefixed with photo_ or
 * attach_ names a file already on the server.
 */
package com.priberel.taskmsg.ui.renxin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.audio.VoicePlayListener;
import com.priberel.taskmsg.bean.Location;
import com.priberel.taskmsg.common.DateTimePickDialogUtil;
import com.priberel.taskmsg.db.DaoSession;
import com.priberel.taskmsg.db.File_record;
import com.priberel.taskmsg.db.File_recordDao;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.db.Msg;
import com.priberel.taskmsg.plugin.MeansWebview;
import com.priberel.taskmsg.ui.AudioRecorderActivity;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.contact.ListGroupActivity;
import com.priberel.taskmsg.ui.map.PoiLocationMapActivity;
import com.priberel.taskmsg.ui.netdisc.NetDiskInfo;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.DensityHelper;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.FileCacheHelper;
import com.priberel.taskmsg.util.FileHelper;
import com.priberel.taskmsg.util.IMHelper;
import com.priberel.taskmsg.util.MediaHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.priberel.taskmsg.util.WebHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.photoselector.model.PhotoModel;
import com.photoselector.util.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
* 发送任讯页面
* */
public class RenXinSendActivity extends BaseActivity implements View.OnLayoutChangeListener {
    /**
     * Key for the bundle entry that onIcRemindClick fills with one list holding receives, ccs and
     * bccs, so the reminder screen can offer the same recipients.
     */
    public static final String TO_USERS = "to_users";
    public static final String CC_USERS = "cc_users";
    public static final String BCC_USERS = "bcc_users";
    /**
     * Created in onCreate on the main thread; the send worker thread, the row delete buttons and
     * scrollToEnd all post through it, so their view changes run on that thread in posting order.
     */
    Handler handler;
    /**
     * Loading dialog opened when onSend starts. It is closed on a service error, on an exception,
     * on a successful send with nothing to upload, or by Receiver once the last upload reports
     * back.
     */
    private ProgressDialog pd;
    /**
     * Listener for the upload finish and failure broadcasts; registered in onCreate and
     * unregistered in onDestroy.
     */
    private Receiver receiver = null;
    /**
     * Current user. Its getClient_not_cache_org value decides whether recipient fields store a
     * 'type;value' tag (when it is 1) or comma-joined ids.
     */
    private Local_user localUser;// 本地用户信息
    EditText et_subject;// 主题
    EditText et_content;// 内容
    TextView tv_to;// 主送
    TextView tv_cc;// 抄送
    TextView tv_bcc;// 秘送
    TextView tv_remind_users;// 提醒用户
    TextView tv_requireFinishTime;// 要求完成时间
    TextView tv_remind;// 提醒
    TextView tv_location;//显示的位置信息
    LinearLayout ll_cc;// 抄送布局
    LinearLayout ll_bcc;// 秘送布局
    LinearLayout ll_cc_bcc;//抄送和秘送选择项
    LinearLayout ll_navigation;// 底部导航栏布局
    private LinearLayout ll_text;
    LinearLayout ll_location;//地址显示的布局
    LinearLayout ll_attach;// 附件布局
    LinearLayout ll_dynamic;
    private boolean allow = false;
    /**
     * The five permission flags start at 1 and are posted with every send and saved in every
     * draft. They are replaced by the RenXinMoreActivity result (request 1004) or by a loaded
     * draft.
     */
    private int allow_reply = 1;
    private int allow_forward = 1;
    private int allow_confirm = 1;
    private int allow_circulate = 1;
    private int allow_hand = 1;
    /**
     * Primary recipients as maps with id, name and type. onSend posts this list under 接收人, while
     * tv_to's tag only decides whether the recipient-required error appears.
     */
    private ArrayList<HashMap<String, Object>> receives = new ArrayList<HashMap<String, Object>>();// 接收人
    private SendInfo sendinfo;//转发的任务
    /**
     * Carbon-copy recipients in the same map shape; they are sent and saved only when the list is
     * non-empty.
     */
    private ArrayList<HashMap<String, Object>> ccs = new ArrayList<HashMap<String, Object>>();// 抄送人
    private ArrayList<HashMap<String, Object>> bccs = new ArrayList<HashMap<String, Object>>();// 密送人
    /**
     * Reminder code read by remindView (00 to 13). An empty or null value means no reminder, so
     * onSend and onSave then skip every remind_* field.
     */
    private String remindType;//提醒信息
    /**
     * Range and time parts of the reminder, whose text format depends on remindType; for example,
     * remindRange is 'month-day' for code 13.
     */
    private String remindRange;
    private String remindTime;
    private boolean remind_workdate;
    /**
     * Reminder recipients as returned by the reminder screen; remindNames is the display text
     * placed in tv_remind.
     */
    private String remindUser;
    private String remindNames;
    // 标签和文件夹
    private List<RenXinFolderElement> Lists = new ArrayList<RenXinFolderElement>();
    private TextView tagName;
    private TextView dirName;
    private View tagColor;
    private ImageView tagDelete;
    private ImageView dirDelete;
    private ImageView tagArrow;
    private ImageView dirArrow;
    /**
     * Shared options for server thumbnails in image rows: RGB_565 bitmaps, memory cache only,
     * scaled with EXACTLY_STRETCHED.
     */
    private DisplayImageOptions defaultDisplayImageOptions;
    private ImageLoader imageLoader;

    /**
     * Shown in place of the plain editor by showHtml when the body is HTML, coming from a mail, a
     * forwarded HTML message or a draft marked html.
     */
    private MeansWebview webView;// 富文本显示的webview
    /**
     * Descriptors of attachments already on the server, such as forwarded items and net-disk
     * files. Each one's code matches a fileCodes entry whose path is 'attach_' plus that code; the
     * list is sent under 附件.
     */
    private List<Info> attachs = new ArrayList<Info>();
    /**
     * Server photo descriptors, each matched to an imageCodes entry whose path is 'photo_' plus
     * the code; the list is sent under 图片.
     */
    private List<Info> photos = new ArrayList<Info>();
    /**
     * Chosen folders as id/name maps, kept for drafts. dirList holds the same ids as integers for
     * onSend, and currentDirsIds joins them with commas so RenXinMoveActivity can preselect them.
     */
    private ArrayList<HashMap<String, Object>> dirLists = new ArrayList<HashMap<String, Object>>();
    private List<Integer> dirList = new ArrayList<Integer>();
    /**
     * Id of the chosen tag, empty when there is none; passed as the preselected value when the tag
     * picker opens.
     */
    private String currentTagId = "";
    private String currentDirsIds = "";
    /**
     * True when the launching intent carried isRebackMessage; the back button then broadcasts
     * com.taskmsg.rebackMessageTab before finishing.
     */
    private boolean isRebackMessage = false;// 是否返回消息
    /**
     * A value below 1 means the form was not opened from a draft, so onSave assigns a new id and a
     * name of 'renxin_' plus the current milliseconds. Otherwise the draft is rewritten under
     * draftName.
     */
    private int draftId = 0;// 草稿id
    private String draftName = "";// 草稿名
    /**
     * Local file paths from a mail; onUpdateMailUI adds each one that exists as an attachment.
     */
    private ArrayList<String> mailLists = new ArrayList<String>();// 邮件附件
    /**
     * HTML body, used when et_content is empty. It is set by mail, forward or draft loading and
     * rendered by showHtml.
     */
    private String mailContent;//邮件内容
    private String mailTitle;
    /**
     * Chat type from a group-chat launch; when it is set, onSend posts it as groupType.
     */
    private String curGroupType;//发起群聊的状态

    // 录音数据
    private ImageView iv_voice;
    private TextView tv_second;
    LinearLayout ll_voice;
    /**
     * GUID under which the voice clip is uploaded and referenced in video; forwarded clips reuse
     * the server code instead.
     */
    private String audioFileCode;
    /**
     * Local recording path. Only a non-empty path together with audioSeconds above 0 makes
     * addVoice upload the clip and lets the voice bubble play it.
     */
    private String audioFilePath;
    private int audioSeconds;
    /**
     * Payload sent under 语音, holding code and seconds; null means there is no voice clip.
     */
    private HashMap<String, Object> video = null;
    // 地址
    private Location location = null;
    private ImageView remind_image;
    // 文件上传
    private List<String> fileCodes;// 上传的所有文件编号
    /**
     * filePaths and fileCodes are parallel: index i of one pairs with index i of the other, and
     * the delete handlers remove the same index from both. A path starting with 'attach_' refers
     * to a file already on the server and is not uploaded.
     */
    private List<String> filePaths;// 上传的所有文件地址
    private List<String> imageCodes;// 上传的所有图片编号
    /**
     * imagePaths and imageCodes follow the same pairing. A 'photo_' prefix marks a server image
     * that addImage skips, and onIcPicClick offers at most 9 images.
     */
    private List<String> imagePaths;// 上传的所有图片地址
    /**
     * Scratch list rebuilt by each dealObject call and then copied into receives, ccs or bccs.
     */
    private ArrayList<HashMap<String, Object>> taskmsgList;
    /**
     * Parsed results of requests 1000 to 1002; only their ids and names reach the field tags and
     * texts.
     */
    private ArrayList<HashMap<String, Object>> toList;
    private ArrayList<HashMap<String, Object>> ccList;
    private ArrayList<HashMap<String, Object>> bccList;

    //转发过来的数据
    private Msg chatMsg;

    //发送成功后返回的任讯id
    private int msgId;

    //选择对象类型
    private String selectObj;

    //标签数据
    private HashMap<String, Object> tagMap;
    /**
     * Inserts one File_record through setFileRecord for each local file that gets uploaded.
     */
    private File_recordDao recordDao;// 文件记录dao

    private DaoSession session;

    /**
     * Popup listing send and save-draft. createMoreMenu creates it only when the menu has two or
     * more entries, which onSelect provides.
     */
    private PopupWindow popMoreMenu;

    //键盘高度
    private int screenHeight = 0;//屏幕高度
    /**
     * One third of the display height. onLayoutChange treats a bottom shift larger than this as
     * the soft keyboard opening or closing.
     */
    private int keyHeight = 0; //软件盘弹起后所占高度阀值
    private View activityView;

    /**
     * Scrolled to the bottom by scrollToEnd after rows are added.
     */
    ScrollView scrollview;
    //更多设置
    public void onMoreClick(View v) {
        // Opens the advanced settings screen with the current five flags; the result arrives as
        // request 1004 in onActivityResult.
        Intent intent = new Intent(this, RenXinMoreActivity.class);
        intent.putExtra("allow_reply", allow_reply);
        intent.putExtra("allow_forward", allow_forward);
        intent.putExtra("allow_confirm", allow_confirm);
        intent.putExtra("allow_circulate", allow_circulate);
        intent.putExtra("allow_hand", allow_hand);
        startActivityForResult(intent, 1004);
    }

    //点击移除提醒文本框
    public void onRemindDeleteClick(View v) {
        // Acts only when reminder text is shown. Emptying remindType is what stops onSend and
        // onSave from including the reminder fields; remindRange and remindTime keep their values
        // but are only read while remindType is non-empty.
        if (!TextUtils.isEmpty(tv_remind.getText().toString())) {
            remind_image.setImageResource(R.drawable.icon_arrow_right);
            tv_remind.setText("");
            tv_remind_users.setText("");
            remindType = "";
        }
    }

    //提醒配置铃铛图标
    public void onIcRemindClick(View v) {
        // Hands the reminder screen the current finish-time text and the three recipient lists;
        // the chosen settings come back as request 1003.
        String finishTime = tv_requireFinishTime.getText().toString();
        Intent intent = new Intent(this, RemindConfigActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("FINISH_TIME", finishTime);
        // Element 0 is receives, element 1 is ccs and element 2 is bccs, all inside one list
        // stored under TO_USERS.
        ArrayList toUsers = new ArrayList<Object>();
        toUsers.add(receives);
        toUsers.add(ccs);
        toUsers.add(bccs);
        bundle.putParcelableArrayList(TO_USERS, toUsers);
        intent.putExtras(bundle);
        CommonUtils.launchActivityForResult(this, intent, 1003);
    }

    //语音图标
    public void onIcMicClick(View v) {
        // Works as a toggle: with no clip shown it starts a recording, otherwise it drops the
        // current clip.
        if (ll_voice.getVisibility() == View.GONE) {
            startVoice();
        } else {
            // Clearing video removes the clip from the send payload, and clearing audioFilePath
            // stops addVoice from uploading it.
            video = null;
            audioFilePath = null;
            ll_voice.setVisibility(View.GONE);
            ((ImageView) v).setImageResource(R.drawable.microphone);
        }
    }

    //位置图标
    public void onIcLocClick(View v) {
        // Toggle: opens the map picker when no location is shown, else discards the chosen
        // location and restores the plain icon.
        if (ll_location.getVisibility() == View.GONE) {
            Intent intent = new Intent(this, PoiLocationMapActivity.class);
            intent.putExtra("radius", 1000);
            CommonUtils.launchActivityForResult(this, intent, MediaHelper.ActivityRequestCode.LocationMap.value());
        } else {
            location = null;
            tv_location.setText("");
            ll_location.setVisibility(View.GONE);
            ((ImageView) v).setImageResource(R.drawable.icon_location);
        }
    }

    //图片图标
    public void onIcPicClick(View v) {
        // Caps images at 9 in total. With 6 already chosen, the selector is asked for at most 3;
        // with 9, a toast is shown instead.
        int number = 9 - imagePaths.size();
        if (number > 0) {
            MediaHelper.SelectorPhoto(this, number, true);
        } else {
            Toast.makeText(this, "最多只能选择" + 9 + "张图片", Toast.LENGTH_SHORT).show();
        }
    }

    //附件图标
    public void onIcFileClick(View v) {
        // Same 9-item cap for attachments, counting every entry in filePaths, including ones
        // already on the server.
        int number = 9 - filePaths.size();
        if (number > 0) {
            MediaHelper.SelectorFiles(this, number, true, false, true);
        } else {
            Toast.makeText(this, "最多只能选择9个文件", Toast.LENGTH_SHORT).show();
        }
    }

    //要求完成时间
    public void onLlRequireFinishTimeClick(View v) {
        // The picker writes the chosen value straight into tv_requireFinishTime, and onSend later
        // parses that text with the pattern yyyy-MM-dd HH:mm.
        DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(this, tv_requireFinishTime.getText().toString());
        dateTimePicKDialog.dateTimePicKDialog(tv_requireFinishTime);
    }

    //获取地址
    public void onLlLocationClick(View v) {
        Intent intent = new Intent(this, PoiLocationMapActivity.class);
        intent.putExtra("radius", 1000);
        CommonUtils.launchActivityForResult(this, intent, MediaHelper.ActivityRequestCode.LocationMap.value());
    }

    //语音录入
    public void onLlVoiceClick(View v) {
        // Always starts a new recording, unlike the microphone icon, which may clear the current
        // one instead.
        startVoice();
    }

    //开始录音
    private void startVoice() {
        // The result, a file path and a second count, is handled under the AudioRecorder request
        // code in onActivityResult.
        Intent intent = new Intent(this, AudioRecorderActivity.class);
        intent.putExtra("taskmsg", true);
        startActivityForResult(intent, MediaHelper.ActivityRequestCode.AudioRecorder.value());
    }

    /**
     * Binds the views, creates the working lists, builds the more menu and then prefills the form
     * from the launching intent. The lists and the image loader must exist before any prefill
     * branch runs, because those branches append rows and load server thumbnails.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_renxin_send);// 指定布局文件

        initImageLoader();
        handler = new Handler();
        // Allocated here rather than at declaration; every prefill helper, as well as onIcPicClick
        // and onIcFileClick, relies on these being non-null.
        taskmsgList = new ArrayList<HashMap<String, Object>>();
        toList = new ArrayList<HashMap<String, Object>>();
        ccList = new ArrayList<HashMap<String, Object>>();
        bccList = new ArrayList<HashMap<String, Object>>();
        fileCodes = new ArrayList<String>();
        filePaths = new ArrayList<String>();
        imageCodes = new ArrayList<String>();
        imagePaths = new ArrayList<String>();
        // ///////////////////////////////
        // 标题栏显示和监听
        Button btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setText("返回");
        TextView lblTitle = (TextView) findViewById(R.id.txt_title);
        lblTitle.setText("发送任讯");
        //发送菜单
        onSelect();

        // ///////////////////////////////
        // activity根布局
        activityView = this.findViewById(R.id.linearLayout_root);
        ll_text = (LinearLayout) findViewById(R.id.ll_text);

        ll_cc_bcc = (LinearLayout) findViewById(R.id.ll_cc_bcc);
        ll_cc = (LinearLayout) findViewById(R.id.ll_cc);
        ll_bcc = (LinearLayout) findViewById(R.id.ll_bcc);
        ll_navigation = (LinearLayout) findViewById(R.id.navigation);
        ll_location = (LinearLayout) findViewById(R.id.ll_location);
        ll_voice = (LinearLayout) findViewById(R.id.ll_voice);
        ll_attach = (LinearLayout) findViewById(R.id.ll_attach);
        et_subject = (EditText) findViewById(R.id.et_subject);
        tv_to = (TextView) findViewById(R.id.tv_to);
        tv_cc = (TextView) findViewById(R.id.tv_cc);
        tv_bcc = (TextView) findViewById(R.id.tv_bcc);
        tv_remind_users = (TextView) findViewById(R.id.tv_remind_users);
        tv_requireFinishTime = (TextView) findViewById(R.id.tv_requireFinishTime);
        tv_remind = (TextView) findViewById(R.id.tv_remind);
        tv_location = (TextView) findViewById(R.id.tv_location);
        et_content = (EditText) findViewById(R.id.et_content);
        tv_second = (TextView) findViewById(R.id.tv_second);
        iv_voice = (ImageView) findViewById(R.id.iv_voice);
        remind_image = (ImageView) findViewById(R.id.remind_image);
        scrollview = (ScrollView) findViewById(R.id.scrollview);
        tagName = (TextView) findViewById(R.id.tagName);
        dirName = (TextView) findViewById(R.id.dirName);
        tagColor = findViewById(R.id.tag_color);
        tagDelete = (ImageView) findViewById(R.id.tag_delete);
        dirDelete = (ImageView) findViewById(R.id.dir_delete);
        tagArrow = (ImageView) findViewById(R.id.tag_arrow);
        dirArrow = (ImageView) findViewById(R.id.dir_arrow);
        webView = (MeansWebview) findViewById(R.id.webView);
        //播放结束后恢复底色
        voicePlayListener = new VoicePlayListener() {
            @Override
            public void onFinish(String uuid) {
                iv_voice.setImageResource(R.drawable.voice_play_left_3);
                playing = false;
            }
        };
        ll_dynamic = (LinearLayout) findViewById(R.id.ll_dynamic);
        //注册广播
        initReceiver();
        // //////////////////////////////
        localUser = app.getCurrentUser(false);
        //初始化session
        session = DBHelper.getSession(this, true);
        // recordDao comes from a session opened here and is used only after a send, to log
        // uploads.
        recordDao = session.getFile_recordDao();
        Intent intent = getIntent();
        // A userId extra sets only tv_to's tag and text; receives is not filled here.
        if (intent.hasExtra("userId")) {
            String user_ids = intent.getStringExtra("userId");
            if (!TextUtils.isEmpty(user_ids)) {
                tv_to.setTag(user_ids);
                tv_to.setText(UserHelper.getUserNamesByIds(user_ids, this, true, false));
                tv_to.setError(null);
            }
        }

        // Only the presence of the extra matters, not its value.
        if (intent.hasExtra("isRebackMessage")) {
            isRebackMessage = true;
        }

        // The branches below are exclusive: only the first matching extra prefills the form. A
        // forward replaces attachs and photos with the intent's lists, and updateForwardData
        // checks them for null before use.
        if (intent.hasExtra("sendinfo")) {
            attachs.clear();
            attachs = (List<Info>) intent.getSerializableExtra("attach");
            photos.clear();
            photos = (List<Info>) intent.getSerializableExtra("photo");
            this.sendinfo = (SendInfo) intent.getSerializableExtra("sendinfo");
            // Any failure while prefilling is printed, and the form stays as far as it got.
            try {
                updateForwardData();
            } catch (Exception e) {
                e.printStackTrace();
            }
            lblTitle.setText("转发任讯");
            //将标题更改
        } else if (intent.hasExtra("draft_id")) {
            draftId = intent.getIntExtra("draft_id", 0);
            draftName = intent.getStringExtra("draft_name");
            try {
                onUpdateDraft();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (intent.hasExtra("chatMsg")) {
            chatMsg = (Msg) intent.getSerializableExtra("chatMsg");
            try{
                onUpdateChatMsgUi();
            }catch(Exception e){
                e.printStackTrace();
            }
        } else if (intent.hasExtra("netdisk")) {
            NetDiskInfo info = (NetDiskInfo) intent.getSerializableExtra("netdisk");
            onUpdateDiskUi(info);
        } else if (intent.hasExtra("mailContent")) {
            mailContent = intent.getStringExtra("mailContent");
            mailTitle = intent.getStringExtra("mailTitle");
            mailLists = (ArrayList<String>) intent.getSerializableExtra("mailFile");
            onUpdateMailUI();
        } else if (intent.hasExtra("filePath")) {
            String path = intent.getStringExtra("filePath");
            onUpdateFileUi(path);
        }else if(intent.hasExtra("chat_group_type")){
            // 聊天页面发起群聊
            curGroupType = intent.getStringExtra("chat_group_type");
            // id defaults to 0 when the extra is absent.
            String name =intent.getStringExtra("chat_group_name");
            int id = intent.getIntExtra("chat_group_id",0);
            HashMap<String,Object> map = new HashMap<>();
            map.put("id",id);
            map.put("name",name);
            // Type mapping: 'role' and 'dep' are kept, 'single' becomes 'user', and anything else
            // becomes 'group'. Example: single with id 42 gives the receives entry {id 42, type
            // user} and the tag 'user;42' when client_not_cache_org is 1, else just 42.
            if(curGroupType.equals("role") || curGroupType.equals("dep")){
                map.put("type", curGroupType);
            } else if(curGroupType.equals("single")) {
                //单聊默认是人，即user
                map.put("type", "user");
            }else{
                //发起群聊类型
                map.put("type","group");
            }
            receives.add(map);
            if (localUser.getClient_not_cache_org() == 1) {
                tv_to.setTag(map.get("type").toString() + ";" + id);
            } else {
                tv_to.setTag(id);
            }
            tv_to.setText(name);
            // Disabling tv_to makes onLineToClick show a toast instead of the selector, and hiding
            // ll_cc_bcc removes the way to open the cc and bcc rows.
            tv_to.setEnabled(false);
            ll_cc_bcc.setVisibility(View.GONE);
        }
        //获键盘高度
        screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
        // Example: a 1920-pixel display gives a 640-pixel threshold.
        keyHeight = screenHeight / 3;
    }

    //监听广播
    private void initReceiver() {
        // Receiver handles both upload actions the same way; it is unregistered in onDestroy.
        receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.taskmsg.attachmentUploadFinish");
        filter.addAction("com.taskmsg.attachmentUploadFail");
        registerReceiver(receiver, filter);
    }

    /**
     * Builds defaultDisplayImageOptions and the user-head image loader that the server thumbnails
     * use.
     */
    public void initImageLoader() {
        defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true).cacheOnDisk(false)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
        imageLoader = BitmapHelper
                .getImageLoader(this, BitmapHelper.ImageLoaderType_userHead);
    }


    /*
    *打开从草稿箱里面的信息
    * */
    public void onUpdateDraft() throws Exception {
        // Rebuilds the form from a draft saved by onSave. The JSON stored under draftName in the
        // taskmsg_drafts cache is parsed into a map whose keys match onSave's, and each key
        // present restores its fields and rows. Nested lists are cast to Object[], then
        // re-serialised and parsed again with a typed TypeToken to get usable lists.
        FileCacheHelper renxinCache = new FileCacheHelper(this);
        String draftValue = null;
        try {
            draftValue = renxinCache.get("taskmsg_drafts", draftName);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        HashMap<String, Object> map = Utility
                .CreateGson().fromJson(draftValue,
                        app.mapTypeToken);
        Gson gson = Utility.CreateGson();
        // The five permission keys are read without a containsKey check, so a draft must carry all
        // of them; onSave writes them every time.
        allow_reply = Integer.parseInt(map.get("允许回复")
                .toString());
        allow_forward = Integer.parseInt(map.get("允许转发")
                .toString());
        allow_confirm = Integer.parseInt(map.get("要求办结确认")
                .toString());
        allow_circulate = Integer
                .parseInt(map.get("允许传阅").toString());
        allow_hand = Integer.parseInt(map.get("允许交办")
                .toString());
        // 主题 is also read unconditionally; onSave refuses to save without a subject.
        et_subject.setText(map.get("主题").toString());
        if (map.containsKey("内容")) {
            // The html marker is written by onSave when the body came from mailContent. Such a
            // body goes to mailContent and the WebView, leaving et_content empty so that a later
            // send still marks it is_html.
            if (map.containsKey("html")) {
                mailContent = map.get("内容").toString();
                showHtml();
            } else {
                et_content.setText(map.get("内容").toString());
            }
        }
        // 语音_path exists only when the clip was recorded locally. A clip without it is displayed
        // from its code and seconds but cannot be played here or uploaded again, because both need
        // audioFilePath.
        if (map.containsKey("语音_code")) {
            if (map.containsKey("语音_path")) {
                audioFilePath = map.get("语音_path").toString();
            }
            audioSeconds = Integer.parseInt(map.get("语音_second")
                    .toString());
            audioFileCode = map.get("语音_code").toString();
            // ////////////////////////////////////////////////////////语音
            video = new HashMap<String, Object>();
            video.put("code", audioFileCode);
            video.put("seconds", audioSeconds);
            if (!TextUtils.isEmpty(audioFilePath) && audioSeconds > 0) {
            }
            setVoiceView();
            ll_voice.setVisibility(View.VISIBLE);
            ImageView iv_mic = (ImageView) findViewById(R.id.iv_mic);
            iv_mic.setImageResource(R.drawable.microphone_sel);
        }

        // The stored location is re-serialised and parsed back into a Location object.
        if (map.containsKey("位置")) {//草稿中的定位数据
            String loc = gson.toJson(map
                    .get("位置"));
            location = gson.fromJson(loc, Location.class);
            tv_location.setText(location.getAddrStr());
            ll_location.setVisibility(View.VISIBLE);
            ImageView iv_loc = (ImageView) findViewById(R.id.iv_loc);
            iv_loc.setImageResource(R.drawable.icon_location_sel);
        }
        if (map.containsKey("要求完成时间")) {
            tv_requireFinishTime.setText(map.get("要求完成时间")
                    .toString());
        }
        // Once remind_type exists, remind_workdate, remind_users and remind_names are read
        // unconditionally. Range and time are optional, and remindView turns them into the summary
        // text.
        if (map.containsKey("remind_type")) {
            remindType = map.get("remind_type").toString();
            remind_workdate = Boolean.parseBoolean(map.get("remind_workdate").toString());
            remindUser = map.get("remind_users").toString();
            remindNames = map.get("remind_names").toString();
            if (map.containsKey("remind_range")) {
                remindRange = map.get("remind_range").toString();
            }
            if (map.containsKey("remind_time")) {
                remindTime = map.get("remind_time").toString();
            }
            remindView();
            tv_remind.setText(remindNames);
            remind_image.setImageResource(android.R.drawable.ic_menu_delete);
        }
        if (map.containsKey("标签")) {
            tagMap = (HashMap<String, Object>) map.get("标签");
            // color may be 'rgb(r,g,b)' or a 7-character '#rrggbb'. Any other value is rebuilt as
            // '#' followed by each character after the first, each followed by a 0. The same rules
            // apply in onActivityResult for request 1005.
            String color = tagMap.get("color").toString();
            tagArrow.setVisibility(View.GONE);
            tagDelete.setVisibility(View.VISIBLE);
            tagName.setText(tagMap.get("name").toString());
            // The tag_color background must be a GradientDrawable for this cast to succeed;
            // setColor tints that shape.
            GradientDrawable tagGrad = (GradientDrawable) tagColor.getBackground();
            if (color.toLowerCase().startsWith("rgb(")) {
                // Example: 'rgb(255, 0, 128)' loses its wrapper and splits into 255, 0 and 128,
                // and each part is trimmed before parsing. Fewer than three parts falls back to
                // red.
                String rgbstr = color.toLowerCase().replace("rgb(", "").replace(")", "");
                String[] rgb = rgbstr.split(",");
                if (rgb.length < 3) {
                    tagGrad.setColor(Color.RED);
                } else {
                    tagGrad.setColor(Color.rgb(Integer.parseInt(rgb[0].trim()), Integer.parseInt(rgb[1].trim()), Integer.parseInt(rgb[2].trim())));
                }
            } else if (color.length() == 7) {
                tagGrad.setColor(Color.parseColor(color));
            } else {
                // Example: '#f80' becomes '#f08000', because a 0 is appended after each character
                // that follows the first.
                StringBuffer buffer = new StringBuffer();
                buffer.append("#");
                for (int i = 1; i < color.length(); i++) {
                    buffer.append(String.valueOf(color.charAt(i)));
                    buffer.append("0");
                }
                tagGrad.setColor(Color.parseColor(buffer.toString()));
            }
            tagColor.setVisibility(View.VISIBLE);
            // currentTagId lets the tag picker preselect this tag later.
            currentTagId = tagMap.get("id").toString();
        }
        if (map.containsKey("文件夹")) {
            Object[] arrays = (Object[]) map.get("文件夹");
            String str = gson.toJson(arrays);
            dirLists.clear();
            dirLists = (ArrayList<HashMap<String, Object>>) gson
                    .fromJson(str,
                            new TypeToken<ArrayList<HashMap<String, Object>>>() {
                            }.getType());
            // Folder names are joined with '、' for display and ids with ',' for the picker.
            // Example: folders 3 'A' and 7 'B' give 'A、B', currentDirsIds '3,7' and dirList [3,
            // 7].
            dirArrow.setVisibility(View.GONE);
            dirDelete.setVisibility(View.VISIBLE);
            String items = "";
            currentDirsIds = "";
            dirList.clear();
            for (HashMap<String, Object> value : dirLists) {
                if (!items.equals("")) {
                    items += "、";
                    currentDirsIds += ",";
                }
                items += value.get("name").toString();
                currentDirsIds += Integer.parseInt(value.get("id").toString());
                dirList.add(Integer.parseInt(value.get("id").toString()));
            }
            dirName.setText(items);
        }
        // The three recipient blocks repeat one pattern: restore the list, join ids and names with
        // commas, and tag the field with 'type;json' when client_not_cache_org is 1 or with the
        // ids otherwise. type keeps only the last entry's type.
        String user_ids = "", user_names = "";
        if (map.containsKey("接收人")) {
            Object[] arrays = (Object[]) map.get("接收人");
            String str = gson.toJson(arrays);
            // Example: entries {5, 'A', user} and {9, 'B', user} give the text 'A,B' and the tag
            // '5,9', or 'user;' followed by the list JSON.
            receives = (ArrayList<HashMap<String, Object>>) gson
                    .fromJson(str,
                            new TypeToken<ArrayList<HashMap<String, Object>>>() {
                            }.getType());
            user_ids = "";
            user_names = "";
            String type = "";
            for (HashMap<String, Object> value : receives) {
                if (!user_ids.equals("")) {
                    user_ids += ",";
                    user_names += ",";
                }
                user_ids += value.get("id");
                user_names += value.get("name");
                type = value.get("type").toString();
            }
            if (localUser.getClient_not_cache_org() == 1) {
                tv_to.setTag(type + ";" + str);
            } else {
                tv_to.setTag(user_ids);
            }
            tv_to.setText(user_names);
            tv_to.setError(null);
        }
        if (map.containsKey("密送")) {
            Object[] arrays = (Object[]) map.get("密送");
            String str = gson.toJson(arrays);
            bccs = (ArrayList<HashMap<String, Object>>) gson
                    .fromJson(str,
                            new TypeToken<ArrayList<HashMap<String, Object>>>() {
                            }.getType());
            user_ids = "";
            user_names = "";
            String type = "";
            for (HashMap<String, Object> value : bccs) {
                if (!user_ids.equals("")) {
                    user_ids += ",";
                    user_names += ",";
                }
                user_ids += value.get("id");
                user_names += value.get("name");
                type = value.get("type").toString();
            }
            if (localUser.getClient_not_cache_org() == 1) {
                tv_bcc.setTag(type + ";" + str);
            } else {
                tv_bcc.setTag(user_ids);
            }
            tv_bcc.setText(user_names);
            tv_bcc.setError(null);
            // Restoring bcc or cc also reveals both rows and hides the toggle that onCCANDBCClick
            // would otherwise use.
            ll_cc_bcc.setVisibility(View.GONE);
            ll_cc.setVisibility(View.VISIBLE);
            ll_bcc.setVisibility(View.VISIBLE);
        }
        if (map.containsKey("抄送")) {
            Object[] arrays = (Object[]) map.get("抄送");
            String str = gson.toJson(arrays);
            ccs = (ArrayList<HashMap<String, Object>>) gson
                    .fromJson(str,
                            new TypeToken<ArrayList<HashMap<String, Object>>>() {
                            }.getType());
            user_ids = "";
            user_names = "";
            String type = "";
            for (HashMap<String, Object> value : ccs) {
                if (!user_ids.equals("")) {
                    user_ids += ",";
                    user_names += ",";
                }
                user_ids += value.get("id");
                user_names += value.get("name");
                type = value.get("type").toString();
            }
            if (localUser.getClient_not_cache_org() == 1) {
                tv_cc.setTag(type + ";" + str);
            } else {
                tv_cc.setTag(user_ids);
            }
            tv_cc.setText(user_names);
            tv_cc.setError(null);
            ll_cc_bcc.setVisibility(View.GONE);
            ll_cc.setVisibility(View.VISIBLE);
            ll_bcc.setVisibility(View.VISIBLE);
        }
        // //////////////////////////////////////////////////////////////图片
        if (map.containsKey("图片_P")) {
            // 图片_P holds every image path, whether local or 'photo_' plus a code, and 图片_F holds
            // the server photo descriptors that replace photos.
            imagePaths.clear();
            imageCodes.clear();
            String str = gson.toJson((Object[]) map
                    .get("图片_P"));
            List<String> paths = gson.fromJson(str,
                    new TypeToken<ArrayList<String>>() {
                    }.getType());
            str = gson.toJson((Object[]) map
                    .get("图片_F"));
            photos = gson.fromJson(str,
                    new TypeToken<ArrayList<Info>>() {
                    }.getType());
            for (String path : paths) {
                // A local image gets a fresh GUID as its upload code; a server image reuses the
                // code after 'photo_', so 'photo_k3' gives the code 'k3'.
                String filecode = Utility.GetGUID();
                if (path.startsWith("photo_")) {
                    filecode = path.replace("photo_", "");
                }
                View view = getLayoutInflater().inflate(
                        R.layout.renxin_send_image, null);
                // The row is tagged with its code so that the delete handler can find it with
                // findViewWithTag.
                view.setTag(filecode);
                ImageView iv_img = (ImageView) view
                        .findViewById(R.id.iv_img);
                TextView tv_path = (TextView) view
                        .findViewById(R.id.tv_path);
                ImageView iv_del = (ImageView) view
                        .findViewById(R.id.iv_del);
                // A server image shows a thumbnail fetched from the TaskMsgDownload endpoint with
                // the session id; a local one loads straight from its URI.
                if (path.startsWith("photo_")) {
                    tv_path.setText(filecode);
                    imageLoader.displayImage(app.getServerUrl()
                                    + "TaskMsgDownload?thumbnail=true&fileCode="
                                    + filecode + "&sessionId="
                                    + app.getSessionId(), iv_img,
                            defaultDisplayImageOptions);
                } else {
                    tv_path.setText(FileHelper.getFileNameNoEx(FileHelper
                            .getFileName(path)));
                    iv_img.setImageURI(Uri.parse(path));
                }
                final String finalFilecode = filecode;
                OnClickListener onClickListener = new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A tap opens a server image through browseNetImage and a local one in the
                        // image viewer.
                        if (path.startsWith("photo_")) {
                            browseNetImage(finalFilecode);
                        } else {
                            ApplicationHelper.openImage(RenXinSendActivity.this,
                                    path);
                        }
                    }
                };
                iv_img.setOnClickListener(onClickListener);
                tv_path.setOnClickListener(onClickListener);
                iv_del.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Deletion is posted to the handler. It removes the tagged row, then the
                        // entry at the code's index in both parallel lists, then the matching
                        // server descriptor, and hides the strip once it is empty.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (imagePaths.size() > 0) {
                                    ll_dynamic
                                            .removeView(ll_dynamic
                                                    .findViewWithTag(finalFilecode));
                                    int index = imageCodes
                                            .indexOf(finalFilecode);
                                    imagePaths.remove(index);
                                    imageCodes.remove(index);
                                    for (Info photo : photos) {
                                        if (photo.getCode().equals(
                                                finalFilecode)) {
                                            photos.remove(photo);
                                            break;
                                        }
                                    }
                                }
                                if (imagePaths.size() == 0) {
                                    ll_dynamic.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                });
                // Row, path and code are appended together, so the view order and the list indices
                // stay aligned.
                ll_dynamic.addView(view);
                imagePaths.add(path);
                imageCodes.add(filecode);
            }
            // A draft with an empty path list hides the strip.
            if (imagePaths.size() > 0) {
                ll_dynamic.setVisibility(View.VISIBLE);
            } else {
                ll_dynamic.setVisibility(View.GONE);
            }
        }

        // Attachments follow the image pattern with the 'attach_' prefix. For server files, the
        // name and icon come from the matching descriptor in 附件_F; for local files, they come from
        // the file name.
        if (map.containsKey("附件_P")) {
            String str = gson.toJson((Object[]) map
                    .get("附件_P"));
            filePaths.clear();
            fileCodes.clear();
            List<String> paths = gson.fromJson(str,
                    new TypeToken<ArrayList<String>>() {
                    }.getType());
            str = gson.toJson((Object[]) map
                    .get("附件_F"));
            attachs = gson.fromJson(str,
                    new TypeToken<ArrayList<Info>>() {
                    }.getType());
            for (String path : paths) {
                String filecode = Utility.GetGUID();
                if (path.startsWith("attach_")) {
                    filecode = path.replace("attach_", "");
                }
                View view = getLayoutInflater().inflate(
                        R.layout.renxin_send_attach, null);
                view.setTag(filecode);
                ImageView iv_img = (ImageView) view
                        .findViewById(R.id.iv_img);
                TextView tv_path = (TextView) view
                        .findViewById(R.id.tv_path);
                OnClickListener onClickListener = new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    }
                };
                iv_img.setOnClickListener(onClickListener);
                tv_path.setOnClickListener(onClickListener);
                ImageView iv_del = (ImageView) view
                        .findViewById(R.id.iv_del);

                if (path.startsWith("attach_")) {
                    for (Info attach : attachs) {
                        if (attach.getCode().equals(filecode)) {
                            tv_path.setText(attach.getName());
                            iv_img.setImageResource(Utility
                                    .showFileIcon(attach.getName()));
                            break;
                        }
                    }
                } else {
                    tv_path.setText(new File(path).getName());
                    iv_img.setImageResource(Utility
                            .showFileIcon(tv_path.getText().toString()));
                }

                final String finalFilecode = filecode;
                iv_del.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (filePaths.size() > 0) {
                                    ll_attach
                                            .removeView(ll_attach
                                                    .findViewWithTag(finalFilecode));
                                    int index = fileCodes
                                            .indexOf(finalFilecode);
                                    fileCodes.remove(index);
                                    filePaths.remove(index);
                                    for (Info attach : attachs) {
                                        if (attach
                                                .getCode()
                                                .equals(finalFilecode)) {
                                            attachs.remove(attach);
                                            break;
                                        }
                                    }
                                }
                                if (filePaths.size() == 0) {
                                    ll_attach.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                });
                ll_attach.addView(view);
                filePaths.add(path);
                fileCodes.add(filecode);
            }
            if (filePaths.size() > 0) {
                ll_attach.setVisibility(View.VISIBLE);
            } else {
                ll_attach.setVisibility(View.GONE);
            }
        }
    }

    /*
    *更新转发数据
    * */
    public void updateForwardData() throws Exception {
        // Prefills the form from a forwarded message. The subject gets 'FW:', the body goes to the
        // WebView when is_html is 'Y', and location, voice, photos and attachments are rebuilt
        // from sendinfo, photos and attachs.
        if (sendinfo != null) {
            et_subject.setText("FW:" + sendinfo.getTitle());
            if (!TextUtils.isEmpty(sendinfo.getContent())) {
                if (sendinfo.getIs_html() != null && sendinfo.getIs_html().equals("Y")) {
                    mailContent = sendinfo.getContent();
                    showHtml();
                } else {
                    et_content.setText(sendinfo.getContent());
                }
            }
            if (!TextUtils.isEmpty(sendinfo.getLocation_address())) {
                location = new Location();
                location.setAddrStr(sendinfo.getLocation_address());
                // Latitude and longitude arrive as strings and are parsed to doubles; only a
                // non-empty address triggers this block.
                location.setLatitude(Double.parseDouble(sendinfo.getLocation_latitude()));
                location.setLongitude(Double.parseDouble(sendinfo.getLocation_longitude()));
                tv_location.setText(sendinfo.getLocation_address());
                ll_location.setVisibility(View.VISIBLE);
                ImageView iv_loc = (ImageView) findViewById(R.id.iv_loc);
                iv_loc.setImageResource(R.drawable.icon_location_sel);
            }
            // Only the code and length of the forwarded clip are kept. audioFilePath stays unset,
            // so the clip is sent again by reference and not uploaded.
            if (!TextUtils.isEmpty(sendinfo.getVoice_code())) {
                // ////////////////////////////////////////////////////////语音
                video = new HashMap<>();
                video.put("code", sendinfo.getVoice_code());
                video.put("seconds", sendinfo.getVoice_seconds());
                audioSeconds = sendinfo.getVoice_seconds();
                audioFileCode = sendinfo.getVoice_code();
                setVoiceView();
                ll_voice.setVisibility(View.VISIBLE);
                ImageView iv_mic = (ImageView) findViewById(R.id.iv_mic);
                iv_mic.setImageResource(R.drawable.microphone_sel);
            }
            // Forwarded photos are already on the server. Each row shows a server thumbnail and
            // stores its path as 'photo_' plus the code, so addImage skips it and onSend does not
            // wait for an upload.
            if (photos != null && photos.size() > 0) {
                for (final Info photo : photos) {
                    String filecode = photo.getCode();
                    View view = getLayoutInflater().inflate(
                            R.layout.renxin_send_image, null);
                    view.setTag(filecode);
                    ImageView iv_img = (ImageView) view
                            .findViewById(R.id.iv_img);
                    TextView tv_path = (TextView) view
                            .findViewById(R.id.tv_path);
                    ImageView iv_del = (ImageView) view
                            .findViewById(R.id.iv_del);
                    tv_path.setText(photo.getCode());
                    imageLoader.displayImage(app.getServerUrl()
                                    + "TaskMsgDownload?thumbnail=true&fileCode="
                                    + photo.getCode() + "&sessionId="
                                    + app.getSessionId(), iv_img,
                            defaultDisplayImageOptions);
                    OnClickListener onClickListener = new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            browseNetImage(photo.getCode());
                        }
                    };
                    iv_img.setOnClickListener(onClickListener);
                    tv_path.setOnClickListener(onClickListener);
                    // Same delete sequence as the draft rows: the tagged row, the parallel-list
                    // entry, then the descriptor.
                    iv_del.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (imagePaths.size() > 0) {
                                        ll_dynamic
                                                .removeView(ll_dynamic
                                                        .findViewWithTag(filecode));
                                        int index = imageCodes
                                                .indexOf(filecode);
                                        imagePaths.remove(index);
                                        imageCodes.remove(index);
                                        for (Info photo2 : photos) {
                                            if (photo2.getCode().equals(
                                                    filecode)) {
                                                photos.remove(photo2);
                                                break;
                                            }
                                        }
                                    }
                                    if (imagePaths.size() == 0) {
                                        ll_dynamic.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    });
                    ll_dynamic.addView(view);
                    imagePaths.add("photo_" + photo.getCode());
                    imageCodes.add(filecode);
                }
                if (photos.size() > 0) {
                    ll_dynamic.setVisibility(View.VISIBLE);
                } else {
                    ll_dynamic.setVisibility(View.GONE);
                }
            }
            // Forwarded attachments likewise get 'attach_' plus code as their path and keep their
            // descriptors in attachs, so the server receives the reference.
            if (attachs != null && attachs.size() > 0) {
                for (final Info attach : attachs) {
                    String filecode = attach.getCode();
                    View view = getLayoutInflater().inflate(
                            R.layout.renxin_send_attach, null);
                    view.setTag(filecode);
                    ImageView iv_img = (ImageView) view
                            .findViewById(R.id.iv_img);
                    TextView tv_path = (TextView) view
                            .findViewById(R.id.tv_path);
                    OnClickListener onClickListener = new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                        }
                    };
                    iv_img.setOnClickListener(onClickListener);
                    tv_path.setOnClickListener(onClickListener);
                    ImageView iv_del = (ImageView) view
                            .findViewById(R.id.iv_del);
                    tv_path.setText(attach.getName());
                    iv_img.setImageResource(Utility
                            .showFileIcon(attach.getName()));
                    iv_del.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (filePaths.size() > 0) {
                                        ll_attach.removeView(ll_attach
                                                .findViewWithTag(filecode));
                                        int index = fileCodes
                                                .indexOf(filecode);
                                        fileCodes.remove(index);
                                        filePaths.remove(index);
                                        for (Info attach2 : attachs) {
                                            if (attach2.getCode().equals(
                                                    filecode)) {
                                                attachs.remove(attach2);
                                                break;
                                            }
                                        }
                                    }
                                    if (filePaths.size() == 0) {
                                        ll_attach.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    });
                    ll_attach.addView(view);
                    filePaths.add("attach_" + attach.getCode());
                    fileCodes.add(filecode);
                }
                if (attachs.size() > 0) {
                    ll_attach.setVisibility(View.VISIBLE);
                } else {
                    ll_attach.setVisibility(View.GONE);
                }
            }
        }
    }

    /*
    *更新聊天内容
    * */
    private void onUpdateChatMsgUi() throws Exception {
        // Turns one chat message into form content according to its content_type; types other than
        // text, location, voice, image, file and video add nothing.
        if(chatMsg != null){
            String type = chatMsg.getContent_type();
            if(type.equals("text")){
                et_content.setText(chatMsg.getContent());
            }else if(type.equals("location")){
                // Content is 'longitude,latitude': index 0 is the longitude and index 1 the
                // latitude, so '116.4,39.9' gives latitude 39.9.
                String[] loc = chatMsg.getContent().split(",");
                location = new Location();
                location.setAddrStr(chatMsg.getLocation_addr());
                location.setLatitude(Double.parseDouble(loc[1]));
                location.setLongitude(Double.parseDouble(loc[0]));
                tv_location.setText(chatMsg.getLocation_addr());
                ll_location.setVisibility(View.VISIBLE);
                ImageView iv_loc = (ImageView) findViewById(R.id.iv_loc);
                iv_loc.setImageResource(R.drawable.icon_location_sel);
                scrollToEnd();
            }else if(type.equals("voice")){
                // ////////////////////////////////////////////////////////语音
                audioFilePath = chatMsg.getFile_path();
                audioSeconds = chatMsg.getSeconds();
                // A new GUID becomes the upload code, because the chat clip is a local file that
                // addVoice will upload after sending.
                audioFileCode = Utility.GetGUID();
                // The clip appears only when it has a path and a positive length.
                if (!TextUtils.isEmpty(audioFilePath) && audioSeconds > 0) {
                    // ////////////////////////////////////////////////////////语音
                    video = new HashMap<>();
                    video.put("code", audioFileCode);
                    video.put("seconds", audioSeconds);
                    setVoiceView();
                    ll_voice.setVisibility(View.VISIBLE);
                    ImageView iv_mic = (ImageView) findViewById(R.id.iv_mic);
                    iv_mic.setImageResource(R.drawable.microphone_sel);
                    scrollToEnd();
                }
            }else if(type.equals("image")){
                // The chat image is a local file with a fresh code. Its delete handler touches
                // only the parallel lists, because no server descriptor was added.
                final String filecode = Utility.GetGUID();
                View view = getLayoutInflater().inflate(
                        R.layout.renxin_send_image, null);
                view.setTag(filecode);
                ImageView iv_img = (ImageView) view
                        .findViewById(R.id.iv_img);
                TextView tv_path = (TextView) view
                        .findViewById(R.id.tv_path);
                ImageView iv_del = (ImageView) view
                        .findViewById(R.id.iv_del);
                tv_path.setText(FileHelper.getFileNameNoEx(FileHelper
                        .getFileName(chatMsg.getFile_path())));
                iv_img.setImageURI(Uri.parse(chatMsg.getFile_path()));
                OnClickListener onClickListener = new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ApplicationHelper.openImage(RenXinSendActivity.this,
                                chatMsg.getFile_path());
                    }
                };
                iv_img.setOnClickListener(onClickListener);
                tv_path.setOnClickListener(onClickListener);
                iv_del.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (imagePaths.size() > 0) {
                                    ll_dynamic
                                            .removeView(ll_dynamic
                                                    .findViewWithTag(filecode));
                                    int index = imageCodes
                                            .indexOf(filecode);
                                    imagePaths.remove(index);
                                    imageCodes.remove(index);
                                }
                                if (imagePaths.size() == 0) {
                                    ll_dynamic.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                });
                ll_dynamic.addView(view);
                imagePaths.add(chatMsg.getFile_path());
                imageCodes.add(filecode);
                scrollToEnd();
                ll_dynamic.setVisibility(View.VISIBLE);
            }else if(type.equals("file") || type.equals("video")){//连接视频也是作为附件处理
                // Video is treated as a plain attachment. A path already in filePaths is skipped,
                // so the same file is not added twice.
                String path = chatMsg.getFile_path();
                if (filePaths.indexOf(path) == -1) {
                    final String filecode = Utility.GetGUID();
                    View view = getLayoutInflater().inflate(
                            R.layout.renxin_send_attach, null);
                    view.setTag(filecode);
                    ImageView iv_img = (ImageView) view
                            .findViewById(R.id.iv_img);
                    TextView tv_path = (TextView) view
                            .findViewById(R.id.tv_path);
                    OnClickListener onClickListener = new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    };
                    iv_img.setOnClickListener(onClickListener);
                    tv_path.setOnClickListener(onClickListener);
                    ImageView iv_del = (ImageView) view
                            .findViewById(R.id.iv_del);
                    tv_path.setText(FileHelper.getFileName(chatMsg.getFile_path()));
                    iv_img.setImageResource(Utility
                            .showFileIcon(tv_path.getText().toString()));
                    iv_del.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (filePaths.size() > 0) {
                                        ll_attach.removeView(ll_attach
                                                .findViewWithTag(filecode));
                                        int index = fileCodes
                                                .indexOf(filecode);
                                        fileCodes.remove(index);
                                        filePaths.remove(index);
                                    }
                                    if (filePaths.size() == 0) {
                                        ll_attach.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    });
                    ll_attach.addView(view);
                    filePaths.add(path);
                    fileCodes.add(filecode);
                    scrollToEnd();
                    ll_attach.setVisibility(View.VISIBLE);
                }
            }
        }
    }



    /*
    *更新文件栏的UI
    * */
    private void onUpdateFileUi(String path) {
        // Adds one local file as an attachment row unless that exact path is already listed; the
        // GUID becomes its upload code.
        if (filePaths.indexOf(path) == -1) {
            final String filecode = Utility.GetGUID();
            View view = getLayoutInflater().inflate(
                    R.layout.renxin_send_attach, null);
            view.setTag(filecode);
            ImageView iv_img = (ImageView) view
                    .findViewById(R.id.iv_img);
            TextView tv_path = (TextView) view
                    .findViewById(R.id.tv_path);
            OnClickListener onClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            };
            iv_img.setOnClickListener(onClickListener);
            tv_path.setOnClickListener(onClickListener);
            ImageView iv_del = (ImageView) view
                    .findViewById(R.id.iv_del);
            tv_path.setText(FileHelper.getFileName(path));
            iv_img.setImageResource(Utility
                    .showFileIcon(FileHelper.getFileName(path)));
            iv_del.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (filePaths.size() > 0) {
                                ll_attach
                                        .removeView(ll_attach
                                                .findViewWithTag(filecode));
                                int index = fileCodes
                                        .indexOf(filecode);
                                fileCodes.remove(index);
                                filePaths.remove(index);
                            }
                            if (filePaths.size() == 0) {
                                ll_attach.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            });
            ll_attach.addView(view);
            fileCodes.add(filecode);
            filePaths.add(path);
            scrollToEnd();
            ll_attach.setVisibility(View.VISIBLE);
        }
    }

    /*
    *更新网盘的UI
    * */
    private void onUpdateDiskUi(NetDiskInfo info) {
        // Adds a net-disk file as an attachment that is already on the server. Its last_code is
        // the row code, the path is stored as 'attach_' plus that code so nothing is uploaded, and
        // an Info descriptor is appended to attachs so the send refers to it.
        String path = info.getName();
        if (filePaths.indexOf(path) == -1) {
            final String filecode = info.getLast_code();
            View view = getLayoutInflater().inflate(
                    R.layout.renxin_send_attach, null);
            view.setTag(filecode);
            ImageView iv_img = (ImageView) view
                    .findViewById(R.id.iv_img);
            TextView tv_path = (TextView) view
                    .findViewById(R.id.tv_path);
            OnClickListener onClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            };
            iv_img.setOnClickListener(onClickListener);
            tv_path.setOnClickListener(onClickListener);
            ImageView iv_del = (ImageView) view
                    .findViewById(R.id.iv_del);
            tv_path.setText(FileHelper.getFileName(path));
            iv_img.setImageResource(Utility
                    .showFileIcon(FileHelper.getFileName(path)));
            iv_del.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (filePaths.size() > 0) {
                                ll_attach.removeView(ll_attach
                                        .findViewWithTag(filecode));
                                int index = fileCodes
                                        .indexOf(filecode);
                                fileCodes.remove(index);
                                filePaths.remove(index);
                                for (Info attach2 : attachs) {
                                    if (attach2.getCode().equals(filecode)) {
                                        attachs.remove(attach2);
                                        break;
                                    }
                                }
                            }
                            if (filePaths.size() == 0) {
                                ll_attach.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            });
            ll_attach.addView(view);
            fileCodes.add(filecode);
            filePaths.add("attach_" + filecode);
            // look 0 maps to 'personal' and anything else to 'public'; the update time is
            // formatted as yyyy-MM-dd HH:mm:ss.
            Info attach = new Info(info.getName(), info.getLast_code(), info.getLast_size(), "netdisk", info.getLook() == 0 ? "personal" : "public", info.getCreate_uid(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(info.getLast_update_time()));
            attachs.add(attach);
            scrollToEnd();
            ll_attach.setVisibility(View.VISIBLE);
        }
    }

    /*
    *邮件的内容
    * */
    private void onUpdateMailUI() {
        // Fills subject, HTML body and attachments from a forwarded mail. Only mail files that
        // exist and are not already listed become rows.
        if (!TextUtils.isEmpty(mailTitle)) {
            et_subject.setText(mailTitle);
        }
        if (!TextUtils.isEmpty(mailContent)) {
            showHtml();
        }
        if (mailLists != null && mailLists.size() > 0) {
            for (String path : mailLists) {
                File file = new File(path);
                if (file.exists() && filePaths.indexOf(path) == -1) {
                    final String filecode = Utility.GetGUID();
                    View view = getLayoutInflater().inflate(
                            R.layout.renxin_send_attach, null);
                    view.setTag(filecode);
                    ImageView iv_img = (ImageView) view
                            .findViewById(R.id.iv_img);
                    TextView tv_path = (TextView) view
                            .findViewById(R.id.tv_path);
                    OnClickListener onClickListener = new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    };
                    iv_img.setOnClickListener(onClickListener);
                    tv_path.setOnClickListener(onClickListener);
                    ImageView iv_del = (ImageView) view
                            .findViewById(R.id.iv_del);
                    tv_path.setText(FileHelper.getFileName(path));
                    iv_img.setImageResource(Utility
                            .showFileIcon(tv_path.getText().toString()));
                    iv_del.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (filePaths.size() > 0) {
                                        ll_attach
                                                .removeView(ll_attach
                                                        .findViewWithTag(filecode));
                                        int index = fileCodes
                                                .indexOf(filecode);
                                        fileCodes.remove(index);
                                        filePaths.remove(index);
                                    }
                                    if (filePaths.size() == 0) {
                                        ll_attach.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    });
                    ll_attach.addView(view);
                    filePaths.add(path);
                    fileCodes.add(filecode);
                    scrollToEnd();
                    ll_attach.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void showHtml() {
        // Swaps the plain editor for the WebView and loads mailContent as UTF-8 HTML, so callers
        // must set mailContent first. With ll_text hidden, et_content stays empty, so onSend sends
        // mailContent with is_html 'Y'.
        WebHelper.InitWebView(webView, this);// 实例化WebView
        ll_text.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.loadData(mailContent, "text/html; charset=utf-8", "utf-8");
    }

    /**
     * 返回事件
     */
    private void goBack() {
        // Finishes without saving; the hardware back key takes the same path through onBackKey.
        finish();
    }

    /**
     * 标题栏按钮的事件
     */
    public void onToolButtonClick(View v) {
        // Back can broadcast the return-to-message-tab event before closing; the more button opens
        // popMoreMenu below itself.
        if (v.getId() == R.id.btn_back) {
            if (isRebackMessage) {// 返回消息中心定义的消息
                BroadcastHelper.getInstance().sendNativeBroadcast(this,
                        "com.taskmsg.rebackMessageTab", "");
            }
            goBack();
        } else if (v.getId() == R.id.btn_more) {
            popMoreMenu.showAsDropDown(v, 0, 0);
        }
    }

    public void onSendClick(View v) {
        onSend();
    }

    /**
     * Validates on the main thread, then sends on a worker thread. The checks run in order and the
     * first failure marks its field: an empty subject, emoji-range characters in the subject or
     * body, an empty tv_to tag, then a finish time that is not after now.
     */
    private void onSend() {// 发送
        String subject = et_subject.getText().toString();
        // tv_to's tag only gates the recipient check; the recipients actually posted come from
        // receives.
        String user_ids = tv_to.getTag().toString();
        String cc_user_ids = tv_cc.getTag().toString();
        String bcc_user_ids = tv_bcc.getTag().toString();
        String content = et_content.getText().toString();
        String requireFinishTime = tv_requireFinishTime.getText().toString();

        if (TextUtils.isEmpty(subject)) {
            et_subject.setError("请输入主题");
            et_subject.requestFocus();
        } else {
            //限制表情key
            String regex = "[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]";
            // The pattern matches a UTF-16 pair whose high surrogate is D83C or D83D followed by
            // any low surrogate, plus any character from U+2600 to U+27FF. One match in the
            // subject or body stops the send.
            Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            Matcher emojiMatcher = pattern.matcher(subject);
            if (emojiMatcher.find()) {
                et_subject.setError("主题不支持输入特殊字符");
                et_subject.requestFocus();
                return;
            }
            if (!TextUtils.isEmpty(content)) {
                emojiMatcher = pattern.matcher(content);
                if (emojiMatcher.find()) {
                    et_content.setError("内容不支持输入特殊字符");
                    et_content.requestFocus();
                    return;
                }
            }
            if (TextUtils.isEmpty(user_ids)) {
                tv_to.setError("请选择主送人");
                tv_to.requestFocus();
            } else {
                // A finish time that parses but is equal to or earlier than now is rejected. Even
                // the current minute fails, because its start is not after the present instant.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                Date reqTime = null;
                Date currTime = new Date();
                if (!TextUtils.isEmpty(requireFinishTime)) {
                    try {
                        reqTime = df.parse(requireFinishTime);
                    } catch (ParseException e) {
                        Utility.DebugError(e);
                    }
                    if (!reqTime.after(currTime)) {
                        tv_requireFinishTime.setError("要求完成时间应该在当前时间之后");
                        tv_requireFinishTime.requestFocus();
                        return;
                    }
                }

                // The dialog is posted before the worker starts, so it is queued ahead of any
                // result the worker posts later.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        pd = UIHelper.showLoadingDialog(RenXinSendActivity.this, "正在保存，请稍候...");
                    }
                });
                // The request runs off the main thread; every view update it makes goes back
                // through handler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HashMap<String, Object> args = ServerHelper
                                .createArgsMap(app, true);
                        args.put("主题", subject);
                        // Recipient and other lists are converted to arrays before they go into
                        // the argument map.
                        args.put("接收人", receives.toArray());
                        // groupType is present only for forms opened from a chat.
                        if (!TextUtils.isEmpty(curGroupType)) {
                            args.put("groupType", curGroupType);//群聊类型：dep、role
                        }
                        args.put("允许回复", allow_reply);
                        args.put("允许转发", allow_forward);
                        args.put("要求办结确认", allow_confirm);
                        args.put("允许传阅", allow_circulate);
                        args.put("允许交办", allow_hand);
                        // These counts include entries already on the server (paths starting with
                        // 'photo_' and 'attach_'), not just files still to upload.
                        args.put("attachCount", filePaths.size());
                        args.put("photoCount", imagePaths.size());
                        if (ccs.size() > 0) {
                            args.put("抄送", ccs.toArray());
                        }
                        if (bccs.size() > 0) {
                            args.put("密送", bccs.toArray());
                        }
                        // Typed text wins. The HTML body is sent, flagged is_html 'Y', only when
                        // et_content is empty.
                        if (!TextUtils.isEmpty(content)) {
                            args.put("内容", content);
                        } else if (!TextUtils.isEmpty(mailContent)) {
                            args.put("内容", mailContent);
                            args.put("is_html", "Y");
                        }
                        // The finish time is always sent, as an empty string when none is chosen.
                        args.put("要求完成时间", requireFinishTime);
                        if (attachs.size() > 0) {
                            args.put("附件", attachs.toArray());
                        }
                        if (photos.size() > 0) {
                            args.put("图片", photos.toArray());
                        }

                        if (video != null) {
                            args.put("语音", video);
                        }
                        if (location != null) {
                            HashMap<String, Object> param = new HashMap<>();
                            param.put("longitude", location.getLongitude());
                            param.put("latitude", location.getLatitude());
                            param.put("addrStr", location.getAddrStr());
                            args.put("位置", param);
                        }
                        if (!TextUtils.isEmpty(remindType)) {
                            args.put("remind_type", remindType);
                            args.put("remind_range", remindRange);
                            args.put("remind_time", remindTime);
                            args.put("remind_workdate", remind_workdate);
                            args.put("remind_users", remindUser);
                        }

                        if (tagMap != null) {
                            args.put("标签", tagMap);
                        }
                        if (dirList.size() > 0) {
                            args.put("文件夹", dirList.toArray());
                        }
                        Utility.DebugMsg("send-renxin：" + Utility.CreateGson().toJson(args ,  args.getClass()));
                        try {
                            HashMap<String, Object> map = ServerHelper
                                    .RequestService("sys",
                                            "taskmsg/send", args, app);
                            // Any code other than '0' is an error. A non-empty message from the
                            // service is shown; otherwise a generic failure text is shown.
                            if (!map.get("code").toString().equals("0")) {
                                String msg;
                                if (map.containsKey("message")
                                        && !map.get("message").toString()
                                        .equals("")) {
                                    msg = map.get("message").toString();
                                } else {
                                    msg = "保存失败";
                                }

                                final String finalMsg = msg;
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        UIHelper.dismissLoadingDialog(pd,
                                                RenXinSendActivity.this);
                                        ApplicationHelper
                                                .Alert(RenXinSendActivity.this,
                                                        finalMsg);
                                    }
                                });
                            } else {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        // isNoAudio stays true only when nothing needs uploading:
                                        // there is no local voice clip with a positive length,
                                        // every image path starts with 'photo_' and every file
                                        // path starts with 'attach_'. Example: the images
                                        // 'photo_k3' and 'a.jpg' make it false, so updateFile
                                        // runs.
                                        boolean isNoAudio = true;
                                        if(!TextUtils.isEmpty(audioFilePath) && audioSeconds > 0){
                                            isNoAudio = false;
                                        }
                                        for(String imagePath : imagePaths){
                                            if(!imagePath.startsWith("photo_")){
                                                isNoAudio = false;
                                                break;
                                            }
                                        }
                                        for(String filePath : filePaths){
                                            if(!filePath.startsWith("attach_")){
                                                isNoAudio = false;
                                                break;
                                            }
                                        }
                                        // msgId is stored before any upload, because
                                        // createFileRecordMsg and Receiver both read it.
                                        msgId = Integer.parseInt(map.get("taskmsgId").toString());//返回的发送消息id
                                        // With nothing to upload, the dialog closes and the new id
                                        // and subject are returned at once. Otherwise the dialog
                                        // stays up until Receiver has seen every upload end.
                                        if (isNoAudio) {// 不存在需上传的文件
                                            UIHelper.dismissLoadingDialog(pd,
                                                    RenXinSendActivity.this);
                                            Intent intent = new Intent();
                                            intent.putExtra("taskmsg_id", msgId);
                                            intent.putExtra("taskmsg_title", subject);
                                            setResult(Activity.RESULT_OK, intent);
                                            RenXinSendActivity.this.finish();
                                        } else {
                                            // The same taskmsgId links each uploaded file to the
                                            // new message.
                                            int app_data_id = Integer.parseInt(map.get("taskmsgId").toString());
                                            Utility.DebugMsg(app_data_id + "");
                                            updateFile(app_data_id);
                                        }
                                    }
                                });
                            }
                        } catch (final Exception e) {
                            // Network or parsing failures close the dialog and show the exception
                            // message.
                            Utility.DebugError(e);
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    UIHelper.dismissLoadingDialog(pd,
                                            RenXinSendActivity.this);
                                    ApplicationHelper.Alert(
                                            RenXinSendActivity.this,
                                            "保存时出错：" + e.getMessage());
                                }
                            });
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Saves the form as a local draft. Validation matches onSend's subject and emoji checks but
     * does not require recipients or check the finish time. The saved keys are the ones
     * onUpdateDraft reads back.
     */
    private void onSave() {// 保存草稿
        String subject = et_subject.getText().toString();
        String user_ids = tv_to.getTag().toString();
        String content = et_content.getText().toString();
        String requireFinishTime = tv_requireFinishTime.getText().toString();
        if (TextUtils.isEmpty(subject)) {
            et_subject.setError("请输入主题");
            et_subject.requestFocus();
        } else {
            //限制表情key
            String regex = "[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]";
            Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            Matcher emojiMatcher = pattern.matcher(subject);
            if (emojiMatcher.find()) {
                et_subject.setError("主题不支持输入特殊字符");
                et_subject.requestFocus();
                return;
            }
            if (!TextUtils.isEmpty(content)) {
                emojiMatcher = pattern.matcher(content);
                if (emojiMatcher.find()) {
                    et_content.setError("内容不支持输入特殊字符");
                    et_content.requestFocus();
                    return;
                }
            }
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            FileCacheHelper renxinCache = new FileCacheHelper(this);
            // A new draft gets an id equal to the number of cached drafts plus 1 and a name built
            // from the current time in milliseconds; with 4 drafts cached, the next one is id 5.
            // An opened draft keeps its id and name, so saving overwrites it.
            int draft_id = draftId;
            if (draft_id < 1) {
                draft_id = renxinCache.getFileSize("taskmsg_drafts") + 1;
                draftName = "renxin_" + System.currentTimeMillis();
            }
            HashMap<String, Object> sendArgs = new HashMap<String, Object>();
            sendArgs.put("draft_id", draft_id);
            sendArgs.put("draft_name", draftName);
            sendArgs.put("template_id", 0);
            // sender_id and sender_time are stored with the draft, alongside template_id 0.
            sendArgs.put("sender_id", app.getCurrentUser(false).getUser_id().intValue());
            sendArgs.put("sender_time", df.format(new Date()));
            // //////////////////////////////////////////////////////前台参数
            sendArgs.put("主题", subject);
            sendArgs.put("允许回复", allow_reply);
            sendArgs.put("允许转发", allow_forward);
            sendArgs.put("要求办结确认", allow_confirm);
            sendArgs.put("允许传阅", allow_circulate);
            sendArgs.put("允许交办", allow_hand);
            if (receives.size() > 0) {
                sendArgs.put("接收人", receives);
            }
            if (ccs.size() > 0) {
                sendArgs.put("抄送", ccs);
            }
            if (bccs.size() > 0) {
                sendArgs.put("密送", bccs);
            }
            // html true marks an HTML body, so onUpdateDraft shows it in the WebView again.
            if (!TextUtils.isEmpty(content)) {
                sendArgs.put("内容", content);
            } else if (!TextUtils.isEmpty(mailContent)) {
                sendArgs.put("内容", mailContent);
                sendArgs.put("html", true);
            }
            if (!TextUtils.isEmpty(requireFinishTime)) {
                sendArgs.put("要求完成时间", requireFinishTime);
            }
            if (!TextUtils.isEmpty(remindType)) {
                sendArgs.put("remind_type", remindType);
                sendArgs.put("remind_range", remindRange);
                sendArgs.put("remind_time", remindTime);
                sendArgs.put("remind_workdate", remind_workdate);
                sendArgs.put("remind_users", remindUser);
                sendArgs.put("remind_names", remindNames);
            }
            // The voice path is kept only for a local recording, so a reopened draft can still
            // play and upload it.
            if (video != null) {
                if (!TextUtils.isEmpty(audioFilePath)) {
                    sendArgs.put("语音_path", audioFilePath);
                }
                sendArgs.put("语音_second", audioSeconds);
                sendArgs.put("语音_code", audioFileCode);
            }
            // The location is stored as the whole object and read back through Gson in
            // onUpdateDraft.
            if (location != null) {
                sendArgs.put("位置", location);
            }
            if (tagMap != null) {
                sendArgs.put("标签", tagMap);
            }
            if (dirLists.size() > 0) {
                sendArgs.put("文件夹", dirLists);
            }
            // Both the paths, with their 'photo_' or 'attach_' prefixes, and the server
            // descriptors are stored, so server items can be told apart from local files when the
            // draft is reloaded.
            if (imageCodes.size() > 0) {
                sendArgs.put("图片_P", imagePaths);
                sendArgs.put("图片_F", photos);
            }
            if (fileCodes.size() > 0) {
                sendArgs.put("附件_P", filePaths);
                sendArgs.put("附件_F", attachs);
            }
            // Serialised with the same map type that onUpdateDraft uses to parse. On success a
            // toast appears and the screen closes; on an IO error the form stays open.
            String draftValue = Utility.CreateGson().toJson(sendArgs,
                    app.mapTypeToken);
            try {
                renxinCache.save("taskmsg_drafts", draftName, draftValue);
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(RenXinSendActivity.this, "保存成功",
                                Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 清除标签
     *
     * @param view
     */
    public void onTagDeleteClick(View view) {
        // Restores the arrow, hides the colour and the delete icon, resets the label to '标签', and
        // clears tagMap and currentTagId so that neither the send nor the picker sees the old tag.
        tagArrow.setVisibility(View.VISIBLE);
        tagDelete.setVisibility(View.GONE);
        tagMap = null;
        tagColor.setVisibility(View.GONE);
        tagName.setText("标签");
        currentTagId = "";
    }

    /**
     * 清除文件夹
     *
     * @param view
     */
    public void onDirDeleteClick(View view) {
        // Clears both folder lists and currentDirsIds, so the next send and draft carry no
        // folders.
        dirArrow.setVisibility(View.VISIBLE);
        dirDelete.setVisibility(View.GONE);
        dirLists.clear();
        dirList.clear();
        dirName.setText("文件夹");
        currentDirsIds = "";
    }

    /**
     * 选择标签
     *
     * @param view
     */
    public void onTagClick(View view) {
        // The tag and folder pickers share request 1005; the result's type extra tells them apart.
        onTagOrDir("标签", 1005);
    }

    /**
     * 选择文件夹
     *
     * @param view
     */
    public void onDirClick(View view) {
        onTagOrDir("文件夹", 1005);
    }

    private void onTagOrDir(String title, int requestCode) {
        // Passes an empty msgIds, the getInfo and isSend flags and, when something is already
        // chosen, a value holding the current tag id or the comma-joined folder ids.
        Intent intent = new Intent(this, RenXinMoveActivity.class);
        intent.putExtra("type", title);
        intent.putExtra("msgIds", "");
        intent.putExtra("getInfo", true);
        intent.putExtra("isSend", true);
        if (title.equals("标签") && !TextUtils.isEmpty(currentTagId)) {
            intent.putExtra("value", currentTagId);
        }
        if (title.equals("文件夹") && !TextUtils.isEmpty(currentDirsIds)) {
            intent.putExtra("value", currentDirsIds);
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * 显示抄送与秘送
     *
     * @param v
     */
    public void onCCANDBCClick(View v) {
        // Reveals both the cc and bcc rows and hides the link that opened them.
        ll_cc_bcc.setVisibility(View.GONE);
        ll_cc.setVisibility(View.VISIBLE);
        ll_bcc.setVisibility(View.VISIBLE);
    }

    public void onLineToClick(View v) {
        // tv_to is disabled only for group-chat launches, where the recipient is fixed.
        if (!tv_to.isEnabled()) {
            Toast.makeText(this, "已指定主送对象", Toast.LENGTH_SHORT).show();
        } else {
            selectObj("主送");
        }
    }

    public void onLineCCClick(View v) {
        // cc and bcc go through the same type dialog as the primary field.
        selectObj("抄送");
    }

    public void onLineBCCClick(View v) {
        selectObj("密送");
    }

    @Override
    public void onBackKey() {
        goBack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled. Request codes: 1000-1002 recipient lists, 1003
        // reminder, 1004 permissions and 1005 tag or folders. Then come the LocationMap,
        // AudioRecorder, PhotoSelector and FilesSelector codes, and finally 1006-1008 for users,
        // departments or groups from selectObj.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1000) {// 主送人
                String user_ids = "", user_names = "";
                toList.clear();
                // Requests 1000-1002 parse the 'args' JSON list and set only the field's tag and
                // text from the comma-joined ids and names. Ids 5 and 9 named A and B give the tag
                // '5,9' and the text 'A,B'; receives, ccs and bccs stay unchanged.
                toList = Utility.CreateGson()
                        .fromJson(data.getStringExtra("args"),
                                new TypeToken<ArrayList<HashMap<String, Object>>>() {
                                }.getType());
                for (HashMap<String, Object> map : toList) {
                    if (!user_ids.equals("")) {
                        user_ids += ",";
                        user_names += ",";
                    }
                    user_ids += map.get("id");
                    user_names += map.get("name");
                }
                tv_to.setTag(user_ids);
                tv_to.setText(user_names);
                tv_to.setError(null);
            } else if (requestCode == 1001) {// 抄送人
                String user_ids = "", user_names = "";
                ccList.clear();
                ccList = Utility.CreateGson()
                        .fromJson(data.getStringExtra("args"),
                                new TypeToken<ArrayList<HashMap<String, Object>>>() {
                                }.getType());
                for (HashMap<String, Object> map : ccList) {
                    if (!user_ids.equals("")) {
                        user_ids += ",";
                        user_names += ",";
                    }
                    user_ids += map.get("id");
                    user_names += map.get("name");
                }
                tv_cc.setTag(user_ids);
                tv_cc.setText(user_names);
                tv_cc.setError(null);
            } else if (requestCode == 1002) {// 密送人
                String user_ids = "", user_names = "";
                bccList.clear();
                bccList = Utility.CreateGson()
                        .fromJson(data.getStringExtra("args"),
                                new TypeToken<ArrayList<HashMap<String, Object>>>() {
                                }.getType());
                for (HashMap<String, Object> map : bccList) {
                    if (!user_ids.equals("")) {
                        user_ids += ",";
                        user_names += ",";
                    }
                    user_ids += map.get("id");
                    user_names += map.get("name");
                }
                tv_bcc.setTag(user_ids);
                tv_bcc.setText(user_names);
                tv_bcc.setError(null);
            } else if (requestCode == 1003) {// 提醒结果接收
                // A reminder result replaces all reminder fields; remind_workdate defaults to
                // true, and the display names come from the NAMES extra.
                remindType = data.getStringExtra("remind_type");
                remindRange = data.getStringExtra("remind_range");
                remindTime = data.getStringExtra("remind_time");
                remind_workdate = data.getBooleanExtra("remind_workdate", true);
                remindUser = data.getStringExtra("remind_users");
                remindNames = data.getStringExtra("NAMES");
                remindView();
                tv_remind.setText(remindNames);
                remind_image.setImageResource(android.R.drawable.ic_menu_delete);
            } else if (requestCode == 1004) {// 高级设置
                // Each permission flag falls back to 1 if its extra is missing.
                allow = data.getBooleanExtra("allow", false);
                allow_reply = data.getIntExtra("allow_reply", 1);
                allow_forward = data.getIntExtra("allow_forward", 1);
                allow_confirm = data.getIntExtra("allow_confirm", 1);
                allow_circulate = data.getIntExtra("allow_circulate", 1);
                allow_hand = data.getIntExtra("allow_hand", 1);
                Toast.makeText(this, "设置成功", Toast.LENGTH_SHORT).show();
            } else if (requestCode == 1005) {// 标签或文件夹
                // Any exception in this branch, such as from an unparsable colour, is printed and
                // the remaining updates are skipped.
                try {
                    String type = data.getStringExtra("type");
                    Lists.clear();
                    // The picker returns its full element list with a checked state, and only
                    // checked elements are applied.
                    Lists = (List<RenXinFolderElement>) data
                            .getSerializableExtra("info");
                    if (type.equals("标签")) {
                        tagArrow.setVisibility(View.GONE);
                        tagDelete.setVisibility(View.VISIBLE);
                        // Each checked element rewrites the label, colour and tagMap, so when
                        // several are checked the last one in the list is kept.
                        for (RenXinFolderElement element : Lists) {
                            if (element.isChecked()) {
                                tagName.setText(element.getName());
                                GradientDrawable tagGrad = (GradientDrawable) tagColor.getBackground();
                                if (element.getColor().toLowerCase().startsWith("rgb(")) {
                                    String rgbstr = element.getColor().toLowerCase().replace("rgb(", "").replace(")", "");
                                    String[] rgb = rgbstr.split(",");
                                    if (rgb.length < 3) {
                                        tagGrad.setColor(Color.RED);
                                    } else {
                                        tagGrad.setColor(Color.rgb(Integer.parseInt(rgb[0].trim()), Integer.parseInt(rgb[1].trim()), Integer.parseInt(rgb[2].trim())));
                                    }
                                } else if (element.getColor().length() == 7) {
                                    tagGrad.setColor(Color.parseColor(element.getColor()));
                                } else {
                                    StringBuffer buffer = new StringBuffer();
                                    buffer.append("#");
                                    for (int i = 1; i < element.getColor().length(); i++) {
                                        buffer.append(String.valueOf(element.getColor().charAt(i)));
                                        buffer.append("0");
                                    }
                                    tagGrad.setColor(Color.parseColor(buffer.toString()));
                                }
                                tagColor.setVisibility(View.VISIBLE);
                                tagMap = new HashMap<String, Object>();
                                tagMap.put("id", element.getId());
                                tagMap.put("name", element.getName());
                                tagMap.put("color", element.getColor());
                                currentTagId = element.getId() + "";
                            }
                        }
                    }
                    if (type.equals("文件夹")) {
                        dirArrow.setVisibility(View.GONE);
                        dirDelete.setVisibility(View.VISIBLE);
                        String items = "";
                        currentDirsIds = "";
                        dirLists.clear();
                        dirList.clear();
                        // The folder selection is rebuilt from scratch, then joined and stored
                        // exactly as onUpdateDraft does for drafts.
                        for (RenXinFolderElement element : Lists) {
                            if (element.isChecked()) {
                                if (!items.equals("")) {
                                    items += "、";
                                    currentDirsIds += ",";
                                }
                                items += element.getName();
                                currentDirsIds += element.getId();
                                HashMap<String, Object> mapItem = new HashMap<String, Object>();
                                mapItem.put("id", element.getId());
                                mapItem.put("name", element.getName());
                                dirLists.add(mapItem);
                                dirList.add(element.getId());
                            }
                        }
                        dirName.setText(items);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == MediaHelper.ActivityRequestCode.LocationMap
                    .value()) {
                ll_location.setVisibility(View.VISIBLE);
                String json = data.getStringExtra("location");
                location = Utility.CreateGson().fromJson(json,
                        Location.class);
                if (location != null) {
                    // Unless the picked place is the one named '我的位置', its name replaces addrStr,
                    // so the row shows the place name.
                    if (!location.getName().equals("我的位置")) {
                        location.setAddrStr(location.getName());
                    }
                    tv_location.setText(location.getAddrStr());
                    tv_location.setError(null);
                    ImageView iv_loc = (ImageView) findViewById(R.id.iv_loc);
                    iv_loc.setImageResource(R.drawable.icon_location_sel);
                    scrollToEnd();
                }
            } else if (requestCode == MediaHelper.ActivityRequestCode.AudioRecorder
                    .value()) {
                Bundle b = data.getExtras();
                audioFilePath = b.getString("path");
                // The recording is accepted only with a path, a positive length and an existing
                // non-empty file; anything else shows a toast asking for a new recording.
                audioSeconds = data.getIntExtra("second", 0);
                // Each new recording gets a new upload code.
                audioFileCode = Utility.GetGUID();
                if (!TextUtils.isEmpty(audioFilePath) && audioSeconds > 0) {
                    File file = new File(audioFilePath);
                    if (file.exists() && file.length() > 0) {
                        // ////////////////////////////////////////////////////////语音
                        video = new HashMap<>();
                        video.put("code", audioFileCode);
                        video.put("seconds", audioSeconds);
                        // showVoice sizes the bubble from audioSeconds and attaches the play
                        // handler.
                        showVoice();
                        ll_voice.setVisibility(View.VISIBLE);
                        ImageView iv_mic = (ImageView) findViewById(R.id.iv_mic);
                        iv_mic.setImageResource(R.drawable.microphone_sel);
                        scrollToEnd();
                    } else {
                        Toast.makeText(this, "录音失败,请重新进行录音!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "录音失败,请重新进行录音!", Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == MediaHelper.ActivityRequestCode.PhotoSelector
                    .value()) {
                if (data.getExtras() != null) {
                    List<PhotoModel> list = (List<PhotoModel>) data.getExtras()
                            .getSerializable("photos");
                    if (list != null && !list.isEmpty()) {
                        // Each selected photo becomes a local image row with a fresh GUID. Its
                        // delete handler updates only imagePaths and imageCodes, since no server
                        // descriptor exists for it.
                        for (final PhotoModel photo : list) {
                            final String filecode = Utility.GetGUID();
                            View view = getLayoutInflater().inflate(
                                    R.layout.renxin_send_image, null);
                            view.setTag(filecode);
                            ImageView iv_img = (ImageView) view
                                    .findViewById(R.id.iv_img);
                            TextView tv_path = (TextView) view
                                    .findViewById(R.id.tv_path);
                            ImageView iv_del = (ImageView) view
                                    .findViewById(R.id.iv_del);
                            tv_path.setText(FileHelper
                                    .getFileNameNoEx(FileHelper
                                            .getFileName(photo
                                                    .getOriginalPath())));
                            iv_img.setImageURI(Uri
                                    .parse(photo.getOriginalPath()));
                            OnClickListener onClickListener = new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ApplicationHelper.openImage(
                                            RenXinSendActivity.this,
                                            photo.getOriginalPath());
                                }
                            };
                            iv_img.setOnClickListener(onClickListener);
                            tv_path.setOnClickListener(onClickListener);
                            iv_del.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (imagePaths.size() > 0) {
                                                ll_dynamic
                                                        .removeView(ll_dynamic
                                                                .findViewWithTag(filecode));
                                                int index = imageCodes
                                                        .indexOf(filecode);
                                                imagePaths.remove(index);
                                                imageCodes.remove(index);
                                            }
                                            if (imagePaths.size() == 0) {
                                                ll_dynamic
                                                        .setVisibility(View.GONE);
                                            }
                                        }
                                    });
                                }
                            });
                            ll_dynamic.addView(view);
                            // The original file path is what addImage uploads after sending.
                            imagePaths.add(photo.getOriginalPath());
                            imageCodes.add(filecode);
                            scrollToEnd();
                        }
                        if (list.size() > 0) {
                            ll_dynamic.setVisibility(View.VISIBLE);
                        } else {
                            ll_dynamic.setVisibility(View.GONE);
                        }
                    }
                }
            } else if (requestCode == MediaHelper.ActivityRequestCode.FilesSelector.value()) {
                if (data != null) {
                    // Missing or zero-length files are reported by a toast and skipped, and a path
                    // already listed is skipped silently. The rest become local attachment rows
                    // with fresh GUIDs.
                    List<String> list = (List<String>) data
                            .getSerializableExtra("data");
                    ll_attach.setVisibility(View.VISIBLE);
                    for (String path : list) {
                        File file = new File(path);
                        if (file.exists() && file.length() != 0) {
                            int index = filePaths.indexOf(path);
                            if (index == -1) {
                                final String filecode = Utility.GetGUID();
                                View view = getLayoutInflater().inflate(
                                        R.layout.renxin_send_attach, null);
                                view.setTag(filecode);
                                ImageView iv_img = (ImageView) view
                                        .findViewById(R.id.iv_img);
                                TextView tv_path = (TextView) view
                                        .findViewById(R.id.tv_path);
                                OnClickListener onClickListener = new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                };
                                iv_img.setOnClickListener(onClickListener);
                                tv_path.setOnClickListener(onClickListener);
                                ImageView iv_del = (ImageView) view
                                        .findViewById(R.id.iv_del);
                                tv_path.setText(file.getName());
                                iv_img.setImageResource(Utility
                                        .showFileIcon(file.getName()));
                                iv_del.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (filePaths.size() > 0) {
                                                    ll_attach
                                                            .removeView(ll_attach
                                                                    .findViewWithTag(filecode));
                                                    int index = fileCodes
                                                            .indexOf(filecode);
                                                    fileCodes.remove(index);
                                                    filePaths.remove(index);
                                                }
                                                if (filePaths.size() == 0) {
                                                    ll_attach
                                                            .setVisibility(View.GONE);
                                                }
                                            }
                                        });
                                    }
                                });
                                ll_attach.addView(view);
                                filePaths.add(path);
                                fileCodes.add(filecode);
                                scrollToEnd();
                            }
                        } else {
                            Toast.makeText(this, "文件[" + file.getName()+ "] 内容为空,无法上传!", Toast.LENGTH_SHORT).show();
                        }
                    }
                    //处理网盘选取结果
                    if(data.hasExtra("netdisk")){
                        // Net-disk picks returned alongside local files go through onUpdateDiskUi,
                        // which adds them as server references.
                        List<NetDiskInfo> diskList = (List<NetDiskInfo>) data
                                .getSerializableExtra("netdisk");
                        for(NetDiskInfo info : diskList){
                            onUpdateDiskUi(info);
                        }
                    }
                }
            } else if (requestCode == 1006) {// 用户
                // The user and department selectors return a JSON list in args; dealObject builds
                // the recipient entries from it.
                String objstr = data.getStringExtra("args");
                if (!TextUtils.isEmpty(objstr)) {
                    dealObject("user", objstr, "");
                }
            } else if (requestCode == 1007) {// 部门
                String objstr = data.getStringExtra("args");
                if (!TextUtils.isEmpty(objstr)) {
                    dealObject("dep", objstr, "");
                }
            } else if (requestCode == 1008) {// 群组
                // Group selector: any type other than 'role' is sent as 'group'. With no id,
                // dealObject gets an empty type, builds no entries and so empties the selected
                // field's recipient list.
                String id = data.getStringExtra("groupId");
                String type = data.getStringExtra("groupType");
                String name = data.getStringExtra("groupName");
                if (!TextUtils.isEmpty(id)) {
                    Utility.DebugMsg(id + "---" + type + "----" + name);
                    if (!type.equals("role")) {
                        type = "group";
                    }
                    dealObject(type, id, name);
                } else {
                    dealObject("", id, name);
                }
            }
        }
    }

    /**
     * 处理不同类型的对象
     */
    private void dealObject(String type, String objstr, String name) {
        // selectObj holds '<kind>,<field>' set by selectObj(), and index 1 names the field to
        // replace; for example, '部门,抄送' updates tv_cc and ccs.
        String[] items = selectObj.split(",");
        Gson gson = Utility.CreateGson();
        String user_ids = "", user_names = "";
        taskmsgList.clear();
        // user and dep results are JSON lists, and each element becomes {id, name, type}. group
        // and role results are a single numeric id plus the name passed in.
        if ((type.equals("user") || type.equals("dep"))) {
            ArrayList<HashMap<String, Object>> taskmsgListCur = gson
                    .fromJson(objstr,
                            new TypeToken<ArrayList<HashMap<String, Object>>>() {
                            }.getType());
            for (HashMap<String, Object> map2 : taskmsgListCur) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("id", map2.get("id"));
                map.put("name", map2.get("name"));
                map.put("type", type);
                taskmsgList.add(map);
                if (!user_ids.equals("")) {
                    user_ids += ",";
                    user_names += ",";
                }
                user_ids += map2.get("id");
                user_names += map2.get("name");
            }
        } else if (type.equals("group") || type.equals("role")) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("id", Integer.parseInt(objstr));
            map.put("name", name);
            map.put("type", type);
            taskmsgList.add(map);
            user_ids += objstr;
            user_names += name;
        }
        // The field's tag is 'type;objstr' when client_not_cache_org is 1, where objstr is the raw
        // JSON for users and departments or the id for groups; otherwise it is the comma-joined
        // ids. The field's list is replaced wholesale by taskmsgList.
        if (items[1].equals("主送")) {
            if (localUser.getClient_not_cache_org() == 1) {
                tv_to.setTag(type + ";" + objstr);
            } else {
                tv_to.setTag(user_ids);
            }
            tv_to.setText(user_names);
            tv_to.setError(null);
            receives.clear();
            receives.addAll(taskmsgList);
        } else if (items[1].equals("抄送")) {
            if (localUser.getClient_not_cache_org() == 1) {
                tv_cc.setTag(type + ";" + objstr);
            } else {
                tv_cc.setTag(user_ids);
            }
            tv_cc.setText(user_names);
            tv_cc.setError(null);
            ccs.clear();
            ccs.addAll(taskmsgList);
        } else if (items[1].equals("密送")) {
            if (localUser.getClient_not_cache_org() == 1) {
                tv_bcc.setTag(type + ";" + objstr);
            } else {
                tv_bcc.setTag(user_ids);
            }
            tv_bcc.setText(user_names);
            tv_bcc.setError(null);
            bccs.clear();
            bccs.addAll(taskmsgList);
        }
        Utility.DebugMsg(gson.toJson(taskmsgList));
    }

    /**
     * Created in onCreate; MediaHelper calls it when playback of the clip ends.
     */
    private VoicePlayListener voicePlayListener;
    /**
     * True while the clip plays. The bubble's click stops playback when this is set and starts it
     * otherwise.
     */
    private boolean playing;

    /**
     * Shows the bubble only when there is a local path and a non-zero length. Otherwise it removes
     * the right padding, hides the bubble, clears the seconds label and detaches the click
     * handler.
     */
    private void showVoice() {
        if (!TextUtils.isEmpty(audioFilePath) && audioSeconds != 0) {
            // 显示语音按钮
            setVoiceView();
        } else {
            // 否则，不显示语音按钮
            iv_voice.setPadding(iv_voice.getPaddingLeft(), iv_voice.getPaddingTop(), 0, iv_voice.getPaddingBottom());
            iv_voice.setVisibility(View.GONE);
            tv_second.setText("");
            iv_voice.setOnClickListener(null);
        }
    }

    public void setVoiceView() {
        // The bubble's right padding grows by 10 dp per second, minus 5 dp, capped at 150 dp. Four
        // seconds gives 35 dp, while 20 seconds would give 195 dp and is capped at 150 dp.
        int len = DensityHelper.dip2px(this, audioSeconds * 10) - DensityHelper.dip2px(this, 5);
        if (len > DensityHelper.dip2px(this, 150)) {
            len = DensityHelper.dip2px(this, 150);
        }
        iv_voice.setPadding(iv_voice.getPaddingLeft(), iv_voice.getPaddingTop(), len, iv_voice.getPaddingBottom());// 根据声音的时间长度，算出padding
        tv_second.setText(audioSeconds + "″");
        iv_voice.setVisibility(View.VISIBLE);

        iv_voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Clips known only by their server code have no audioFilePath, so tapping them
                // does nothing.
                if (!TextUtils.isEmpty(audioFilePath)) {
                    try {
                        if (playing) {
                            MediaHelper.StopVoicePlay(RenXinSendActivity.this);
                            iv_voice.setImageResource(R.drawable.voice_play_left_3);
                            playing = false;
                        } else {
                            int stream;
                            // 开启听筒设置时使用听筒模式播放
                            String chatVoiceCall = app.getCurrentUser(false).settings.get("chatVoiceCall").getValue();
                            // Stream 1 is used when the user's chatVoiceCall setting parses as
                            // true, and stream 0 otherwise.
                            if (Boolean.parseBoolean(chatVoiceCall)) {
                                stream = 1;
                            } else {
                                stream = 0;
                            }

                            // The animated drawable is started from a post, so it runs after the
                            // drawable has been set on the view.
                            iv_voice.setImageResource(R.drawable.voice_from_icon_anim);
                            final AnimationDrawable anim = (AnimationDrawable) iv_voice.getDrawable();
                            iv_voice.post(new Runnable() {
                                @Override
                                public void run() {
                                    anim.start();
                                }
                            });
                            // 播放语音
                            MediaHelper.PlayVoiceFile(audioFilePath, stream, RenXinSendActivity.this, voicePlayListener);
                            playing = true;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 显示大图
     */
    public void browseNetImage(String imageUrl) {
        // Passes the file code as the single entry of image_urls, with index 0 and the flag 'web',
        // to the full-size viewer.
        List<String> networkImage = new ArrayList<String>();
        networkImage.add(imageUrl);
        Intent intent = new Intent(this, RenXinImageViewActivity.class);
        intent.putExtra("image_urls", (Serializable) networkImage);
        intent.putExtra("image_index", 0);
        intent.putExtra("image_flag", "web");
        startActivity(intent);
    }

    /**
     * Turns remindType, remindRange and remindTime into the summary shown in tv_remind_users.
     * Codes 00-04 are one-off (00 at remindTime, 01-04 fixed lead times), and codes 10-13 repeat
     * daily, weekly, monthly or yearly; unknown codes give empty text. Example: '12' with range
     * '15' and time '09:00' gives '每月15号09:00提醒'.
     */
    public void remindView() {
        String result = "";
        if (remindType.equals("00")) {
            result = remindTime + "提醒";
        } else if (remindType.equals("01")) {
            result = "提前10分钟提醒";
        } else if (remindType.equals("02")) {
            result = "提前30分钟提醒";
        } else if (remindType.equals("03")) {
            result = "提前1小时提醒";
        } else if (remindType.equals("04")) {
            result = "提前1天提醒";
        } else if (remindType.equals("10")) {
            result = "每天" + remindTime + "提醒";
        } else if (remindType.equals("11")) {
            result = "每周" + remindRange + remindTime + "提醒";
        } else if (remindType.equals("12")) {
            result = "每月" + remindRange + "号" + remindTime + "提醒";
        } else if (remindType.equals("13")) {
            // Code 13 needs a 'month-day' range; for example, '3-8' fills 3 as the month and 8 as
            // the day.
            String md[] = remindRange.split("-");
            result = "每年" + md[0] + "月" + md[1] + "日" + remindTime + "提醒";
        }
        tv_remind_users.setText(result);
    }

    /**
     * Starts every pending upload for the new message: the voice clip first, then each local image
     * and attachment with its paired code. The add methods themselves skip entries that are
     * already on the server.
     */
    private void updateFile(int app_data_id) {
        addVoice(app_data_id);
        for (int i = 0; i < imagePaths.size(); i++) {
            addImage(imagePaths.get(i), imageCodes.get(i), app_data_id);
        }
        for (int i = 0; i < filePaths.size(); i++) {
            addAttach(filePaths.get(i), fileCodes.get(i), app_data_id);
        }
    }

    /**
     * Codes of uploads still running. onSend's upload check uses the same conditions as addVoice,
     * addImage and addAttach, so updateFile always registers at least one code here, and Receiver
     * finishes the screen when the map becomes empty.
     */
    private HashMap uploadings = new HashMap();

    public void addImage(String path, String filecode, int app_data_id) {
        // A 'photo_' path is a server image and needs no upload. A local image is uploaded as
        // taskmsg.photo under its code, marked pending and logged.
        if (!path.startsWith("photo_")) {
            IMHelper.uploadAttach(app,"taskmsg.photo",path,filecode,app_data_id,false);
            uploadings.put(filecode, "Y");
            setFileRecord("image", path);
        }
    }

    public void addAttach(String path, String filecode, int app_data_id) {
        // Same for attachments: 'attach_' paths are skipped, and other files are uploaded as
        // taskmsg.file.
        if (!path.startsWith("attach_")) {
            IMHelper.uploadAttach(app,"taskmsg.file",path,filecode,app_data_id,false);
            uploadings.put(filecode, "Y");
            setFileRecord("file", path);
        }
    }

    public void addVoice(int app_data_id) {
        // Uploads only a local clip with a positive length, as taskmsg.voice under audioFileCode.
        if (!TextUtils.isEmpty(audioFilePath) && audioSeconds > 0) {
            IMHelper.uploadAttach(app,"taskmsg.voice",audioFilePath, audioFileCode, app_data_id, false);
            uploadings.put(audioFileCode, "Y");
            setFileRecord("voice", audioFilePath);
        }
    }

    private void setFileRecord(String type, String path) {
        // Logs one local record per upload with its type, path, file size and file name; the size
        // is 0 if the file is missing, which is what File.length() returns.
        File file = new File(path);
        File_record msg = createFileRecordMsg();
        msg.setType(type);
        msg.setFile_path(path);
        msg.setFile_size(file.length());
        msg.setFile_name(file.getName());
        recordDao.insert(msg);
    }

    private File_record createFileRecordMsg() {
        // Each record gets a new GUID id, the current user's org and user ids, msgId as the group
        // id and the subject as the group name, so msgId must already hold the new message id.
        File_record msg = new File_record();
        msg.setId(Utility.GetGUID());// 设置记录ID
        msg.setOrg_id(app.getCurrentUser(false).getOrg_id());
        msg.setUser_id(app.getCurrentUser(false).getUser_id());
        msg.setOther_id(0);
        msg.setGroup_id(msgId);
        msg.setGroup_name(et_subject.getText().toString());
        msg.setCreate_time(new Date());// 设置系统当前时间
        msg.setCategory("任讯");
        return msg;
    }

    /**
     * Finish and failure broadcasts are treated the same: either one removes the file code in args
     * from uploadings. When nothing remains pending, the screen waits 500 ms, closes the dialog
     * and returns the new id and subject.
     */
    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                switch (intent.getAction()) {
                    case "com.taskmsg.attachmentUploadFinish":
                    case "com.taskmsg.attachmentUploadFail":
                        String filecode = intent.getStringExtra("args");
                        if (uploadings.containsKey(filecode)) {
                            uploadings.remove(filecode);
                        }
                        // A broadcast for a code that is not in the map still runs this empty
                        // check.
                        if (uploadings.size() == 0) {
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    UIHelper.dismissLoadingDialog(pd,
                                            RenXinSendActivity.this);
                                    Intent i = new Intent();
                                    i.putExtra("taskmsg_id", msgId);
                                    i.putExtra("taskmsg_title", et_subject.getText().toString());
                                    RenXinSendActivity.this.setResult(Activity.RESULT_OK, i);
                                    RenXinSendActivity.this.finish();
                                }
                            }, 500);
                        }
                        break;
                }
            } catch (Exception e) {
                Utility.DebugError(e);
            }
        }
    }

    /**
     * Shows or hides the bottom navigation along with the soft keyboard. A zero old or new bottom
     * is ignored; a bottom that moves up by more than keyHeight hides the navigation, and one that
     * moves down by more shows it. Example with keyHeight 640: a bottom moving from 1800 to 1000
     * hides it, and from 1000 to 1800 shows it.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right,
                               int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        //现在认为只要控件将Activity向上推的高度超过了1/3屏幕高，就认为软键盘弹起
        if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom > keyHeight)) {
            ll_navigation.setVisibility(View.GONE);
        } else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom > keyHeight)) {
            ll_navigation.setVisibility(View.VISIBLE);
        }
    }

    private void scrollToEnd() {
        // Posted so the scroll runs after the current caller has finished adding its rows.
        handler.post(new Runnable() {
            public void run() {
                scrollview.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }
    /**
     * Defines the two more-menu entries, send and save draft, each a map of icon, label and click
     * listener, and hands them to createMoreMenu.
     */
    public void onSelect(){
        List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("img", R.drawable.icon_add);
        // The spaces inside labels stay in the popup; createMoreMenu strips them only in the
        // single-entry text-button case.
        map.put("text", "发        送");
        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSend();
            }
        };
        map.put("onClick", onClickListener);
        dataList.add(map);
        map = new HashMap<String, Object>();
        map.put("img", R.drawable.icon_add);
        map.put("text", "保 存 草 稿");
        onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSave();
            }
        };
        map.put("onClick", onClickListener);
        dataList.add(map);
        createMoreMenu(dataList);
    }

    /**
     * 创建更多弹出页
     *
     * @param dataList
     */
    @Override
    public void createMoreMenu(List<Map<String, Object>> dataList) {
        // Configures the title-bar more button from dataList. It stays hidden for no entries,
        // becomes a direct button for one entry (showing its icon if present, else its label
        // without spaces), and opens a popup list for two or more.
        final Button btnMore = (Button) findViewById(R.id.btn_more);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToolButtonClick(btnMore);
            }
        });
        btnMore.setText("");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
        // Starts hidden and becomes visible only in the one-entry and multi-entry branches.
        btnMore.setVisibility(View.INVISIBLE);
        if (dataList.size() == 0) {
            return;
        } else if (dataList.size() == 1) {
            HashMap<String, Object> menu = (HashMap<String, Object>) dataList.get(0);
            Integer iconId = (Integer) menu.get("img");
            if (iconId == null) {
                String text = menu.get("text").toString().replaceAll(" ", ""); //去掉空格
                btnMore.setText(text);
                btnMore.setCompoundDrawables(null, null, null, null);
            } else {//显示一个标识
                btnMore.setText("");
                Drawable drawable = this.getResources().getDrawable(iconId);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                btnMore.setCompoundDrawables(null, null, drawable, null);
            }
            OnClickListener onClickListener = (OnClickListener) menu.get("onClick");
            // With one entry, the button runs that entry's listener directly, replacing the
            // listener set above.
            btnMore.setOnClickListener(onClickListener);
            btnMore.setVisibility(View.VISIBLE);
        } else {//显示弹出窗口
            View view = LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.popupwindow_moremenu, null);
            //将list配置给listview
            ListView lv_more = (ListView) view.findViewById(R.id.list_moremenu);
            // SimpleAdapter binds each map's img and text to the row's image and label views.
            SimpleAdapter adp = new SimpleAdapter(this, dataList,
                    R.layout.listview_moremenu, new String[]{"img", "text"}, new int[]{
                    R.id.img_mormenu, R.id.txt_mormenu});
            lv_more.setAdapter(adp);
            //item 点击操作
            lv_more.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Runs the chosen entry's listener, then closes the popup unless the activity
                    // is already finishing.
                    OnClickListener onClickListener = (OnClickListener) dataList.get(position).get("onClick");
                    onClickListener.onClick(v);
                    if (RenXinSendActivity.this != null && !RenXinSendActivity.this.isFinishing()) {
                        popMoreMenu.dismiss();
                    }
                }
            });
            popMoreMenu = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            popMoreMenu.setFocusable(true);
            popMoreMenu.setOutsideTouchable(true);
            // A background drawable together with outside-touchable lets taps outside the popup
            // close it.
            popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
            btnMore.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 注销广播
     */
    @Override
    protected void onDestroy() {
        // Unregistering throws if the receiver is not registered; that error is logged and
        // ignored.
        super.onDestroy();
        try {
            if (receiver != null) {
                unregisterReceiver(receiver);
            }
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }


    /**
     * 选择消息对象
     *
     * @param type
     */
    private void selectObj(final String type) {
        // Asks which kind of target to pick for the given field, then opens the user selector
        // (request 1006), the department selector (1007) or the group list (1008). It passes the
        // field's current tag as the preselected ids and records '<kind>,<field>' in selectObj for
        // dealObject.
        String[] items = {"选择人员", "选择部门", "选择群组"};
        DialogHelper dialog = new DialogHelper(this);
        dialog.setDialogTitle(type);
        dialog.showDialogList(items,
                new DialogHelper.OnChoiceDialogListener() {
                    @Override
                    public void onClick(int i) {
                        // 选中的值：主送
                        String ids = tv_to.getTag().toString();
                        // ids defaults to tv_to's tag and switches to the cc or bcc tag for those
                        // fields.
                        if (type.equals("抄送")) {
                            ids = tv_cc.getTag().toString();
                        } else if (type.equals("密送")) {
                            ids = tv_bcc.getTag().toString();
                        }
                        if (items[i].equals("选择人员")) {
                            selectObj = "人员," + type;
                            ApplicationHelper.openUserSelector(
                                    RenXinSendActivity.this, "选择" + type + "人", ids, null,
                                    false, true, true, true, 1006);
                        } else if (items[i].equals("选择部门")) {
                            selectObj = "部门," + type;
                            ApplicationHelper.openDepSelector(RenXinSendActivity.this,
                                    "选择部门", ids, true, true, true, 1007);
                        } else if (items[i].equals("选择群组")) {
                            selectObj = "群组," + type;
                            Intent intent = new Intent(RenXinSendActivity.this,
                                    ListGroupActivity.class);
                            intent.putExtra("selectMode", true);
                            intent.putExtra("isShowDep", false);
                            intent.putExtra("isShowTemp", false);
                            intent.putExtra("ids", ids);
                            startActivityForResult(intent, 1008);
                        }
                    }
                });
    }
}

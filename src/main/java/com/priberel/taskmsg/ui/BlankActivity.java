/*
 * Hosts one web page in a WebView and gives that page native features: uploads and downloads,
 * pickers, audio, location, Wi-Fi info, shake, screen orientation, a title-bar menu and WeChat
 * Pay. The start URL comes from intent extras; relative paths go to the server or the bundled
 * assets, and remote URLs get a session id and user placeholders filled in. Most public methods
 * take a callback function name and answer by running script through WebHelper.CallJs. Long
 * operations report back through broadcasts: the inner Receiver matches them against the shared
 * fileCode, imageCode, audioCode, pdfCode and dialog fields and then closes the dialog or runs the
 * stored callback. The multi-function input bar has to be set up by showMultiFuncsInputBar before
 * its grid, send button, recorder or picker results can reach the page through the callbacks list.
 */
package com.priberel.taskmsg.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.google.gson.Gson;
import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.audio.AudioRecorder;
import com.priberel.taskmsg.audio.RecordButton;
import com.priberel.taskmsg.bean.Location;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.keyboard.XhsEmoticonsKeyBoardBar;
import com.priberel.taskmsg.keyboard.bean.EmoticonBean;
import com.priberel.taskmsg.keyboard.view.EmoticonsToolBarView;
import com.priberel.taskmsg.keyboard.view.I.IView;
import com.priberel.taskmsg.plugin.UploadAdapter;
import com.priberel.taskmsg.plugin.UploadElement;
import com.priberel.taskmsg.ui.chat.AppBean;
import com.priberel.taskmsg.ui.chat.AppsAdapter;
import com.priberel.taskmsg.ui.chat.EmoticonsUtils;
import com.priberel.taskmsg.ui.more.App;
import com.priberel.taskmsg.ui.more.ReadPdf;
import com.priberel.taskmsg.util.AppBadgeHelper;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.DensityHelper;
import com.priberel.taskmsg.util.FileHelper;
import com.priberel.taskmsg.util.IMHelper;
import com.priberel.taskmsg.util.LocationHelper;
import com.priberel.taskmsg.util.MediaHelper;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.OrientoinHelper;
import com.priberel.taskmsg.util.SecurityHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.ShakeHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;
import com.priberel.taskmsg.util.WebHelper;
import com.priberel.taskmsg.util.listener.HttpUploadAttachListener;
import com.priberel.taskmsg.wxapi.WxUtil;
import com.photoselector.model.PhotoModel;
import com.photoselector.util.CommonUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The activity is its own touch listener and gesture listener, so every touch on the WebView goes
 * through one GestureDetector and then to the gesture methods at the end of the class.
 */
public class BlankActivity extends WebViewActivity implements View.OnTouchListener,GestureDetector.OnGestureListener {
    /**
     * Used both in the unified-order parameters and in the PayReq built by getPayReq and
     * showWxPayByServer, so both requests carry the same app id.
     */
    private static final String WXAppID = "YOUR_WX_APP_ID";
    /**
     * Merchant id sent as mch_id in the unified order and as partnerId in the signed PayReq.
     */
    private static final String mch_id = "YOUR_WX_MCH_ID";
    /**
     * Set at the end of onCreate, so it holds whichever instance was created last.
     */
    public static BlankActivity bt ;
    /**
     * Both come from intent extras and default to false; isRemote picks server or asset URLs and
     * turns on session-id and placeholder handling.
     */
    public Boolean isRemote, isZoom;
    String url;
    String defaultBackText, defaultTitle;
    /**
     * Two comma-separated items, for example "h,e": "h" asks for reverse landscape, anything else
     * reverse portrait, and a second item of "e" enables OrientoinHelper.
     */
    public String screenMode;
    /**
     * Starts false, so swipe-to-go-back in onFling does nothing until this field is set to true.
     */
    public boolean enableFling = false;
    /**
     * When false, goBack skips WebView history and finishes the activity.
     */
    public Boolean enableBack = true;
    /**
     * When set and the WebView has history, goBack calls this script function with no arguments
     * instead of navigating back.
     */
    public String backKeyJsListener;
    MeansApplication app;
    Handler handler = null;
    private LinearLayout ll_error;
    private Button btnBack;
    private Button btnMore;
    private ProgressBar pb_loading;
    LayoutInflater inflater;
    GestureDetector detector;
    /**
     * uploadDialog is shared by uploadAttach, uploadToUrl and downloadFromUrl, and the Receiver's
     * upload branches act only while it is showing; downloadDialog is driven by the
     * attachmentDownload broadcasts; pd is the loading dialog shown while a WeChat order is
     * submitted.
     */
    private ProgressDialog uploadDialog, downloadDialog, pd;
    /**
     * fileCode is the code of the transfer now in progress, and the Receiver ignores broadcasts
     * whose code differs; imageCode, audioCode and pdfCode mark a file to open once its download
     * finishes and are cleared after use.
     */
    private String fileCode, imageCode, audioCode, pdfCode;
    private Receiver receiver;
    private ShakeHelper sh;
    private OrientoinHelper orientoinHelper;
    /**
     * Index 0 holds the text-send callback or the word "text", index 1 the audio callback or the
     * word "audio", and from index 2 one entry per enabled grid feature, in the same order as
     * choices.
     */
    private List<String> callbacks = new ArrayList<String>();
    /**
     * Names of the enabled grid features, such as "onTakePhoto", matched against the
     * apps_func_callback array to build the grid items.
     */
    private List<String> choices = new ArrayList<>();
    private XhsEmoticonsKeyBoardBar kv_bar;
    private AppsAdapter adapter;
    /**
     * Grid position last tapped; picker results and the location listener send their data to
     * callbacks.get(currentId + 2).
     */
    private int currentId;
    private ArrayList<AppBean> mAppBeanList = new ArrayList<AppBean>();
    /**
     * Maps a prepay id to the callback to run when the matching payment-result broadcast arrives.
     */
    private HashMap<String, String> wxProcessor = new HashMap<String, String>();
    private IWXAPI wxapi;
    /**
     * Decoded unified-order reply; it is written on the worker thread in getWXHttp and read on the
     * main thread by the posted runnable and by getPayReq.
     */
    private Map<String, String> resultMap;
    /**
     * Number of items in the multi-upload dialog that have finished; when it reaches the adapter's
     * count, the dialog closes and the callback runs.
     */
    private int uploadCount = 0;
    private AlertDialog uploadsDialog;
    private ArrayList<UploadElement> uploadElements;
    private UploadAdapter uploadAdapter;

    /**
     * Both are set only when createMoreMenu receives two or more entries.
     */
    List<Map<String, Object>> moreMenuList;
    PopupWindow popMoreMenu;
    private ListView uploadsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requests hardware acceleration for this window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // Resize mode keeps the input bar above the soft keyboard, and the hidden state stops the
        // keyboard from opening when the activity starts.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_blank);
        handler = new Handler();
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Intent myIntent = getIntent();
        isRemote = myIntent.getBooleanExtra("isRemote", false);
        isZoom=myIntent.getBooleanExtra("isZoom", false);
        url = myIntent.getStringExtra("url");
        defaultBackText = myIntent.getStringExtra("defaultBackText");
        defaultTitle = myIntent.getStringExtra("defaultTitle");
        screenMode = myIntent.getStringExtra("screenMode");
        app = Utility.GetApplication(this);
        ll_error = (LinearLayout) this.findViewById(R.id.error);
        btnMore = (Button) this.findViewById(R.id.btn_more);
        btnBack = (Button) this.findViewById(R.id.btn_back);
        // Back text is cut to 8 units and the title to 16 through Utility.ToLength.
        btnBack.setText(Utility.ToLength(defaultBackText,8));
        TextView txtTitle = (TextView) this.findViewById(R.id.txt_title);
        txtTitle.setText(Utility.ToLength(defaultTitle,16));
        pb_loading=(ProgressBar) this.findViewById(R.id.pb_loading);
        webView = (WebView) this.findViewById(R.id.webViewBlank);
        // The settings below are applied after InitWebView, so these zoom and viewport choices are
        // the ones that stay in force.
        WebHelper.InitWebView(webView, this);
        WebSettings ws=webView.getSettings();
        // Without zoom, the page lays out at device width with no wide viewport; with zoom, pinch
        // zoom works, the on-screen zoom buttons are hidden, and the page starts zoomed out to fit
        // the screen.
        if (!this.isZoom) {
            ws.setSupportZoom(false);//设置是否支持缩放
            ws.setUseWideViewPort(false);
            ws.setLoadWithOverviewMode(false);
        } else {
            ws.setSupportZoom(true);
            ws.setBuiltInZoomControls(true);
            ws.setDisplayZoomControls(false); //隐藏缩放按钮
            ws.setUseWideViewPort(true);//将图片调整到适合webview的大小
            ws.setLoadWithOverviewMode(true);// 缩放至屏幕的大小
        }
        // Example: "h,e" gives reverse landscape plus an enabled OrientoinHelper, and "v,d" gives
        // reverse portrait with no helper.
        if (!TextUtils.isEmpty(this.screenMode)) {
            String[] item = this.screenMode.split(",");
            if (item[0].equals("h")) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            } else {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            }
            if (item[1].equals("e")) {
                orientoinHelper = new OrientoinHelper(this);
                orientoinHelper.enable();
            }
        }
        // The detector sends its callbacks to this activity's GestureDetector.OnGestureListener
        // methods.
        this.detector = new GestureDetector(this);
        this.detector.setIsLongpressEnabled(true);
        // onTouch returns the detector's result; because the gesture callbacks return false, the
        // WebView still scrolls and takes taps itself.
        this.webView.setOnTouchListener(this);
        this.webView.setLongClickable (true);
        // Created with no app id; registerApp is called right before each payment request is sent.
        wxapi = WXAPIFactory.createWXAPI(this, null);
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            if (this.isRemote == true) {
                url = app.getServerUrl() + url;
            } else {
                url = "file:///android_asset/www/" + url;
            }
        }
        if (this.isRemote == true) {
            Utility.URLRequest(url);
            // The session id is added only if the URL has none yet and the session is not empty;
            // "&" is used when a query already exists, so "x.html?id=3" becomes
            // "x.html?id=3&sessionId=S".
            if (!url.contains("?sessionId=") && !url.contains("&sessionId=") && !TextUtils.isEmpty(app.getSessionId())) {
                if(url.contains("?")){
                    url = url + "&sessionId=" + app.getSessionId();
                }else{
                    url = url + "?sessionId=" + app.getSessionId();
                }
            }
            // Each {name} placeholder in the URL is replaced with the current user's field; the
            // braces are escaped because replaceAll takes a regular expression.
            Local_user currentUser = app.getCurrentUser(false);
            if (currentUser != null) {
                try {
                    url = url.replaceAll("\\{userId\\}", currentUser.getUser_id().toString());
                    url = url.replaceAll("\\{userName\\}", currentUser.getName());
                    url = url.replaceAll("\\{userCode\\}", currentUser.getUser_code());
                    url = url.replaceAll("\\{loginName\\}", currentUser.getLoginname());
                    url = url.replaceAll("\\{password\\}", currentUser.getPassword());
                    url = url.replaceAll("\\{encryptPwd\\}", currentUser.getEncryptPassword());
                    url = url.replaceAll("\\{orgId\\}", currentUser.getOrg_id().toString());
                    url = url.replaceAll("\\{orgCode\\}", currentUser.getOrg_code());
                    // DES-encrypts "orgCode,userCode,password,millis"; the timestamp makes the
                    // value different on every load.
                    String encryptUserInfo = SecurityHelper.EncryptDES(currentUser.getOrg_code() + "," + currentUser.getUser_code() + "," + currentUser.getPassword() + "," + System.currentTimeMillis(), "YOUR_DES_KEY");
                    url = url.replaceAll("\\{encryptUserInfo\\}", encryptUserInfo);
                } catch (Exception ex) {
                    // A failure in any substitution stops the remaining ones, and the URL is
                    // loaded with whatever was replaced up to that point.
                    Utility.DebugError(ex);
                }
            }
        }
        // Loads after all rewriting is done; the keyboard bar is then built and hidden, and the
        // hide is posted, so it runs after onCreate returns.
        this.webView.loadUrl(url);
        bt = this;
        initReceiver();
        initKeyboard();
        hideKeyBoard();
        AppBadgeHelper.updateBadgeNumber(this);
        // Opened from a notification: clears that app's notification, marks its messages as viewed
        // for the current user, saves the message group and broadcasts a chat-view refresh.
        boolean isFromNotify = myIntent.getBooleanExtra("fromNotify", false);
        if (isFromNotify) {
            try {
                String appCode = myIntent.getStringExtra("appCode");
                int appDataId = myIntent.getIntExtra("appDataId", 0);
                String appDataType = myIntent.getStringExtra("appDataType");
                // Only app codes found in app.appMap are handled; any other code is skipped
                // without a message.
                if (app.appMap.containsKey(appCode)) {
                    App theApp = app.appMap.get(appCode);
                    MessageHelper.cancelNotification(this, MessageHelper.NotificationTag_APPBASE + theApp.getApp_code(), theApp.getId());
                    String whereStr = " user_id=" + app.getCurrentUser(false).getUser_id() + " and app_code='" + theApp.getApp_code() + "'";
                    // For an app that is not message-grouped and has a record id, only that record
                    // is marked; for example, appDataId 42 adds " and record_id=42" to the where
                    // clause.
                    if (!theApp.isMsgGroup() && appDataId != 0) {
                        whereStr += " and record_id=" + appDataId;
                    }
                    DBHelper.executeSql(app.getApplicationContext(), "update msg set view_status = 1 where " + whereStr, null);
                    MessageHelper.saveMsgGroup("app_msg", theApp.getApp_code(), theApp.isMsgGroup(), appDataId, appDataType, null, null, null, null, app);
                    BroadcastHelper.getInstance().sendNativeBroadcast(app.getApplicationContext(), "com.taskmsg.chatMsgView", "");
                }
            } catch (Exception ex) {
                // Any failure while handling the notification is printed and the activity carries
                // on.
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        }
    }

    /**
     * Builds the emoticon keyboard bar: a fixed delete button, faces hidden, the multimedia grid
     * and the audio recorder added, and toolbar taps forwarded to pages.
     */
    public void initKeyboard() {
        kv_bar = (XhsEmoticonsKeyBoardBar) findViewById(R.id.kv_bar);
        kv_bar.setBuilder(EmoticonsUtils.getBuilder(this));
        View toolBtnView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_toolbtn_right_simple, null);
        toolBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fixed tool button deletes in the input field through kv_bar.del().
                kv_bar.del();
            }
        });
        kv_bar.addFixedView(toolBtnView,true);
        kv_bar.setFaceVisibility(false);
        // Creates the adapter over mAppBeanList, so it has to run before showMultiFuncsInputBar,
        // which calls adapter.notifyDataSetChanged().
        showMultimedia();
        showAudioRecorder();
        kv_bar.getEmoticonsToolBarView().addOnToolBarItemClickListener(new EmoticonsToolBarView.OnToolBarItemClickListener() {
            @Override
            public void onToolBarItemClick(int position) {
                // Only toolbar positions 3, 4 and 5 open a page, each the page with the same
                // number; other positions are ignored.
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
                if (bean.getEventType() == 2) {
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

            @Override
            public void OnSendBtnClick(String msg) {
                // Reads the text from the edit field rather than from msg; empty text does
                // nothing.
                String content = kv_bar.getEt_chat().getText().toString();
                if (!content.isEmpty()) {
                    kv_bar.hideAutoView();
                    //清空输入框
                    kv_bar.clearEditText();
                    // Forwards the text only when the page gave an onSendText callback, meaning
                    // index 0 is not the word "text"; the text goes through escapeJs before it is
                    // placed inside quotes.
                    if (!callbacks.get(0).equals("text")) {
                        WebHelper.CallJs(webView, callbacks.get(0) + "('" + escapeJs(content) + "')");
                    }
                }
            }

            @Override
            public void OnVideoBtnClick() {
            }

            @Override
            public void OnMultimediaBtnClick() {
            }

        });

    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    public static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so that the backslashes added for quotes and line breaks
        // are not doubled again; for example, a'b followed by a newline becomes a\'b\n. A null
        // input comes back as null, and concatenation then writes the word null into the script.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Posted to the handler, so it can be called from any thread. Both buttons change enabled
     * state but only the back button is hidden; onKeyDown checks btnBack.isEnabled, so disabling
     * also blocks the hardware back key.
     */
    public void setTitleButtonEnable(final boolean enable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                btnBack.setEnabled(enable);
                btnMore.setEnabled(enable);
                if(enable){
                    btnBack.setVisibility(View.VISIBLE);
                }else{
                    btnBack.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Swaps the WebView for the error layout on the main thread; nothing in this class switches it
     * back.
     */
    public void errPage() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ll_error.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Posted to the main thread so it can be called from any thread; hideLoading is the opposite.
     */
    public void showLoading(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                pb_loading.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideLoading(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                pb_loading.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Sets the bar's value on the main thread without making it visible; showLoading does that.
     */
    public void progress(final int val){
        handler.post(new Runnable() {
            @Override
            public void run() {
                pb_loading.setProgress(val);
            }
        });
    }

    /**
     * Runs the upload on the caller's thread while dialog work is posted to the main thread. The
     * file is first copied into the user's cache under attach/<fileCode>/; if the copy fails, a
     * toast is shown and nothing is uploaded.
     */
    public void uploadAttach(String fileCode, String filePath, String appCode, int recodeId, boolean retainExt, String callbackFunction) {
        // Stored before the upload starts so the Receiver's attachmentUpload broadcasts with this
        // code update and close the dialog.
        this.fileCode = fileCode;
        String fileDir = app.getCurrentUser(false).getCacheDir() + "attach/" + fileCode + "/";
        final String fileName = FileHelper.getFileName(filePath);
        boolean hasCopy = FileHelper.copyGeneralFile(filePath, fileDir, null);
        if (hasCopy) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    uploadDialog = new ProgressDialog(BlankActivity.this);
                    uploadDialog.setTitle("正在上传附件");
                    uploadDialog.setMessage(fileName);
                    uploadDialog.setIcon(R.drawable.icon_attach);
                    uploadDialog.setIndeterminate(false);
                    uploadDialog.setCancelable(false);
                    uploadDialog.show();
                }
            });
            try {
                // Uploads from the original filePath, not from the cached copy; a reply code of
                // "0" calls callbackFunction(fileId,'fileCode'), and any other code is thrown and
                // reported with an alert.
                HashMap<String, Object>  resMap = ServerHelper.uploadAttach(filePath, appCode, recodeId, retainExt, app, null);
                String code = resMap.get("code").toString();
                if (code.equals("0")) {
                    String callStr=callbackFunction+"(" + resMap.get("fileId").toString() + ",'" + resMap.get("fileCode").toString() + "')";
                    WebHelper.CallJs(webView,callStr);
                } else {
                    throw new Exception(code);
                }
            } catch (Exception ex) {
                Utility.DebugError(ex);
                WebHelper.CallJs(webView, "alert('上传失败，请重试')");
            } finally {
                // The dismiss is posted to the same handler after the show, so it can never run
                // before the dialog appears.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (uploadDialog != null && uploadDialog.isShowing() && BlankActivity.this != null && !BlankActivity.this.isFinishing()) {
                            uploadDialog.dismiss();
                        }
                    }
                });
            }
        } else {
            ApplicationHelper.toastShort(this, "复制文件出错");
        }
    }

    /**
     * Uploads a file to a given URL with credentials added and progress reported against fileCode.
     * Like uploadAttach, it blocks the calling thread and posts all dialog work.
     */
    public void uploadToUrl(String url, String fileCode,String filePath, boolean isShowProgress, String callbackFunction) {
        this.fileCode = fileCode;
        Local_user currentUser= app.getCurrentUser(false);
        // With an {encryptUserInfo} placeholder the value is put in its place; otherwise it is
        // appended as an &encryptUserInfo= parameter.
        if(url.contains("encryptUserInfo")){
            String encryptUserInfo = SecurityHelper.EncryptDES(currentUser.getOrg_code() + "," + currentUser.getUser_code() + "," + currentUser.getPassword() + "," + System.currentTimeMillis(), "YOUR_DES_KEY");
            url = url.replaceAll("\\{encryptUserInfo\\}",encryptUserInfo);
        }else{
            String encryptUserInfo = SecurityHelper.EncryptDES(currentUser.getOrg_code() + "," + currentUser.getUser_code() + "," + currentUser.getPassword() + "," + System.currentTimeMillis(), "YOUR_DES_KEY");
            url = url + "&encryptUserInfo=" + encryptUserInfo;
        }
        final String fileName = FileHelper.getFileName(filePath);
        // Horizontal progress dialog; the Receiver's attachHttpUploadProgress branch sets its
        // value while the first args item equals fileCode.
        if (isShowProgress) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    uploadDialog = new ProgressDialog(BlankActivity.this);
                    uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    uploadDialog.setTitle("正在上传附件");
                    uploadDialog.setMessage(fileName);
                    uploadDialog.setIcon(R.drawable.icon_attach);
                    uploadDialog.setIndeterminate(false);
                    uploadDialog.setCancelable(false);
                    uploadDialog.show();
                }
            });
        }
        try {
            File file=new File(filePath);
            // The listener gets the file code and total length, and the success reply must have
            // code "0" plus fileId and fileCode entries for the callback.
            HashMap<String, Object> resMap = ServerHelper.uploadToUrl(url, filePath, app, new HttpUploadAttachListener("upload", fileCode, file.length(), BlankActivity.this));
            String code = resMap.get("code").toString();
            if (code.equals("0")) {
                WebHelper.CallJs(webView,callbackFunction+"("+resMap.get("fileId").toString()+",'"+resMap.get("fileCode").toString()+"')");
            } else {
                throw new Exception(code);
            }
        } catch (Exception ex) {
            Utility.DebugError(ex);
            WebHelper.CallJs(webView, "alert('上传失败，请重试')");
        } finally {
            // Runs whether or not a dialog was requested; the isShowing check makes it harmless
            // when none was shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (uploadDialog != null && uploadDialog.isShowing() && BlankActivity.this != null && !BlankActivity.this.isFinishing()) {
                        uploadDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Starts one background upload per file and shows a list dialog with a progress row for each.
     * The callback is stored under the UploadAttachs request code and runs once every file has
     * finished.
     */
    public void uploadAttachs(String callbackFunction, final Object[] files, boolean isShowProgress) {
        resultProcessor.put(MediaHelper.ActivityRequestCode.UploadAttachs.value(),callbackFunction);
        // Reset here because the Receiver compares it with the adapter's count to detect the last
        // finished file.
        uploadCount=0;
        handler.post(new Runnable() {
            @Override
            public void run() {
                LinearLayout linearLayoutMain = new LinearLayout(BlankActivity.this);
                linearLayoutMain.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                uploadElements = new ArrayList<UploadElement>();
                // Each entry must be a map with "path" and "appCode"; "retainExt" and "appDataId"
                // are optional and default to false and 0.
                for (Object fileObj : files) {
                    final HashMap<String, Object> fileMap = (HashMap<String, Object>) fileObj;
                    final UploadElement element = new UploadElement();
                    // The GUID is passed to the upload listener as its code, so the Receiver can
                    // find this element with uploadAdapter.getItem(code).
                    element.setCode(Utility.GetGUID());
                    element.setProgress(0);
                    element.setFinish(false);
                    element.setPath(fileMap.get("path").toString());
                    element.setName(FileHelper.getFileName(element.getPath()));
                    // Boolean.parseBoolean on the string form, so only "true" in any letter case
                    // turns extension keeping on.
                    element.setRetainExt(fileMap.containsKey("retainExt") ? Boolean.parseBoolean(fileMap.get("retainExt").toString()) : false);
                    uploadElements.add(element);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                File file = new File(element.getPath());
                                ServerHelper.uploadAttach(element.getPath(), fileMap.get("appCode").toString(), fileMap.containsKey("appDataId") ? Integer.parseInt(fileMap.get("appDataId").toString()) : 0, element.isRetainExt(), app, new HttpUploadAttachListener(fileMap.get("appCode").toString(), element.getCode(), file.length(), BlankActivity.this));
                            } catch (Exception ex) {
                                Utility.DebugError(ex);
                            }
                        }
                    }).start();
                }
                // Not cancelable; only the Receiver's finish or fail branches close it.
                uploadsDialog = new AlertDialog.Builder(BlankActivity.this).setView(linearLayoutMain).setTitle("文件上传").setCancelable(false).show();
                uploadsList = new ListView(BlankActivity.this);
                uploadsList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                uploadAdapter = new UploadAdapter(BlankActivity.this);
                uploadAdapter.setData(uploadElements);
                uploadsList.setAdapter(uploadAdapter);
                linearLayoutMain.addView(uploadsList);
            }
        });
    }

    /**
     * Shows a download dialog and starts an attachment download into
     * cache/attach/<fileCode>/<fileName>. The Receiver updates the dialog from progress broadcasts
     * and, on finish, passes filePath to the DownloadAttach callback when no image, audio or PDF
     * is waiting.
     */
    public void downloadAttach(String fileCode, final String fileName, String appCode, int recodeId) {
        this.fileCode = fileCode;
        handler.post(new Runnable() {
            @Override
            public void run() {
                downloadDialog = new ProgressDialog(BlankActivity.this);
                downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadDialog.setTitle("正在下载");
                downloadDialog.setMessage(fileName);
                downloadDialog.setIcon(R.drawable.icon_attach);
                downloadDialog.setIndeterminate(false);
                downloadDialog.setCancelable(false);
                downloadDialog.show();
            }
        });
        String filePath = app.getCurrentUser(false).getCacheDir() + "attach/" + fileCode + "/" + fileName;
        IMHelper.downloadAttach(app, 0, fileCode, filePath, appCode, recodeId);
    }

    /**
     * Downloads from a URL into a per-app cache folder, or opens the file at once if it is already
     * cached. Example: appCode "oa", appDataId 7 and fileCode "f1" give cacheDir + "oa/7/f1/" +
     * fileName, and each missing folder is created.
     */
    public void downloadFromUrl(String url, String fileCode,final String fileName, String appCode, int appDataId, boolean isShowProgress, String callbackFunction) {

        String cachePath=app.getCurrentUser(false).getCacheDir();
        if(!TextUtils.isEmpty(appCode)){
            cachePath += appCode+"/";
            File datafile = new File(cachePath);
            if(!datafile.exists()){
                datafile.mkdirs();
            }
        }
        if(appDataId!=0){
            cachePath += appDataId+"/";
            File datafile = new File(cachePath);
            if(!datafile.exists()){
                datafile.mkdirs();
            }
        }
        if(!TextUtils.isEmpty(fileCode)){
            cachePath += fileCode+"/";
            File codeFile = new File(cachePath);
            if(!codeFile.exists()){
                codeFile.mkdirs();
            }
        }else{
            // Without a file code, a GUID becomes the tracking code, but no folder is added to the
            // path for it.
            fileCode = Utility.GetGUID();
        }
        this.fileCode = fileCode;
        File file=new File(cachePath+fileName);
        // A cached file is opened directly, and callbackFunction is not called on this branch.
        if(file.exists()){
            String suffix= FileHelper.getExtensionName(file.getPath());
            // These extensions go to the image viewer; any other file gets a viewing intent from
            // MediaHelper.openFile, and a toast appears if no app can handle it.
            if(suffix.equals("jpg")||suffix.equals("gif")||suffix.equals("png")||suffix.equals("jpeg")||suffix.equals("bmp")||suffix.equals("timg")){
                ApplicationHelper.openImage(this,file.getPath());
            }else{
                Intent intent = MediaHelper.openFile(BlankActivity.this, file.getPath());
                if (intent != null) {
                    try {
                        this.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "没有找到适合的程序打开该文件，请先安装", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }else{
            // The download writes to name + ".tmp" and is renamed only after success, so an
            // interrupted download is never mistaken for a cached file by the exists check above.
            String filePath=file.getPath()+".tmp";
            Local_user currentUser= app.getCurrentUser(false);
            // Unlike in onCreate, the session id is added even when it is empty.
            if(!url.contains("?sessionId=") && !url.contains("&sessionId=")){
                if(url.contains("?")){
                    url = url + "&sessionId=" + app.getSessionId();
                }else{
                    url = url + "?sessionId=" + app.getSessionId();
                }
            }
            if(url.contains("encryptUserInfo")){
                String encryptUserInfo = SecurityHelper.EncryptDES(currentUser.getOrg_code() + "," + currentUser.getUser_code() + "," + currentUser.getPassword() + "," + System.currentTimeMillis(), "YOUR_DES_KEY");
                url = url.replaceAll("\\{encryptUserInfo\\}",encryptUserInfo);
            }else{
                String encryptUserInfo = SecurityHelper.EncryptDES(currentUser.getOrg_code() + "," + currentUser.getUser_code() + "," + currentUser.getPassword() + "," + System.currentTimeMillis(), "YOUR_DES_KEY");
                url = url + "&encryptUserInfo=" + encryptUserInfo;
            }
            if (isShowProgress) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        uploadDialog = new ProgressDialog(BlankActivity.this);
                        uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        uploadDialog.setTitle("正在下载附件");
                        uploadDialog.setMessage(fileName);
                        uploadDialog.setIcon(R.drawable.icon_attach);
                        uploadDialog.setIndeterminate(false);
                        uploadDialog.setCancelable(false);
                        uploadDialog.show();
                    }
                });
            }
            try {
                // The target file does not exist on this branch, so the length given to the
                // listener is 0.
                HashMap<String, Object>  resMap = ServerHelper.downloadFromUrl(url, filePath, app, new HttpUploadAttachListener("download", fileCode, file.length(), BlankActivity.this));
                String code = resMap.get("code").toString();
                if(code.equals("0")){
                    // The callback gets the final path before the temporary file is renamed to it.
                    String callStr=callbackFunction+"('"+file.getPath()+"');";
                    WebHelper.CallJs(webView, callStr);
                    File f=new File(filePath);
                    f.renameTo(file);
                    if(file.exists()){
                        String suffix= FileHelper.getExtensionName(file.getPath());
                        if(suffix.equals("jpg")||suffix.equals("gif")||suffix.equals("png")||suffix.equals("jpeg")||suffix.equals("bmp")||suffix.equals("timg")){
                            ApplicationHelper.openImage(this,file.getPath());
                        }else{
                            Intent intent = MediaHelper.openFile(BlankActivity.this, file.getPath());
                            if (intent != null) {
                                try {
                                    this.startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(this, "没有找到适合的程序打开该文件，请先安装", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }else{
                    throw new Exception(code);
                }
            } catch (Exception ex) {
                Utility.DebugError(ex);
                WebHelper.CallJs(webView, "alert('下载失败，请重试')");
            } finally {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (uploadDialog != null && uploadDialog.isShowing() && BlankActivity.this != null && !BlankActivity.this.isFinishing()) {
                            uploadDialog.dismiss();
                        }
                    }
                });
            }
        }
    }

    /**
     * Parses the JSON args; a non-empty "pdfPath" opens directly, otherwise "pdfCode" opens
     * cache/attach/<code>/<code>.pdf, downloading it first when missing. The dialog is built
     * directly rather than posted, so this has to run on the main thread.
     */
    public void showPdf(String args) {
        HashMap<String, Object> argsMap = Utility.CreateGson().fromJson(args, app.mapTypeToken);
        if (argsMap.containsKey("pdfPath") && argsMap.get("pdfPath") != null && !TextUtils.isEmpty(argsMap.get("pdfPath").toString())) {
            String pdfPath = argsMap.get("pdfPath").toString();
            openPdf(pdfPath);
        } else if (argsMap.containsKey("pdfCode")) {
            pdfCode = argsMap.get("pdfCode").toString();
            String pdfPath = app.getCurrentUser(false).getCacheDir() + "attach/" + pdfCode + "/" + pdfCode + ".pdf";
            File file = new File(pdfPath);
            if (file.exists()) {
                openPdf(pdfPath);
            } else {
                downloadDialog = new ProgressDialog(this);
                downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadDialog.setTitle("正在下载附件");
                downloadDialog.setMessage(pdfCode);
                downloadDialog.setIcon(R.drawable.icon_attach);
                downloadDialog.setIndeterminate(false);
                downloadDialog.setCancelable(false);
                downloadDialog.show();
                // When the download finishes, the Receiver opens the PDF and clears pdfCode.
                IMHelper.downloadAttach(app, 0, pdfCode, file.getPath(), null, 0);
            }
        }
    }

    /**
     * Same flow as showPdf with "imagePath" or "imageCode"; the cached name is <code>.timg, and
     * the Receiver opens it when the download finishes.
     */
    public void showImage(String args) {
        HashMap<String, Object> argsMap = Utility.CreateGson().fromJson(args, app.mapTypeToken);
        if (argsMap.containsKey("imagePath") && argsMap.get("imagePath") != null && !TextUtils.isEmpty(argsMap.get("imagePath").toString())) {
            String imagePath = argsMap.get("imagePath").toString();
            openImageFile(imagePath);
        } else if (argsMap.containsKey("imageCode")) {
            imageCode = argsMap.get("imageCode").toString();
            String imagePath = app.getCurrentUser(false).getCacheDir() + "attach/" + imageCode + "/" + imageCode + ".timg";
            File file = new File(imagePath);
            if (file.exists()) {
                openImageFile(imagePath);
            } else {
                downloadDialog = new ProgressDialog(this);
                downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadDialog.setTitle("正在下载");
                downloadDialog.setMessage(imageCode);
                downloadDialog.setIcon(R.drawable.icon_attach);
                downloadDialog.setIndeterminate(false);
                downloadDialog.setCancelable(false);
                downloadDialog.show();
                IMHelper.downloadAttach(app, 0, imageCode, file.getPath(), null, 0);
            }
        }
    }

    /**
     * Same flow with "filePath" or "fileCode"; the cached name is <code>.amr. Only the presence of
     * "filePath" is checked before that path is played.
     */
    public void playAudio(String args) {
        HashMap<String, Object> argsMap = Utility.CreateGson().fromJson(args, app.mapTypeToken);
        if (argsMap.containsKey("filePath")) {
            String audioPath = argsMap.get("filePath").toString();
            playAudioFile(audioPath);
        } else if (argsMap.containsKey("fileCode")) {
            audioCode = argsMap.get("fileCode").toString();
            String audioPath = app.getCurrentUser(false).getCacheDir() + "attach/" + audioCode + "/" + audioCode + ".amr";
            File file = new File(audioPath);
            if (file.exists()) {
                playAudioFile(audioPath);
            } else {
                downloadDialog = new ProgressDialog(this);
                downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadDialog.setTitle("正在下载");
                downloadDialog.setMessage(audioCode);
                downloadDialog.setIcon(R.drawable.icon_attach);
                downloadDialog.setIndeterminate(false);
                downloadDialog.setCancelable(false);
                downloadDialog.show();
                IMHelper.downloadAttach(app, 0, audioCode, file.getPath(), null, 0);
            }
        }
    }

    /**
     * Each call creates a new ShakeHelper and listener; the optional "callback" is run with no
     * arguments on every shake, along with a toast.
     */
    public void registerShakeCallback(String args) {
        HashMap<String, Object> argsMap = Utility.CreateGson().fromJson(args, app.mapTypeToken);
        final String callbackFunction = argsMap.containsKey("callback") ? argsMap.get("callback").toString() : null;
        sh = new ShakeHelper(this);
        sh.setOnShakeListener(new ShakeHelper.OnShakeListener() {
            @Override
            public void onShake() {
                // sh.setShake(true) is called 2500 ms after each shake.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sh.setShake(true);
                    }
                }, 2500);
                if (!TextUtils.isEmpty(callbackFunction)) {
                    WebHelper.CallJs(webView, callbackFunction + "();");
                }
                Toast.makeText(BlankActivity.this, "你在摇哦！", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Rebuilds the input bar from JSON flags. Example:
     * {"onSendText":"send","canTakePhoto":"true","onTakePhoto":"p","canGetLocation":"true","onGetLocation":"loc"}
     * gives callbacks ["send","audio","p","loc"] and choices ["onTakePhoto","onGetLocation"], so
     * the grid tile at position 1 sends its result to callbacks.get(3), which is "loc".
     */
    public void showMultiFuncsInputBar(String args) {
        // All three lists are cleared so settings from an earlier call do not remain.
        callbacks.clear();
        choices.clear();
        mAppBeanList.clear();
        Gson g = Utility.CreateGson();
        HashMap<String, Object> argsMap = g.fromJson(args, app.mapTypeToken);
        String onSendText;
        if (argsMap.containsKey("onSendText")) {
            onSendText = argsMap.get("onSendText").toString();
        } else {
            onSendText = "text";
        }
        // The "text" placeholder keeps index 0 filled, so the send button can tell that no
        // callback was given.
        callbacks.add(onSendText);
        boolean canAudioRecord = false;
        if (argsMap.containsKey("canAudioRecord")) {
            canAudioRecord = Boolean.parseBoolean(argsMap.get("canAudioRecord").toString());
        }
        // When audio recording is on, its callback goes to index 1 and
        // kv_bar.setVideoVisibility(true) is called; otherwise index 1 holds the word "audio",
        // which recordEnd checks.
        if (canAudioRecord) {
            String onAudioRecord = argsMap.get("onAudioRecord").toString();
            callbacks.add(onAudioRecord);
            kv_bar.setVideoVisibility(true);
        } else {
            callbacks.add("audio");
            kv_bar.setVideoVisibility(false);
        }
        boolean canSelectImages = false;
        if (argsMap.containsKey("canSelectImages")) {
            canSelectImages = Boolean.parseBoolean(argsMap.get("canSelectImages").toString());
        }
        // For each enabled feature, the matching "onX" key is required. The checks run in a fixed
        // order (images, photo, files, location, barcode, video), which sets each feature's
        // callback index.
        if (canSelectImages) {
            String onSelectImages = argsMap.get("onSelectImages").toString();
            callbacks.add(onSelectImages);
            choices.add("onSelectImages");
        }
        boolean canTakePhoto = false;
        if (argsMap.containsKey("canTakePhoto")) {
            canTakePhoto = Boolean.parseBoolean(argsMap.get("canTakePhoto").toString());
        }
        if (canTakePhoto) {
            String onTakePhoto = argsMap.get("onTakePhoto").toString();
            callbacks.add(onTakePhoto);
            choices.add("onTakePhoto");
        }
        boolean canSelectFiles = false;
        if (argsMap.containsKey("canSelectFiles")) {
            canSelectFiles = Boolean.parseBoolean(argsMap.get("canSelectFiles").toString());
        }
        if (canSelectFiles) {
            String onSelectFiles = argsMap.get("onSelectFiles").toString();
            callbacks.add(onSelectFiles);
            choices.add("onSelectFiles");
        }
        boolean canGetLocation = false;
        if (argsMap.containsKey("canGetLocation")) {
            canGetLocation = Boolean.parseBoolean(argsMap.get("canGetLocation").toString());
        }
        if (canGetLocation) {
            String onGetLocation = argsMap.get("onGetLocation").toString();
            callbacks.add(onGetLocation);
            choices.add("onGetLocation");
        }
        boolean canScanBarCode = false;
        if (argsMap.containsKey("canScanBarCode")) {
            canScanBarCode = Boolean.parseBoolean(argsMap.get("canScanBarCode").toString());
        }
        if (canScanBarCode) {
            String onScanBarCode = argsMap.get("onScanBarCode").toString();
            callbacks.add(onScanBarCode);
            choices.add("onScanBarCode");
        }
        boolean canVideoRecord = false;
        if (argsMap.containsKey("canVideoRecord")) {
            canVideoRecord = Boolean.parseBoolean(argsMap.get("canVideoRecord").toString());
        }
        if (canVideoRecord) {
            String onVideoRecord = argsMap.get("onVideoRecord").toString();
            callbacks.add(onVideoRecord);
            choices.add("onVideoRecord");
        }
        // The three resource arrays are read in parallel: the index of a choice in
        // apps_func_callback gives its label and icon, and that index becomes the bean id.
        if (choices.size() > 0) {
            kv_bar.setMultimediaVisibility(true);
            String[] funcArray = getResources().getStringArray(R.array.apps_func);
            String[] funcIconArray = getResources().getStringArray(R.array.apps_func_icon);
            String[] callbackArray = getResources().getStringArray(R.array.apps_func_callback);
            for (String choice : choices) {
                for (int i = 0; i < callbackArray.length; i++) {
                    if (choice.equals(callbackArray[i])) {
                        AppBean bean=new AppBean();
                        bean.setId(i);
                        bean.setIcon(funcIconArray[i]);
                        bean.setFuncName(funcArray[i]);
                        mAppBeanList.add(bean);
                        break;
                    }
                }
            }
            // The adapter was built over mAppBeanList in showMultimedia, so a change notice is
            // enough to show the new items.
            adapter.notifyDataSetChanged();
        } else {
            kv_bar.setMultimediaVisibility(false);
        }
        showKeyBoard();
    }

    /**
     * With inUse, reports the current connection; otherwise lists scan results in a dialog and
     * reports the one tapped. A Wi-Fi state of 3 is WifiManager.WIFI_STATE_ENABLED.
     */
    public void getWifiInfo(boolean inUse, final String callback) {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (inUse) {
            WifiInfo info = wifi.getConnectionInfo();
            if (wifi.getWifiState() == 3) {
                // The SSID arrives wrapped in double quotes, which are removed, so "\"Home\""
                // becomes Home.
                String ssid = info.getSSID().replace("\"", "");
                String bssid = info.getBSSID();
                WebHelper.CallJs(webView, callback + "({ssid:'" + escapeJs(ssid) + "',bssid:'" + escapeJs(bssid) + "'});");
            } else {
                // With Wi-Fi off, the callback still runs, with empty ssid and bssid.
                WebHelper.CallJs(webView, callback + "({ssid:'',bssid:''});");
            }
        } else {
            if (wifi.getWifiState() == 3) {
                List<ScanResult> scanResults = wifi.getScanResults();
                final List<HashMap<String, Object>> lists = new ArrayList<HashMap<String, Object>>();
                for (ScanResult scanResult : scanResults) {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("ssid", scanResult.SSID);
                    map.put("bssid", scanResult.BSSID);
                    lists.add(map);
                }
                // An empty scan list shows nothing and runs no callback; Wi-Fi being off only
                // shows a toast.
                if (lists.size() > 0) {
                    View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_listview, null);
                    ListView listView = (ListView) contentView.findViewById(R.id.listview);
                    SimpleAdapter adp = new SimpleAdapter(this, lists, R.layout.dialog_listview_item,new String[]{"ssid","bssid"},new int[]{R.id.text_ssid,R.id.text_bssid});
                    listView.setAdapter(adp);
                    final AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Wifi列表").setView(contentView).create();
                    dialog.show();
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            String ssid=lists.get(position).get("ssid").toString();
                            String bssid=lists.get(position).get("bssid").toString();
                            WebHelper.CallJs(webView, callback + "({ssid:'" + escapeJs(ssid) + "',bssid:'" + escapeJs(bssid) + "'});");
                            dialog.cancel();
                        }
                    });
                }
            } else {
                Toast.makeText(this, "请检查Wifi是否连接", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Plays on a new thread; mode is 1 when the user's chatVoiceCall setting parses as true,
     * otherwise 0, and it is passed to MediaHelper.PlayVoiceFile.
     */
    private void playAudioFile(final String audioPath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int mode = 0;
                if (Boolean.parseBoolean(app.getCurrentUser(false).settings.get("chatVoiceCall").getValue())) {
                    mode = 1;
                }
                MediaHelper.PlayVoiceFile(audioPath, mode, BlankActivity.this, null);
            }
        }).start();
    }

    private void openImageFile(String imagePath) {
        ApplicationHelper.openImage(this,imagePath);
    }

    private void openPdf(String pdfPath) {
        Intent intent = new Intent(this, ReadPdf.class);
        intent.putExtra("pdfPath", pdfPath);
        intent.putExtra("page", 1);
        // Starts the viewer at page 1 with request code 1001.
        startActivityForResult(intent, 1001);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.webView.onResume();
        // Runs the page's onResume() on every resume, including the first one right after
        // onCreate.
        WebHelper.CallJs(webView, "onResume();");
    }

    /**
     * Only RESULT_OK results are handled. This class handles a result when its request code has a
     * stored callback or the input bar has grid features; all other results go to
     * MediaHelper.OnActivityResult.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (resultProcessor.containsKey(requestCode) || callbacks.size()>2) {
                // In every branch that checks callbacks.size() > 2, an enabled input bar takes
                // priority: its panel is hidden and the data goes to callbacks.get(currentId + 2);
                // otherwise the stored resultProcessor callback is used.
                if (requestCode == MediaHelper.ActivityRequestCode.BarScanner.value()) {
                    String value = data.getExtras().getString("value");
                    if (callbacks.size() > 2) {
                        kv_bar.hideAutoView();
                        WebHelper.CallJs(webView, callbacks.get(currentId+2) + "('" + escapeJs(value) + "');");
                    } else {
                        WebHelper.CallJs(webView, resultProcessor.get(requestCode) + "('" + escapeJs(value) + "');");
                    }
                } else if (requestCode == MediaHelper.ActivityRequestCode.FilesSelector.value()) {
                    if (data != null) {
                        List<String> paths = (List<String>) data.getSerializableExtra("data");
                        if (paths != null && paths.size() > 0) {
                            // Builds a script array such as
                            // [{name:'a.txt',path:'/x/a.txt',size:12}]; a file that no longer
                            // exists is reported with size 0.
                            StringBuffer buffer = new StringBuffer();
                            for (int i = 0; i < paths.size(); i++) {
                                String fullPath = paths.get(i);
                                File file = new File(fullPath);
                                long size = 0;
                                if (file.exists()) {
                                    size = file.length();
                                }
                                buffer.append("{name:'" + file.getName() + "',path:'" + fullPath + "',size:" + size + "}");
                                if (i < paths.size() - 1) {
                                    buffer.append(",");
                                }
                            }
                            if (callbacks.size() > 2) {
                                kv_bar.hideAutoView();
                                WebHelper.CallJs(webView, callbacks.get(currentId+2) + "([" + buffer.toString() + "]);");
                            } else {
                                WebHelper.CallJs(webView, resultProcessor.get(requestCode) + "([" + buffer.toString() + "]);");
                            }
                        }
                    }
                } else if (requestCode == MediaHelper.ActivityRequestCode.PhotoSelector.value()) {
                    if (data.getExtras() != null) {
                        List<PhotoModel> photos = (List<PhotoModel>) data.getExtras().getSerializable("photos");
                        if (photos != null && !photos.isEmpty()) {
                            StringBuffer sb = new StringBuffer();
                            for (PhotoModel photo : photos) {
                                File file = new File(photo.getOriginalPath());
                                long size = 0;
                                if (file.exists()) {
                                    size = file.length();
                                }
                                // Each entry starts with a comma, and substring(1) then removes
                                // the first one, leaving an array literal without a leading comma.
                                sb.append(",{name:'" + file.getName() + "',path:'" + photo.getOriginalPath() + "',size:" + size + "}");
                            }
                            if (TextUtils.isEmpty(sb.toString())) {

                            } else {
                                String result = sb.toString().substring(1);
                                if (callbacks.size() > 2) {
                                    kv_bar.hideAutoView();
                                    WebHelper.CallJs(webView, callbacks.get(currentId + 2) + "([" + result + "]);");
                                } else {
                                    WebHelper.CallJs(webView, resultProcessor.get(requestCode) + "([" + result + "]);");
                                }
                            }
                        }
                    }
                } else if (requestCode == MediaHelper.ActivityRequestCode.ImageCapture.value()) {
                    // The capture path is looked up from MediaHelper.PicturePath through
                    // CommonUtils.query.
                    String path = CommonUtils.query(getApplicationContext(), MediaHelper.PicturePath);
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    // The resultProcessor entry under key 1001 is used as watermark text; when it
                    // is present, the photo is redrawn with the text and saved as a new file,
                    // whose path is reported instead.
                    String watermark = resultProcessor.get(1001);
                    if (!TextUtils.isEmpty(watermark)) {
                        bitmap = drawTextToBitmap(bitmap, watermark);
                        path = saveWatermarkPic(bitmap);
                    }

                    File file = new File(path);
                    long size = 0;
                    if (file.exists()) {
                        size = file.length();
                    }
                    WebHelper.CallJs(webView, resultProcessor.get(requestCode) + "({path:'" + path + "',size:" + size + "});");
                } else if (requestCode == MediaHelper.ActivityRequestCode.ImageCaptureCompress.value()) {
                    // The photo is compressed through BitmapHelper.compressBitmap with 1024 by
                    // 1024 and the "timg" type; on the input-bar path no watermark is applied.
                    String path = BitmapHelper.compressBitmap(this, app.getCurrentUser(false).getUser_id().toString(), CommonUtils.query(getApplicationContext(), MediaHelper.PicturePath), "timg", 1024, 1024, false);
                    if (callbacks.size() > 2) {
                        kv_bar.hideAutoView();
                        File file = new File(path);
                        long size = 0;
                        if (file.exists()) {
                            size = file.length();
                        }
                        WebHelper.CallJs(webView, callbacks.get(currentId+2) + "({path:'" + path + "',size:" + size + "});");
                    } else {
                        Bitmap bitmap = BitmapFactory.decodeFile(path);
                        String watermark = resultProcessor.get(1001);
                        if (!TextUtils.isEmpty(watermark)) {
                            bitmap = drawTextToBitmap(bitmap, watermark);
                            path = saveWatermarkPic(bitmap);
                        }

                        File file = new File(path);
                        long size = 0;
                        if (file.exists()) {
                            size = file.length();
                        }
                        WebHelper.CallJs(webView, resultProcessor.get(requestCode) + "({path:'" + path + "',size:" + size + "});");
                    }
                } else if (requestCode == MediaHelper.ActivityRequestCode.AudioRecorder.value()) {
                    // The recorder returns "path" and a "second" count, which are reported
                    // together with the file size.
                    String path = data.getExtras().getString("path");
                    int seconds = data.getIntExtra("second", 0);
                    File file = new File(path);
                    long size = 0;
                    if (file.exists()) {
                        size = file.length();
                    }
                    WebHelper.CallJs(webView, resultProcessor.get(requestCode) + "({path:'" + path + "',seconds:" + seconds + ",size:" + size + "});");
                } else if (requestCode == MediaHelper.ActivityRequestCode.VideoRecord.value()) {
                    String path = data.getExtras().getString("path");
                    int seconds = data.getExtras().getInt("second", 0);
                    File file = new File(path);
                    long size = 0;
                    if (file.exists()) {
                        size = file.length();
                    }
                    if (callbacks.size() > 2) {
                        kv_bar.hideAutoView();
                        WebHelper.CallJs(webView, callbacks.get(currentId+2) + "({path:'" + path + "',seconds:" + seconds + ",size:" + size + "});");
                    } else {
                        String js=resultProcessor.get(requestCode) + "({path:'" + path + "',seconds:" + seconds + ",size:" + size + "});";
                        WebHelper.CallJs(webView,js);
                    }
                } else if (requestCode == MediaHelper.ActivityRequestCode.LocationMap.value()) {
                    // The location and tree strings are placed into the call without quotes, so
                    // they have to be valid script literals already.
                    String location = data.getExtras().getString("location");
                    WebHelper.CallJs(webView, resultProcessor.get(requestCode) + "(" + location + ");");
                } else if (requestCode == MediaHelper.ActivityRequestCode.TreeData.value()) {
                    String treedata = data.getExtras().getString("args");
                    WebHelper.CallJs(webView, resultProcessor.get(requestCode) + "(" + treedata + ");");
                } else if (requestCode == MediaHelper.ActivityRequestCode.HandSign.value()) {
                    String path = data.getExtras().getString("path");
                    // The signature path is passed as a quoted string.
                    String js = resultProcessor.get(requestCode)+"('"+path+"');";
                    WebHelper.CallJs(webView, js);
                } else if (data != null && data.hasExtra("args")) {
                    String result = data.getStringExtra("args");
                    // A value wrapped in [] or {} is passed as a literal and anything else as a
                    // quoted string: "{a:1}" becomes cb({a:1}) and "ok" becomes cb('ok').
                    if (result.startsWith("[") && result.endsWith("]") || result.startsWith("{") && result.endsWith("}")) {
                        WebHelper.CallJs(webView, resultProcessor.get(requestCode) + "(" + result + ")");
                    } else {
                        WebHelper.CallJs(webView, resultProcessor.get(requestCode) + "('" + result + "')");
                    }
                }
            } else {
                MediaHelper.OnActivityResult(requestCode, resultCode, data, this, webView);
            }
        }
    }

    /**
     * Returns a mutable copy with white 16dp text drawn near the bottom right corner; a bitmap
     * without a config is copied as ARGB_8888.
     */
    public Bitmap drawTextToBitmap(Bitmap bitmap, String watermark) {
        android.graphics.Bitmap.Config bitmapConfig = bitmap.getConfig();
        if (bitmapConfig == null) {
            bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
        }
        bitmap = bitmap.copy(bitmapConfig, true);
        Canvas canvas = new Canvas(bitmap);

        TextPaint textPaint = new TextPaint();
        textPaint.setARGB(255, 255, 255, 255);
        textPaint.setTextSize(DensityHelper.dip2px(this, 16));
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.RIGHT);

        // Lines wrap at the bitmap width minus 50 pixels.
        StaticLayout layout = new StaticLayout(watermark, textPaint, bitmap.getWidth() - 50, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
        canvas.save();
        int textW = 0;
        int textH = 0;
// get text w and h
        int lc = layout.getLineCount();
        Rect lb = new Rect();
        // Total line height is summed so the text block can be lifted above the bottom edge.
        for (int i = 0; i < lc; i++) {
            layout.getLineBounds(i, lb);

            if (lb.width() > textW) textW = lb.width();
            textH += lb.height();
        }

        // Example: a 1080x1920 bitmap with two 40-pixel lines places the origin at (1030, 1740).
        // With right-aligned paint, the lines extend to the left of that x.
        int x = bitmap.getWidth() - 50;
        int y = bitmap.getHeight() - textH - 100;
        canvas.translate(x, y);
        layout.draw(canvas);
        canvas.restore();
        return bitmap;
    }

    /**
     * Saves the bitmap as JPEG at quality 70 under a millisecond-based ".timg" name in the user's
     * image cache. If writing fails, the error is logged and the path is still returned.
     */
    private String saveWatermarkPic(Bitmap bitmap) {
        FileOutputStream fos;
        String desPath = BitmapHelper.getImageCacheDir(this, app.getCurrentUser(false).getUser_id().toString()) + System.currentTimeMillis() + ".timg";
        try {
            File file = new File(desPath);
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
            fos.close();
        } catch (Exception e) {
            Log.e("bitmap", "" + e.getMessage());
        }
        return desPath;
    }

    /**
     * Finishes with RESULT_OK and the text under "args", which is the extra that the generic
     * branch of onActivityResult reads in the calling activity.
     */
    public void result(String args) {
        Intent data = new Intent();
        data.putExtra("args", args);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Runs script in the WebView of the activity just below this one in app.activities, but only
     * when that activity is a BlankActivity. An index of 1 or less, including -1 when this
     * activity is not listed, does nothing; index 3 targets the activity at index 2.
     */
    public void evalOpenerScript(String js) {
        try {
            int currentIndex = app.activities.indexOf(this);
            if (currentIndex > 1) {
                Activity openerActivity = app.activities.get(currentIndex - 1);
                if (openerActivity instanceof BlankActivity) {
                    WebHelper.CallJs(((BlankActivity) openerActivity).webView, js);
                }
            }
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }

    /**
     * Stops shake detection first, then uses WebView history when it exists and back is enabled,
     * otherwise finishes the activity.
     */
    private void goBack() {
        if (sh != null) {
            sh.stop();
        }
        if (this.webView.canGoBack() && this.enableBack) {
            // With a listener set, the page itself decides what back means, and no navigation
            // happens here.
            if (TextUtils.isEmpty(backKeyJsListener)) {
                this.webView.goBack();
            } else {
                WebHelper.CallJs(this.webView, backKeyJsListener + "();");
            }
        } else {
            this.finish();
        }
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            goBack();
        }
        // popMoreMenu exists only after createMoreMenu received two or more entries; with fewer
        // entries the button is either hidden or has its own listener.
        if (v.getId() == R.id.btn_more) {
            popMoreMenu.showAsDropDown(v,0,0);
        }
    }

    @Override
    public void changeTitle(String title){
        TextView txtTitle = (TextView) this.findViewById(R.id.txt_title);
        // Cut to 16 units, as in onCreate.
        txtTitle.setText(Utility.ToLength(title,16));
    }

    @Override
    public void createMoreMenu(List<Map<String, Object>> dataList) {
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onToolButtonClick(btnMore);
            }
        });
        btnMore.setText("");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.icon_more,0);
        // The button stays hidden for an empty list; a single entry becomes the button itself and
        // several entries become a drop-down.
        btnMore.setVisibility(View.INVISIBLE);
        if(dataList.size()==0) return;
        if(dataList.size() ==1){
            // A null "img" shows the entry's text; otherwise the icon is sized to its minimum
            // bounds and drawn on the right.
            HashMap<String,Object> menu = (HashMap<String,Object>)dataList.get(0);
            Integer iconId = (Integer)menu.get("img");
            if(iconId == null){
                btnMore.setText(menu.get("text").toString());
                btnMore.setCompoundDrawables(null,null,null,null);
            }else{
                btnMore.setText("");
                Drawable icon = getResources().getDrawable(iconId);
                icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                btnMore.setCompoundDrawables(null,null,icon,null);
            }
            // The entry's own listener replaces the one set above, so the popup path is not used.
            View.OnClickListener onClickListener = (View.OnClickListener)menu.get("onClick");
            btnMore.setOnClickListener(onClickListener);
            btnMore.setVisibility(View.VISIBLE);
        }else{
            View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
            ListView listView = (ListView) contentView.findViewById(R.id.list_moremenu);
            moreMenuList = dataList;
            SimpleAdapter adp = new SimpleAdapter(this, moreMenuList, R.layout.listview_moremenu,new String[]{"img","text"},new int[]{R.id.img_mormenu,R.id.txt_mormenu});
            listView.setAdapter(adp);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Map<String,Object> menu = moreMenuList.get(position);
                    View.OnClickListener onClickListener = (View.OnClickListener)menu.get("onClick");
                    // Runs the entry's listener first and then closes the popup, unless the
                    // activity is finishing.
                    onClickListener.onClick(view);
                    if(BlankActivity.this != null && !BlankActivity.this.isFinishing()){
                        popMoreMenu.dismiss();
                    }
                }
            });
            popMoreMenu = new PopupWindow(contentView,LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            popMoreMenu.setFocusable(true); // 加上这个popupwindow中的ListView才可以接收点击事件
            popMoreMenu.setOutsideTouchable(true);
            popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
            btnMore.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // The back key is always consumed; when the back button is disabled it does nothing at
        // all.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.btnBack.isEnabled()) {
                goBack();
            }
        } else {
            return super.onKeyDown(keyCode, keyEvent);
        }
        return true;
    }

    @Override
    public void onBackKey() {
        // Skips the enabled check that onKeyDown makes.
        goBack();
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        // Any touch on the page closes the bar's open panel; returning false lets the WebView keep
        // the touch.
        kv_bar.hideAutoView();
        return false;
    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float velocityX, float velocityY) {
        // Only a rightward swipe goes back: the end x is more than 200 pixels right of the start,
        // vertical drift is under 400 and |velocityX| is over 100. A swipe passing the leftward
        // test skips the rightward one. Example: x from 100 to 400, drift 50, velocityX 800 calls
        // goBack.
        if (this.enableFling) {
            boolean flag = motionEvent.getX() - motionEvent1.getX() > 200
                    && Math.abs(motionEvent.getY() - motionEvent1.getY()) < 400
                    && Math.abs(velocityX) > velocityY;
            if (!flag) {
                flag = motionEvent1.getX() - motionEvent.getX() > 200
                        && Math.abs(motionEvent.getY() - motionEvent1.getY()) < 400
                        && Math.abs(velocityX) > 100;
                if (flag) {
                    goBack();
                }
            }
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        // Scrolling the page also closes the bar's open panel.
        kv_bar.hideAutoView();
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return detector.onTouchEvent(motionEvent);
    }

    /**
     * Registered in onCreate and unregistered in onDestroy; the filter covers the attachment
     * transfer broadcasts and the payment result.
     */
    private void initReceiver() {
        receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.taskmsg.attachmentUploadStart");
        filter.addAction("com.taskmsg.attachmentUploadProgress");
        filter.addAction("com.taskmsg.attachmentUploadFinish");
        filter.addAction("com.taskmsg.attachmentUploadFail");
        filter.addAction("com.taskmsg.attachHttpUploadStart");
        filter.addAction("com.taskmsg.attachHttpUploadProgress");
        filter.addAction("com.taskmsg.attachHttpUploadFinish");
        filter.addAction("com.taskmsg.attachHttpUploadFail");
        filter.addAction("com.taskmsg.attachmentDownloadStart");
        filter.addAction("com.taskmsg.attachmentDownloadProgress");
        filter.addAction("com.taskmsg.attachmentDownloadFinish");
        filter.addAction("com.taskmsg.attachmentDownloadFail");
        filter.addAction("com.lnxyn.wxresult");
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        if (orientoinHelper != null) {
            // Stops orientation tracking that screenMode or changeScreenMode started.
            orientoinHelper.disable();
        }
    }

    /**
     * Not posted to a handler, so this and showTitlebar must run on the main thread.
     */
    public void hideTitlebar(){
        ((RelativeLayout)this.findViewById(R.id.rl_titlebar)) .setVisibility(View.GONE);
    }
    public void showTitlebar(){
        ((RelativeLayout)this.findViewById(R.id.rl_titlebar)) .setVisibility(View.VISIBLE);
    }

    /**
     * Adds the feature grid page to the bar. Its adapter shares mAppBeanList, which stays empty
     * until showMultiFuncsInputBar fills it.
     */
    public void showMultimedia(){
        View view = inflater.inflate(R.layout.view_apps, null);
        kv_bar.add(view);
        GridView gv_apps=(GridView) view.findViewById(R.id.gv_apps);
        adapter=new AppsAdapter(this, mAppBeanList);
        gv_apps.setAdapter(adapter);
        gv_apps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Stored so the later result finds its callback at currentId + 2.
                currentId=i;
                AppBean bean=(AppBean)adapter.getItem(i);
                String name = bean.getFuncName();
                // Dispatch goes by the label text, so these labels must match the apps_func
                // entries exactly or a tap does nothing; the photo selector is given 9.
                if(name.equals("图片")){
                    MediaHelper.SelectorPhoto(BlankActivity.this,9,true);
                }else if(name.equals("拍照")){
                    MediaHelper.CatchPicture(BlankActivity.this,true);
                }else if(name.equals("文件")){
                    MediaHelper.SelectorAttachs(BlankActivity.this,true,false);
                }else if(name.equals("位置")){
                    // The listener dismisses the loading dialog and stops the client after the
                    // first fix.
                    LocationClient locationClient = LocationHelper.GetLocationClient(BlankActivity.this, 0, true);
                    ChatLocationListener cll = new ChatLocationListener(locationClient, UIHelper.showLoadingDialog(BlankActivity.this, "正在获取位置，请稍候...."));
                    locationClient.registerLocationListener(cll);
                    locationClient.start();
                }else if(name.equals("扫码")){
                    MediaHelper.BarcodeScanner(BlankActivity.this);
                }else if(name.equals("小视频")){
                    MediaHelper.VideoRecord(BlankActivity.this);
                }
            }
        });
    }

    /**
     * Does nothing without a current user; recordings go under cacheDir + "browseVoice".
     */
    public void showAudioRecorder(){
        Local_user currentUser = app.getCurrentUser(false);
        if (currentUser != null) {
            kv_bar.setAudioRecorder(new AudioRecorder(currentUser.getCacheDir() + "browseVoice", this));
            kv_bar.setRecordListener(new RecordButton.RecordListener() {
                @Override
                public void recordStart() {

                }

                @Override
                public void recordEnd(final String filePath, final int second) {
                    // Posted to the main thread; the recording is reported as {path,seconds,size}
                    // to callbacks.get(1) unless that slot holds the word "audio".
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(!callbacks.get(1).equals("audio")){
                                File file = new File(filePath);
                                long size = 0;
                                if (file.exists()) {
                                    size = file.length();
                                }
                                WebHelper.CallJs(webView, callbacks.get(1) + "({path:'" + filePath + "',seconds:" + second + ",size:" + size + "});");
                                kv_bar.hideAutoView();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Shows the bar, focuses the edit field and toggles the soft keyboard; since it is a toggle,
     * calling it while the keyboard is already open hides it.
     */
    public void showKeyBoard(){
        kv_bar.getKeyboardLayout().setVisibility(View.VISIBLE);
        kv_bar.getEt_chat().setFocusable(true);
        kv_bar.getEt_chat().setFocusableInTouchMode(true);
        kv_bar.getEt_chat().requestFocus();
        InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Posted; closes the open panel and hides the whole bar without telling the input method.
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
     * Re-enables an existing helper only; it does nothing if no "e" mode was ever set.
     */
    public void showScreenRotation(){
        if(orientoinHelper!=null){
            orientoinHelper.enable();
        }
    }

    /**
     * Takes the same two-item format as the screenMode extra, for example "v,e"; each "e" call
     * creates and enables a new helper.
     */
    public void changeScreenMode(String screenMode){
        String[] item = screenMode.split(",");
        if (item[0].equals("h")) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        }
        if (item[1].equals("e")) {
            orientoinHelper = new OrientoinHelper(this);
            orientoinHelper.enable();
        }
    }

    /**
     * Client-side payment: reads "callback", "out_trade_no", "total_fee" and "notify_url", builds
     * the signed order body, and submits it only if that body was built.
     */
    public void showWxPayByMobile(String args){
        HashMap<String, Object> resMap = Utility.CreateGson().fromJson(args, app.mapTypeToken);
        String callbackFunction=resMap.get("callback").toString();
        String tradeNumber=resMap.get("out_trade_no").toString();
        double money=Double.parseDouble(resMap.get("total_fee").toString());
        String noticeUrl=resMap.get("notify_url").toString();
        String params=getProductArgs(tradeNumber,money,noticeUrl);
        if(params!=null){
            Utility.DebugMsg("----------pay_params: " + params);
            getWXHttp(params, callbackFunction);
        }
    }

    /**
     * Server-side payment: every PayReq field comes already signed from args; the callback is
     * stored under the prepay id before sending, so the result broadcast can find it.
     */
    public void showWxPayByServer(String args){
        HashMap<String, Object> resMap = Utility.CreateGson().fromJson(args, app.mapTypeToken);
        String callbackFunction=resMap.get("callback").toString();
        wxapi.registerApp(WXAppID);
        PayReq req=new PayReq();
        req.appId=resMap.get("appid").toString();
        req.partnerId=resMap.get("partnerid").toString();
        req.prepayId=resMap.get("prepayid").toString();
        req.packageValue=resMap.get("package").toString();
        req.nonceStr=resMap.get("noncestr").toString();
        req.timeStamp=resMap.get("timestamp").toString();
        req.sign=resMap.get("sign").toString();
        Utility.DebugMsg(Utility.CreateGson().toJson(req));
        wxProcessor.put(req.prepayId,callbackFunction);
        wxapi.sendReq(req);
    }

    /**
     * Builds the app-side request from the unified-order reply's prepay_id and nonce_str with a
     * fresh timestamp; the six signed fields are listed in alphabetical key order.
     */
    private PayReq getPayReq() {
        PayReq req = new PayReq();
        req.appId = WXAppID;
        req.partnerId = mch_id;
        req.prepayId = resultMap.get("prepay_id").toString();
        req.packageValue = "Sign=WXPay";
        req.nonceStr = resultMap.get("nonce_str").toString();
        req.timeStamp = String.valueOf(WxUtil.genTimeStamp());
        List<NameValuePair> signParams = new LinkedList<NameValuePair>();
        signParams.add(new BasicNameValuePair("appid", req.appId));
        signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
        signParams.add(new BasicNameValuePair("package", req.packageValue));
        signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
        signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
        signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));
        req.sign = WxUtil.getSign(signParams);
        Utility.DebugMsg(Utility.CreateGson().toJson(req));
        return req;
    }

    private String getProductArgs(String tradeNumber,double money,String noticeUrl) {
        String s=null;
        try {
            // Converts the amount to the smallest currency unit with rounding; 0.29 becomes 29,
            // while a plain cast of 0.29 * 100 (28.999999999999996) would give 28.
            int total=(int) Math.round(100*money);
            List<NameValuePair> packageParams = new LinkedList<NameValuePair>();
            packageParams.add(new BasicNameValuePair("appid", WXAppID));
            packageParams.add(new BasicNameValuePair("body", "示例应用-支付"));
            packageParams.add(new BasicNameValuePair("mch_id", mch_id));
            packageParams.add(new BasicNameValuePair("nonce_str", WxUtil.getNonceStr()));
            packageParams.add(new BasicNameValuePair("notify_url", noticeUrl));
            packageParams.add(new BasicNameValuePair("out_trade_no", tradeNumber));
            packageParams.add(new BasicNameValuePair("spbill_create_ip", WxUtil.getLocalIpAddress(this)));
            packageParams.add(new BasicNameValuePair("total_fee", total + ""));
            packageParams.add(new BasicNameValuePair("trade_type", "APP"));
            // The signature is computed over the entries added before it and then added as the
            // last entry.
            packageParams.add(new BasicNameValuePair("sign", WxUtil.getSign(packageParams)));
            String xmlString = WxUtil.toXml(packageParams);
            // Each UTF-8 byte becomes one ISO-8859-1 char, so the Chinese body text turns into
            // three chars per character; any failure returns null, which showWxPayByMobile checks.
            s = new String(xmlString.getBytes("UTF-8"), "ISO-8859-1");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Posts the order from a worker thread and handles the reply on the main thread. A null reply
     * shows nothing, but the loading dialog is still dismissed in finally.
     */
    private void getWXHttp(final String data,final String callbackFunction){
        handler.post(new Runnable() {
            @Override
            public void run() {
                pd=UIHelper.showLoadingDialog(BlankActivity.this,"订单提交中,请稍候......");
            }
        });
        new Thread() {
            @Override
            public void run() {
                try {
                    byte[] buf = WxUtil.httpPost("https://api.mch.weixin.qq.com/pay/unifiedorder",data);
                    if (buf != null) {
                        String content = new String(buf);
                        Utility.DebugMsg("------------unifiedorder: " + content);
                        // Written on this thread and read by the runnable posted just after it.
                        resultMap = WxUtil.decodeXml(content);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Both return_code and result_code must be "SUCCESS" before the
                                // pay request is sent; otherwise err_code_des or return_msg is
                                // shown.
                                if (resultMap.get("return_code").toString().equals("SUCCESS")) {
                                    if (resultMap.get("result_code").toString().equals("SUCCESS")) {
                                        Toast.makeText(BlankActivity.this, "订单提交成功", Toast.LENGTH_SHORT).show();
                                        wxapi.registerApp(WXAppID);
                                        final PayReq req = getPayReq();
                                        // Stored before sendReq so the payment-result broadcast
                                        // can look up the callback.
                                        wxProcessor.put(req.prepayId,callbackFunction);
                                        wxapi.sendReq(req);
                                    }else{
                                        Toast.makeText(BlankActivity.this, resultMap.get("err_code_des").toString(), Toast.LENGTH_LONG).show();
                                    }
                                }else{
                                    Toast.makeText(BlankActivity.this, resultMap.get("return_msg").toString(), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(BlankActivity.this, "订单提交失败："+e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }finally{
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd,BlankActivity.this);
                        }
                    });
                }
            }
        }.start();
    }


    /**
     * Handles one location fix for the input bar's location tile and stops its client afterwards.
     */
    class ChatLocationListener implements BDLocationListener {
        LocationClient client;
        private ProgressDialog pd;

        public ChatLocationListener(LocationClient client, ProgressDialog pd) {
            this.client = client;
            this.pd = pd;
        }

        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            try {
                if (pd != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd,BlankActivity.this);
                        }
                    });
                }
                // Rejects the Double.MIN_VALUE pair and (0,0) as empty results; the code before
                // the comma in the message ends up in the toast.
                if ((bdLocation.getLatitude() == Double.MIN_VALUE && bdLocation.getLongitude() == Double.MIN_VALUE) || (bdLocation.getLatitude() == 0 && bdLocation.getLongitude() == 0)) {
                    throw new Exception("0,位置返回结果无效");
                }
                int locType = bdLocation.getLocType();
                // Only GPS, network, offline and cached fixes are accepted.
                if (locType != BDLocation.TypeGpsLocation && locType != BDLocation.TypeNetWorkLocation && locType != BDLocation.TypeOffLineLocation && locType != BDLocation.TypeCacheLocation) {
                    throw new Exception("1,位置信息类型无效");
                }
                Location location = new Location();
                location.initFromBDLocation(bdLocation);
                Gson gson = Utility.CreateGson();
                String locationJson = gson.toJson(location);
                // Sends the fix as JSON to the location tile's callback, picked by currentId.
                WebHelper.CallJs(webView, callbacks.get(currentId+2) + "(" + locationJson + ");");
                kv_bar.hideAutoView();
            } catch (Exception ex) {
                try {
                    ApplicationHelper.toastLong(BlankActivity.this, "获取位置信息失败：" + ex.getMessage());
                } catch (Exception ex1) {
                    Utility.DebugError(ex1);
                }
            } finally {
                try {
                    // Stopped in finally so each tap yields a single result, even after a failure.
                    client.stop();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Dispatches by action. Most progress and finish branches act only if their dialog is showing
     * and, where a code is compared, only if it equals fileCode; all UI work is posted to the main
     * thread.
     */
    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.taskmsg.attachmentDownloadStart")) {
            } else if (action.equals("com.taskmsg.attachmentDownloadProgress")) {
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    // args is "code,percent"; the percent is parsed as a double and truncated, so
                    // "abc,45.6" sets 45.
                    final String[] args = intent.getStringExtra("args").split(",");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            downloadDialog.setProgress(Double.valueOf(args[1]).intValue());
                        }
                    });
                }
            } else if (action.equals("com.taskmsg.attachmentDownloadFinish")) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (downloadDialog != null && downloadDialog.isShowing() && BlankActivity.this != null && !BlankActivity.this.isFinishing()) {
                            downloadDialog.dismiss();
                        }
                        // Pending views take precedence in this order: image, audio, PDF; each one
                        // is cleared after use. Only when none is pending does the DownloadAttach
                        // callback get the finished file path.
                        if (!TextUtils.isEmpty(imageCode)) {
                            String imagePath = app.getCurrentUser(false).getCacheDir() + "attach/" + imageCode + "/" + imageCode + ".timg";
                            openImageFile(imagePath);
                            imageCode = null;
                        } else if (!TextUtils.isEmpty(audioCode)) {
                            String audioPath = app.getCurrentUser(false).getCacheDir() + "attach/" + audioCode + "/" + audioCode + ".amr";
                            playAudioFile(audioPath);
                            audioCode = null;
                        } else if (!TextUtils.isEmpty(pdfCode)) {
                            String pdfPath = app.getCurrentUser(false).getCacheDir() + "attach/" + pdfCode + "/" + pdfCode + ".pdf";
                            openPdf(pdfPath);
                            pdfCode = null;
                        }else{
                            String fc = intent.getStringExtra("args");
                            String filePath = intent.getStringExtra("filePath");
                            if (fileCode != null && fc.equals(fileCode)) {
                                if (resultProcessor.containsKey(MediaHelper.ActivityRequestCode.DownloadAttach.value())) {
                                    WebHelper.CallJs(webView,resultProcessor.get(MediaHelper.ActivityRequestCode.DownloadAttach.value())+"(null,'"+filePath+"');");
                                }
                            }
                        }
                    }
                });
            } else if (action.equals("com.taskmsg.attachmentDownloadFail")) {
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (BlankActivity.this != null && !BlankActivity.this.isFinishing()) {
                                downloadDialog.dismiss();
                            }
                            // The alert appears only if the download dialog was showing.
                            WebHelper.CallJs(webView, "alert('下载失败');");
                        }
                    });
                }
            } else if (action.equals("com.taskmsg.attachmentUploadProgress")) {
                if (uploadDialog != null && uploadDialog.isShowing()) {
                    final String[] args = intent.getStringExtra("args").split(",");
                    String fc = args[0];
                    if (fileCode != null && fc.equals(fileCode)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                uploadDialog.setProgress(Double.valueOf(args[1]).intValue());
                            }
                        });
                    }
                }
            } else if (action.equals("com.taskmsg.attachHttpUploadProgress")) {
                // Progress goes to the single-file dialog when it is showing; otherwise it goes to
                // the row of the multi-upload dialog whose element code is args[0].
                if (uploadDialog != null && uploadDialog.isShowing()) {
                    final String[] args = intent.getStringExtra("args").split(",");
                    String lc = args[0];
                    if (fileCode != null && lc.equals(fileCode)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                uploadDialog.setProgress(Double.valueOf(args[1]).intValue());
                            }
                        });
                    }
                } else if (uploadsDialog != null && uploadsDialog.isShowing()) {
                    final String[] args = intent.getStringExtra("args").split(",");
                    final String lc = args[0];
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            uploadAdapter.getItem(lc).setProgress(Double.valueOf(args[1]).intValue());
                            uploadAdapter.notifyDataSetChanged();
                        }
                    });
                }
            } else if (action.equals("com.taskmsg.attachmentUploadFinish")) {
                if (uploadDialog != null && uploadDialog.isShowing()) {
                    String fc = intent.getStringExtra("args");
                    if (fileCode != null && fc.equals(fileCode)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (BlankActivity.this != null && !BlankActivity.this.isFinishing()) {
                                    uploadDialog.dismiss();
                                }
                                if (resultProcessor.containsKey(MediaHelper.ActivityRequestCode.UploadAttach.value())) {
                                    // This path reports -1 as the file id together with fileCode.
                                    WebHelper.CallJs(webView,resultProcessor.get(MediaHelper.ActivityRequestCode.UploadAttach.value())+"(-1,'"+fileCode+"');");
                                }
                            }
                        });
                    }
                }
            } else if (action.equals("com.taskmsg.attachHttpUploadFinish")) {
                if (uploadDialog != null && uploadDialog.isShowing()) {
                    final String lc = intent.getStringExtra("args");
                    final String fc = intent.getStringExtra("fileCode");
                    final String fileId = intent.getStringExtra("fileId");
                    if (fileCode != null && lc.equals(fileCode)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (BlankActivity.this != null && !BlankActivity.this.isFinishing()) {
                                    uploadDialog.dismiss();
                                }
                                if (resultProcessor.containsKey(MediaHelper.ActivityRequestCode.UploadAttach.value())) {
                                    WebHelper.CallJs(webView,resultProcessor.get(MediaHelper.ActivityRequestCode.UploadAttach.value())+"("+fileId+",'"+fc+"');");
                                }
                            }
                        });
                    }
                } else if (uploadsDialog != null && uploadsDialog.isShowing()) {
                    final String lc = intent.getStringExtra("args");
                    final String fc = intent.getStringExtra("fileCode");
                    final String fileId = intent.getStringExtra("fileId");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Marks the row finished with the server's code and id; when
                            // uploadCount reaches the adapter count, for example after the second
                            // of two files, the dialog closes and the callback gets
                            // [{path:'...',code:'...'}, ...].
                            UploadElement ue = uploadAdapter.getItem(lc);
                            ue.setFinish(true);
                            ue.setFileCode(fc);
                            ue.setFileId(fileId);
                            uploadCount++;
                            uploadAdapter.notifyDataSetChanged();
                            if (uploadCount >= uploadAdapter.getCount()) {
                                if (BlankActivity.this != null && !BlankActivity.this.isFinishing()) {
                                    uploadsDialog.dismiss();
                                }
                                if (resultProcessor.containsKey(MediaHelper.ActivityRequestCode.UploadAttachs.value())) {
                                    String result = "";
                                    List<UploadElement> elements = uploadAdapter.getData();
                                    for(UploadElement element : elements){
                                        result += ",{path:'" + element.getPath() + "',code:'" + element.getFileCode() + "'}";
                                    }
                                    if (!result.equals("")) {
                                        result = result.substring(1);
                                    }
                                    result = "[" + result + "]";
                                    WebHelper.CallJs(webView,resultProcessor.get(MediaHelper.ActivityRequestCode.UploadAttachs.value())+"(" + result + ");");
                                }
                            }
                        }
                    });
                }
            } else if (action.equals("com.taskmsg.attachmentUploadFail")) {
                if (uploadDialog != null && uploadDialog.isShowing()) {
                    String fc = intent.getStringExtra("args");
                    if (fileCode != null && fc.equals(fileCode)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (BlankActivity.this != null && !BlankActivity.this.isFinishing()) {
                                    uploadDialog.dismiss();
                                }
                                WebHelper.CallJs(webView, "alert('上传失败，请重试');");
                            }
                        });
                    }
                }
            } else if (action.equals("com.taskmsg.attachHttpUploadFail")) {
                if (uploadDialog != null && uploadDialog.isShowing()) {
                    String fc = intent.getStringExtra("args");
                    if (fileCode != null && fc.equals(fileCode)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (BlankActivity.this != null && !BlankActivity.this.isFinishing()) {
                                    uploadDialog.dismiss();
                                }
                                WebHelper.CallJs(webView, "alert('上传失败，请重试');");
                            }
                        });
                    }
                } else if (uploadsDialog != null && uploadsDialog.isShowing()) {
                    // In the multi-upload dialog, a single failed file closes the whole dialog and
                    // shows one alert.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (BlankActivity.this != null && !BlankActivity.this.isFinishing()) {
                                uploadsDialog.dismiss();
                            }
                            WebHelper.CallJs(webView, "alert('上传失败，请重试');");
                        }
                    });
                }
            } else if (action.equals("com.lnxyn.wxresult")) {
                String errCode = intent.getStringExtra("errCode");
                String prepayId = intent.getStringExtra("prepayId");
                String result = "";
                // "0" runs the stored callback with the prepay id, "-1" and "-2" show alerts, and
                // any other code is ignored.
                if (errCode.equals("0")) {
                    result += "支付成功";
                    if (wxProcessor.get(prepayId) != null) {
                        WebHelper.CallJs(webView, wxProcessor.get(prepayId) + "('"+prepayId+"');");
                    }
                } else if (errCode.equals("-1")) {
                    result += "发生了错误,支付失败,请重新支付";
                    WebHelper.CallJs(webView, "alert('" + result + "');");
                } else if (errCode.equals("-2")) {
                    result += "用户取消了支付";
                    WebHelper.CallJs(webView, "alert('" + result + "');");
                }
            }
        }
    }

}

/*
 * Runs a group voice/video call screen. It reads the call parameters from the launching intent,
 * lays out one render region plus an avatar overlay per participant, and drives an
 * AndroidWebRtcClient whose RtcListener callbacks (server ready, streams, ICE state, quit) update
 * the UI through the main-thread handler. Signalling goes out as JSON through onSend. Invitations,
 * camera status and quit notices go through the server chat request in callMsg and come back as
 * broadcasts handled by Receiver. usersId, map, remoteRenders and the MUTE/HF/CAMERA flags are
 * shared by all these paths. onDestroy tears down the client only when isExit is set, so a
 * suspended call keeps running in the floating window.
 */
package com.priberel.taskmsg.ui.webrtc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.DaoSession;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.db.Msg;
import com.priberel.taskmsg.db.MsgDao;
import com.priberel.taskmsg.im.messages.ChatMsg;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.contact.Element;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.DeviceHelper;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.ServiceHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

/**
 * Registers itself as the client's RtcListener. The callbacks post their view changes through
 * handler instead of touching views directly.
 */
public class ConverseGroupActivity extends BaseActivity implements AndroidWebRtcClient.RtcListener{

    private VideoRenderer.Callbacks localRender;
    private VideoRenderer.Callbacks remoteRender;
    /**
     * Id of the group or peer the call belongs to. callMsg sends it as groupId when groupType is
     * set, otherwise as receiverId.
     */
    private int otherId;
    /**
     * Call type label used in toasts and stored message text. onCreate folds the video label into
     * the voice label, so it always reads as a voice call.
     */
    private String type;
    private String groupType;
    /**
     * True on the invited side. It decides whether onServerOk creates a new room and pub, whether
     * the 30 s unanswered timeout may end the call, and the quit status sent by callMsg.
     */
    private boolean isReceiver;
    /**
     * When true, goback plays the end tone and onDestroy destroys the client and stops
     * MediaService. When false, the call outlives this activity. It starts from the intent's
     * "isQuit" extra.
     */
    private boolean isExit;
    /**
     * room and pub identify the call session. Incoming quit, camera, busy and call_busy messages
     * act only when both match.
     */
    private String room;
    private String pub;
    /**
     * serverId and sendId locate the stored call message in updateMsg. sendId is used when
     * non-empty, otherwise serverId.
     */
    private int serverId;
    private String sendId;
    /**
     * Message id of a second invitation that is refused with busy while this call is running.
     */
    private int thirdId;
    /**
     * Headset state reported by changeAudioModel. A Bluetooth headset selects its own branch in
     * setSpeaker.
     */
    private boolean isBloothEar = false;
    private boolean isInsertEar = false;

    /**
     * Comma-separated user ids of every participant, including the local user. Their order fixes
     * each user's grid cell in createVideoView, and onQuit and onActivityResult rewrite it.
     */
    private String usersId;
    /**
     * Set when ICE reports CONNECTED or an alive session is restored, and forced true by goback.
     * It chooses signalling quit over chat quit in onCancelClick and stops the 30 s timeout from
     * firing.
     */
    private boolean isConnected;

    private String socketAddress;
    private Handler handler;
    /**
     * Number of ids in usersId at the last layout. Below 5 it gives a two-column grid, otherwise a
     * three-column one.
     */
    private int count;

    private LinearLayout ll_waitting;
    private TextView tv_notice;

    private RelativeLayout background;
    private GLSurfaceView glsf;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;

    /**
     * Render regions of remote users keyed by user id. createVideoView adds them, removeVideoView
     * shrinks and drops them, and onAddStream binds incoming video to them.
     */
    private HashMap<String, VideoRenderer.Callbacks> remoteRenders = new HashMap<String, VideoRenderer.Callbacks>();
    /**
     * Latest renderers built by reView around a region. The client keeps its own references for
     * later removal.
     */
    private VideoRenderer remoteVr;
    private VideoRenderer locVr;

    private LinearLayout ll_left;
    private LinearLayout ll_middle;
    private LinearLayout ll_right;

    private TextView tv_left;
    private TextView tv_middle;
    private TextView tv_right;
    private TextView tv_cancel;
    private ImageView icon_left;
    private ImageView icon_middle;
    private ImageView icon_right;

    private TextView tv_time;

    private ImageView suspend;

    private AndroidWebRtcClient client;
    /**
     * MUTE 1 means the microphone track is disabled. HF 1 means the speaker is on. CAMERA 1 means
     * the local video track is enabled, and it starts at 1. showNativeWindow copies all three from
     * a restored client.
     */
    private int MUTE = 0;
    private int HF = 0;
    private int CAMERA = 1;

    private ImageView add_user;

    //------------切换到小窗-----------------
    private static final int WIDTH=30;
    private static final int HEIGHT=30;
    private static final int SMALL_X=72;
    private static final int SMALL_Y=3;
    private static final int SMALL_WIDTH=25;
    private static final int SMALL_HEIGHT = 25;
    /**
     * Origin used when removeVideoView shrinks a departed user's region to zero size.
     */
    private static final int X=0;
    private static final int Y=0;
    //------------end-----------------

    //----------------视频/语音参数-----------------
    private static final String VIDEO_CODEC_VP9 = "VP9";
    private static final String AUDIO_CODEC_OPUS = "opus";
    //----------------end-----------------

    private Receiver receiver = null;

    private RelativeLayout rev_background;
    private TextView tv_senderName;

    /**
     * Avatar ImageView per user id, drawn over that user's region. Alpha 0 lets the video show
     * through and alpha 1 covers it. onQuit reads its size: 2 means only the local user and one
     * other remain.
     */
    private HashMap<String,ImageView> map = new HashMap<String,ImageView>();

    private boolean isSwitchExit;
    private TextView tv_label;
    private DisplayImageOptions defaultDisplayImageOptions;
    private ImageLoader imageLoader;
    private Local_user localUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Lets the call screen show over the lock screen, wake the display and keep it on for the
        // whole call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        setContentView(R.layout.converse_group_activity);

        background = (RelativeLayout) findViewById(R.id.background);
        rev_background = (RelativeLayout) findViewById(R.id.rev_background);
        glsf = (GLSurfaceView) findViewById(R.id.glview_call);
        ll_waitting = (LinearLayout) findViewById(R.id.ll_waitting);
        suspend = (ImageView) findViewById(R.id.suspend);
        add_user = (ImageView) findViewById(R.id.add_user);
        tv_senderName = (TextView) findViewById(R.id.tv_senderName);
        tv_label = (TextView) findViewById(R.id.tv_label);
        tv_notice = (TextView) findViewById(R.id.tv_notice);
        tv_time = (TextView) findViewById(R.id.tv_time);
        ll_left = (LinearLayout) findViewById(R.id.ll_left);
        ll_middle = (LinearLayout) findViewById(R.id.ll_middle);
        ll_right = (LinearLayout) findViewById(R.id.ll_right);
        tv_left = (TextView) findViewById(R.id.tv_left);
        tv_middle = (TextView) findViewById(R.id.tv_middle);
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        icon_left = (ImageView) findViewById(R.id.icon_left);
        icon_middle = (ImageView) findViewById(R.id.icon_middle);
        icon_right = (ImageView) findViewById(R.id.icon_right);

        // localUser's getClient_not_cache_org flag chooses the source of names and heads. When it
        // equals 1 they come from app.callUsers via getNameBy and getUserInfoById, otherwise from
        // UserHelper.
        localUser = app.getCurrentUser(false);

        ServiceHelper.startMediaService(this);

        handler = new Handler();

        Intent intent = getIntent();
        otherId = intent.getIntExtra("otherId",0);
        type = intent.getStringExtra("type");
        groupType = intent.getStringExtra("groupType");
        usersId = intent.getStringExtra("usersId");
        isReceiver = intent.getBooleanExtra("isReceiver",false);
        isExit = intent.getBooleanExtra("isQuit",false);
        // Folds the video label into the voice label, so stored messages and toasts always name a
        // voice call.
        if(type.equals("视频"))type = "语音";
        // Invited side: room, pub and serverId come from the invitation. The ringing layout is set
        // only when no session is alive, because showNativeWindow restores the connected layout
        // otherwise.
        if(isReceiver){     //被邀请方
            room = intent.getStringExtra("room");
            pub = intent.getStringExtra("pub");
            serverId = intent.getIntExtra("serverId",0);
            String senderName = intent.getStringExtra("senderName");

            if(!AndroidWebRtcClient.isWebRtcAlive()){
                if(localUser.getClient_not_cache_org() == 1){
                    // Lists everyone in the call under the sender's name, choosing the name source
                    // from the org-cache flag.
                    tv_notice.setText("通话成员：" + getNameBy(usersId.split(",")));
                }else{
                    tv_notice.setText("通话成员：" + UserHelper.getUserNamesByIds(usersId,this,false,false));
                }
                tv_senderName.setText(senderName);
                tv_label.setText("邀请你加入群语音通话");
                // Invitation layout: the left button is hidden and the right button becomes
                // answer, which onRightClick recognises by its label.
                ll_left.setVisibility(View.GONE);
                tv_cancel.setText("取消");
                tv_right.setText("接听");
                icon_right.setImageResource(R.drawable.tab_converse_answer_selector);
            }
        }else{  //发起方
            // Calling side: sendId points at the locally stored outgoing message. room, pub and
            // serverId exist only when this screen reopens an existing call.
            sendId = intent.getStringExtra("sendId");
            if(intent.hasExtra("room")){
                room = intent.getStringExtra("room");
                pub = intent.getStringExtra("pub");
                serverId = intent.getIntExtra("serverId",0);
            }
            ll_middle.setVisibility(View.VISIBLE);
            tv_notice.setText("等待接听");
            tv_cancel.setVisibility(View.GONE);
        }
        // Marks the app as busy in a call. goback clears it just before finishing.
        app.isCall = true;
        // The sound pool must exist before the GL callback below calls playSound.
        initSP();
        init();
        initReceiver();
        // Read before connect runs, which happens only after the GL surface callback fires.
        socketAddress = app.getSignalServer();

        // Keeps the GL context across pauses, so the renderer regions created on it stay valid
        // after onPause and onResume.
        glsf.setPreserveEGLContextOnPause(true);
        glsf.setKeepScreenOn(true);

        // The Runnable runs once the GL context is ready. A fresh call starts the looping ring
        // tone and connects 300 ms later. An alive session is not reconnected, because
        // showNativeWindow already rebinds it.
        VideoRendererGui.setView(glsf, new Runnable() {
            @Override
            public void run() {
                if(!AndroidWebRtcClient.isWebRtcAlive()){
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playSound();
                            connect();
                        }
                    },300);
                }
            }
        });

        // showNativeWindow must run first, so usersId, room and client come from the alive session
        // before the grid is built. createVideoView(true) then rebinds existing tracks to the new
        // regions through reView.
        try {
            showNativeWindow();
            createVideoView(AndroidWebRtcClient.isWebRtcAlive());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void init(){
        // RGB_565 uses two bytes per pixel instead of four. Heads are cached in memory only.
        defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();
        imageLoader = BitmapHelper.getImageLoader(this, BitmapHelper.ImageLoaderType_userHead_big);
    }

    /**
     * Places one cell per user in usersId, with positions and sizes in percent of the GL view.
     * Cell height is the width divided by the screen aspect, so cells come out square in pixels.
     * Example on a 1080x1920 screen: radio 1.777, a 50-wide cell gets height 28, i.e. about 540 px
     * each way. Users already in map are moved with update and updateMediaView. New users get a
     * region and an avatar through create and setCoverView.
     */
    private void createVideoView(boolean isFloat) throws Exception {
        try{
            Point displaySize = new Point();
            this.getWindowManager().getDefaultDisplay().getSize(displaySize);

            // The local id is compared as a string against the ids split from usersId.
            Integer currentUserId = app.getCurrentUser(false).getUser_id();

            final String[] users = usersId.split(",");
            count = users.length;

            final float video_radio = (float)displaySize.y / (float)displaySize.x ;
            int covWidth = 0;
            int covHeight = 0;
            // Avatar size in pixels matching a 50 percent cell, e.g. 540 px on a 1080 px wide
            // screen.
            final int avatar_width = displaySize.x / 2;

            int i=0;
            if(count<5){
                covWidth = 50;
                covHeight = (int) (covWidth / video_radio);
                i = 0;
                for(final String user : users){
                    int pointX = 0;
                    int pointY = 0;
                    // The local user always takes the top-left cell, wherever it sits in usersId.
                    if(user.equals(currentUserId.toString())){
                        if(map.containsKey(user)){
                            // Moving instead of recreating keeps the existing region object, so
                            // tracks already rendering into it continue.
                            VideoRendererGui.update(localRender, 0, 0, covWidth, covHeight, scalingType, true);
                            updateMediaView(0, 0, avatar_width, avatar_width, "local", user);
                        }else{
                            localRender = VideoRendererGui.create(0, 0, covWidth, covHeight,
                                    scalingType, true);
                            setCoverView(0, 0, avatar_width, avatar_width, "local", user);
                        }
                    }else{
                        // 本地画面固定在第一格，远端从第二格开始排
                        int k = i+2;
                        // Two-column placement of remote user i (k = i+2). k=2 gives (50,0), k=3
                        // gives (0,covHeight) since 3/4 is 0, and k=4 gives (50,covHeight). This
                        // fills a 2x2 grid with the local cell first.
                        if(k<3){
                            pointX = covWidth;
                        }else if(k<5){
                            pointY = covHeight;
                            pointX = (k/4)*covWidth;
                        }
                        if(map.containsKey(user)){
                            VideoRendererGui.update(remoteRenders.get(user), pointX, pointY, covWidth, covHeight, scalingType, false);
                            updateMediaView(pointX, pointY, avatar_width, avatar_width, "remote", user);
                        }else{
                            remoteRender = VideoRendererGui.create(pointX, pointY, covWidth, covHeight,
                                    scalingType, false);
                            remoteRenders.put(user, remoteRender);
                            setCoverView(pointX, pointY, avatar_width, avatar_width, "remote", user);
                        }
                        i++;
                    }
                    // For a restored session, 50 ms later the user's existing track is rebound to
                    // the region just created or moved.
                    if(isFloat){
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                reView(user);
                            }
                        }, 50);
                    }
                }
            }else{
                // Three-column layout for five or more users, with cells 33 percent wide and
                // avatars one third of the screen width.
                covWidth = 33;
                covHeight = (int) (covWidth / video_radio);
                i = 0;
                for(final String user : users){
                    int pointX = 0;
                    int pointY = 0;
                    if(user.equals(currentUserId.toString())){
                        if(map.containsKey(user)){
                            VideoRendererGui.update(localRender, 0, 0, covWidth, covHeight, scalingType, true);
                            updateMediaView(0, 0, displaySize.x / 3, displaySize.x / 3, "local", user);
                        }else{
                            localRender = VideoRendererGui.create(0, 0, covWidth, covHeight,
                                    scalingType, true);
                            setCoverView(0, 0, displaySize.x / 3, displaySize.x / 3, "local", user);

                        }
                    }else{
                        int k = i+2;
                        // k=2,3 give x 33 and 66 on the first row. k=4,5,6 give x 0, 33 and 66 on
                        // row two (5/6 is 0, 6/6 is 1). k=7,8,9 give x 0, 33 and 66 on row three.
                        if(k<4){
                            pointX = (k/3+1)*covWidth;
                        }else if(k<7){
                            pointY = covHeight;
                            pointX = (k==4)?0:(k/6+1)*covWidth;
                        }else{
                            pointY = covHeight*2;
                            pointX = (k==7)?0:(k/9+1)*covWidth;
                        }
                        if(map.containsKey(user)){
                            VideoRendererGui.update(remoteRenders.get(user), pointX, pointY, covWidth, covHeight, scalingType, false);
                            updateMediaView(pointX, pointY, displaySize.x / 3, displaySize.x / 3, "remote", user);
                        }else{
                            remoteRender = VideoRendererGui.create(pointX, pointY, covWidth, covHeight,
                                    scalingType, false);
                            remoteRenders.put(user, remoteRender);
                            setCoverView(pointX, pointY, displaySize.x / 3, displaySize.x / 3, "remote", user);
                        }
                        i++;
                    }
                    if(isFloat){
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                reView(user);
                            }
                        }, 50);
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebinds a user's video track to that user's current region. The old renderer is detached and
     * a new VideoRenderer wraps the region, then the avatar alpha follows whether the track is
     * enabled. Errors, such as a track list that is still empty, are caught and printed.
     */
    private void reView(String id){
        try {
            if(id.equals(app.getCurrentUser(false).getUser_id().toString())){
                // Detaching the old renderer first stops the track from feeding the region it drew
                // into before.
                client.getLocalMS().videoTracks.get(0).removeRenderer(client.getLocVr());
                locVr = new VideoRenderer(localRender);
                client.setLocVr(locVr);
                client.getLocalMS().videoTracks.get(0).addRenderer(client.getLocVr());

                ImageView image = map.get(id);
                if(client.getLocalMS().videoTracks.get(0).enabled()){
                    image.setAlpha(0f);
                }else{
                    image.setAlpha(1f);
                }
            }else if(client.remoteMediaMap.containsKey(id)){
                if(client.remoteMediaMap.get(id).videoTracks.size()>0){
                    client.remoteMediaMap.get(id).videoTracks.get(0).removeRenderer(client.remoteRenderMap.get(id));
                    remoteVr = new VideoRenderer(remoteRenders.get(id));
                    client.remoteRenderMap.put(id,remoteVr);
                    client.remoteMediaMap.get(id).videoTracks.get(0).addRenderer(remoteVr);

                    ImageView image = map.get(id);
                    if(client.remoteMediaMap.get(id).videoTracks.get(0).enabled()){
                        image.setAlpha(0f);
                    }else if(client.remoteMediaMap.get(id).audioTracks.get(0).enabled()){
                        image.setAlpha(1f);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Restores a call that is still alive, for example when returning from the floating window. It
     * builds a client with only this listener, copies the button flags and session ids from it,
     * resumes it and switches to the connected layout.
     */
    private void showNativeWindow() throws  Exception{
        if (AndroidWebRtcClient.isWebRtcAlive()) {
            tv_notice.setText("");
            isConnected = true;
            client = new AndroidWebRtcClient(ConverseGroupActivity.this);
            suspend.setVisibility(View.VISIBLE);

            MUTE = client.getMUTE();
            HF = client.getHF();
            CAMERA = client.getCAMERA();

            usersId = client.getUsersId();
            pub = client.getPub();
            room = client.getRoom();

            client.onResume();
            onUpdateButtonStatus();
            // Opened with the quit flag: 600 ms later the user reported by getQuitId is handled as
            // having quit.
            if(isExit){
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onQuit(AndroidWebRtcClient.getQuitId(),0);
                    }
                },600);
            }
        }
    }

    private void connect(){
        Point displaySize = new Point();
        this.getWindowManager().getDefaultDisplay().getSize(displaySize);
        // Capture size follows the screen in pixels, at 30 fps, with VP9 video and opus audio.
        PeerConnectionParameters params = new PeerConnectionParameters(
                true, false, displaySize.x, displaySize.y, 30, 1, VIDEO_CODEC_VP9,
                true, 1, AUDIO_CODEC_OPUS, true);

        client = new AndroidWebRtcClient(ConverseGroupActivity.this,socketAddress, params);

        //超时处理
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!isConnected && !isReceiver){
                    callMsg("quit", otherId,groupType,usersId,pub,room);
                    isExit =true;
                    showToast("语音通话未接听");
                    goback("语音通话未接听");
                }
            }
        }, 30000);
    }

    /**
     * Listens for call-quit chat broadcasts and sign-in-elsewhere pushes. onDestroy unregisters
     * it.
     */
    private void initReceiver(){
        receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.taskmsg.chatMsgCallQuit");
        filter.addAction("com.taskmsg.push.loginOther");
        registerReceiver(receiver, filter);
    }

    /**
     * Dispatches on the broadcast's args. Values starting with "group/" are group changes, and the
     * others carry a ChatMsg JSON whose content is a CallBean.
     */
    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("com.taskmsg.chatMsgCallQuit")){
                String args = intent.getStringExtra("args");
                Utility.DebugMsg("-------receiver_info--------" + args);
                String content = intent.getStringExtra("content");
                if(args.contains("group/")){
                    // group/delete ends the whole call. group/deleteUser removes each deleted id
                    // that is in the call, through onQuit, 500 ms later.
                    if(args.equals("group/delete")){
                        isExit = true;
                        showToast("群主解散了该群,通话结束");
                        goback("语音通话已经结束");
                    }else if(args.equals("group/deleteUser")){
                        try{
                            String[] users = usersId.split(",");
                            String[] dels = content.split(",");
                            for(final String del:dels){
                                for(String user : users){
                                    if(del.equals(user)){
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                onQuit(del,0);
                                            }
                                        }, 500);
                                        // Stops scanning usersId once the deleted id is found, so
                                        // each deleted id is queued once.
                                        break;
                                    }
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }else{
                    try{
                        Gson gson = Utility.CreateGson();
                        // Two-level parse: the broadcast content is a ChatMsg, and its content
                        // field is the CallBean built by the sender's callMsg.
                        ChatMsg msgChat = gson.fromJson(content,ChatMsg.class);
                        CallBean cb = gson.fromJson(msgChat.getContent(),CallBean.class);
                        if(args.equals("quit")){
                            if(cb.getPub().equals(pub) && cb.getRoom().equals(room)){
                                // Status 0 means the caller quit before anyone connected, so the
                                // whole call ends as unanswered. Any other status removes only the
                                // sender.
                                if(cb.getStatus().equals("0")){
                                    isExit = true;
                                    showToast("语音通话未接听");
                                    goback("语音通话未接听");
                                }else{
                                    onQuit(msgChat.getSenderId()+"",0);
                                }
                            }
                        }else if(args.equals("camera")){
                            if(cb.getPub().equals(pub) && cb.getRoom().equals(room)){
                                String status = cb.getStatus();
                                ImageView image = map.get(msgChat.getSenderId()+"");
                                TextView tv = (TextView) background.findViewWithTag(NAME + msgChat.getSenderId());
                                // Status is the sender's CAMERA after toggling. 0 shows the
                                // sender's avatar and name over the region, and any other value
                                // hides them so the video shows.
                                if(status.equals("0")){
                                    if(image != null){
                                        showToast(msgChat.getSenderName() + "关闭了摄像头");
                                        image.setAlpha(1f);
                                        tv.setVisibility(View.VISIBLE);
                                    }
                                }else{
                                    if(image != null){
                                        showToast(msgChat.getSenderName() + "打开了摄像头");
                                        image.setAlpha(0f);
                                        tv.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }else if(args.equals("call_busy")){
                            if(cb.getPub().equals(pub) && cb.getRoom().equals(room)){
                                // Same session: another participant added users. Ids missing from
                                // the old list are collected, e.g. old "1,2,3" and new "1,2,3,5,6"
                                // give addIds {5,6}. After that the client is told about them and
                                // the grid is rebuilt after 600 ms.
                                final String[] old = usersId.split(",");
                                final String[] users = cb.getUsers().split(",");
                                final String[] addIds = new String[users.length - old.length];
                                int i=0;
                                for(String user : users){
                                    boolean isHave = false;
                                    for(String ol : old){
                                        if(user.equals(ol)){
                                            isHave = true;
                                            break;
                                        }
                                    }
                                    if(!isHave){
                                        addIds[i++] = user;
                                    }
                                }

                                usersId = cb.getUsers();
                                client.setUsersId(usersId);
                                client.addUsers(addIds);

                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(localUser.getClient_not_cache_org() == 1){
                                            showToast("正在邀请 "+getNameBy(addIds)+ " 加入通话");
                                        }else{
                                            showToast("正在邀请 "+UserHelper.getUserNamesByIds(addIds,ConverseGroupActivity.this,false,false)+ " 加入通话");
                                        }
                                        try {
                                            createVideoView(false);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, 600);
                            }else{
                                // Invitation from a different session while in this call: reply
                                // busy to it. A direct invitation, with no group type, also has
                                // its stored message rewritten as cancelled.
                                if(TextUtils.isEmpty(msgChat.getGroupType())){
                                    thirdId = msgChat.getId();
                                    callMsg("busy",msgChat.getSenderId(),msgChat.getGroupType(),null,cb.getPub(),cb.getRoom());

                                    updateMsg(thirdId,null,msgChat.getSenderId(),"[" + type + "通话] " + "对方已取消");
                                }else{
                                    callMsg("busy",msgChat.getGroupId(),msgChat.getGroupType(),cb.getUsers(),cb.getPub(),cb.getRoom());
                                }
                                showToast(msgChat.getSenderName() + "对你发起了" + type + "通话邀请");
                                showToast("对方已取消");
                            }
                        }else if(args.equals("busy")){
                            // A user in this session answered busy, so that user is removed from
                            // the call.
                            if(cb.getPub().equals(pub) && cb.getRoom().equals(room)){
                                showToast(msgChat.getSenderName() + "正在忙线中");
                                onQuit(msgChat.getSenderId()+"",0);
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }else if(action.equals("com.taskmsg.push.loginOther")){
                // The account signed in elsewhere, so hang up exactly as if cancel were pressed.
                onCancelClick(null);
            }
        }
    }

    /**
     * Builds a WebRtcBean {event, data} and hands its JSON to the client. data always carries
     * room. "call" and "join" add pub and client type, and any key adds the local id as fuid.
     * "sdp" and "candidate" also carry the target tuid. With key null (quit) only room is sent.
     * Nothing is sent while client is null.
     */
    private void onSend(String event,String key,Object object,String tuid) {

        if (client != null) {
            WebRtcBean sendBean = new WebRtcBean();
            sendBean.setEvent(event);
            DataBean dataBean = new DataBean();
            dataBean.setRoom(room);
            if (key != null) {
                if(key.equals("call") || key.equals("join")){
                    dataBean.setPub(pub);
                    dataBean.setClientType("android");
                }
                dataBean.setFuid(app.getCurrentUser(false).getUser_id().toString());
                if (key.equals("sdp")) {
                    dataBean.setTuid(tuid);
                    dataBean.setSdp((SessionDescription)object);
                } else if (key.equals("candidate")) {
                    dataBean.setTuid(tuid);
                    dataBean.setCandidate((IceCandidate)object);
                }
            }
            sendBean.setData(dataBean);

            Gson gson= Utility.CreateGson();
            final String json = gson.toJson(sendBean);
            Utility.DebugMsg(json);

            // Posting sends the JSON on the handler's thread whichever thread built it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    client.onSend(json);
                }
            });
        }
    }

    /**
     * Ends the call from this side. Once connected the quit goes over signalling, otherwise as a
     * chat message whose status tells the others whether the call was ever answered. Also invoked
     * with a null view on sign-in elsewhere.
     */
    public void onCancelClick(View v){
        stopSound();
        if(isConnected){
            onSend("quit",null,null,null);
        }else{
            callMsg("quit",otherId,groupType,usersId,pub,room);
        }
        isExit = true;
        showToast("语音通话已经结束");
        goback("语音通话已经结束");
    }

    public void onLeftClick(View v){
        // Acts only when the label reads mute, which onUpdateButtonStatus sets, so the button does
        // nothing while ringing. MUTE 1 disables the microphone track.
        if(tv_left.getText().toString().equals("静音")){
            if(MUTE == 0){
                MUTE = 1;
                icon_left.setImageResource(R.drawable.mute_sel);
                tv_left.setTextColor(Color.parseColor("#0081ff"));
                setMute(false);
            }else{
                MUTE = 0;
                icon_left.setImageResource(R.drawable.mute);
                tv_left.setTextColor(Color.parseColor("#ffffff"));
                setMute(true);
            }
        }
    }

    public void onMiddleClick(View v){
        // Toggles the local video track. Others are told the new CAMERA value only when connected.
        if(CAMERA == 0){
            CAMERA = 1;
            icon_middle.setImageResource(R.drawable.open_camera_sel);
            tv_middle.setText("关闭摄像头");
            setCamera(true);
        }else{
            CAMERA = 0;
            icon_middle.setImageResource(R.drawable.open_camera);
            tv_middle.setText("打开摄像头");
            setCamera(false);
        }
        if(isConnected) callMsg("camera",otherId,groupType,usersId,pub,room);
    }

    /**
     * Pauses the client and moves the call to FloatService. isExit stays false, so onDestroy
     * leaves the client and MediaService running.
     */
    public void onSuspendClick(View v){
        client.onPause();
        Intent intent = new Intent(this,FloatService.class);
        startService(intent);
        finish();
    }

    /**
     * Opens member selection with the current ids. The result arrives in onActivityResult under
     * request code 1001.
     */
    public void onAddUserClick(View v){
        Intent callIntent = new Intent(this, SelectCallerListActivity.class);
        callIntent.putExtra("groupId", otherId + "");
        callIntent.putExtra("groupType", groupType);
        callIntent.putExtra("type", "addUsers");
        callIntent.putExtra("ids", usersId);
        startActivityForResult(callIntent, 1001);
        this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    public void onRightClick(View v){
        String tvRight = tv_right.getText().toString();
        // The right button acts as the speaker toggle once connected and as answer while ringing,
        // depending on its label. Answering sends join and stops the ring. The connected layout
        // appears only when ICE reports CONNECTED.
        if(tvRight.equals("免提")){

            if(HF == 0){
                HF = 1;
                icon_right.setImageResource(R.drawable.hand_free_sel);
                tv_right.setTextColor(Color.parseColor("#0081ff"));
                setSpeaker(true);
            }else{
                HF = 0;
                icon_right.setImageResource(R.drawable.hand_free);
                tv_right.setTextColor(Color.parseColor("#ffffff"));
                setSpeaker(false);
            }
        }else if(tvRight.equals("接听")){

            onSend("join","join", null, null);
            stopSound();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed, so the call screen is left only through its own buttons or goback.
        if (keyCode == KeyEvent.KEYCODE_BACK) { //拦截返回键
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //----------------------------------------------------回调-------------------------------------------------------------------------------
    @Override
    public void onServerOk() {

        // Runs once the signalling server is ready. The caller creates fresh room and pub ids and
        // sends call, while the invitee keeps those from the invitation. They must be set before
        // saveElement stores them in the client. Local media is then bound to localRender and the
        // last created remoteRender.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(!isReceiver){
                    room = Utility.GetGUID();
                    pub = Utility.GetGUID();

                    onSend("call","call", null, null);
                }
                client.saveElement(type, room, pub, otherId, serverId, sendId, thirdId, groupType, isReceiver);

                client.setUsersId(usersId);
                client.setCAMERA(1);
                client.setUserMedia(app.getCurrentUser(false).getUser_id(),localRender,remoteRender);
            }
        });
    }

    @Override
    public void onCallOk() {
        // After the call is accepted by the signalling server, the invitation reaches the group
        // through the chat service.
        callMsg("call",otherId,groupType,usersId,pub,room);
    }

    @Override
    public void onQuit(final String id,final int liveCount) {
        stopSound();
        if(map.size() == 2 || app.getCurrentUser(false).getUser_id().toString().equals(id)){

            isExit = true;
            showToast("语音通话已经结束");
            goback("语音通话已经结束");
            return;
        }
        try{
            isExit = false;
            String[] ids = usersId.split(",");
            String uids = "";
            for(String uId : ids){
                if(!id.equals(uId)){
                    if(!uids.equals("")) uids += ",";
                    uids += uId;
                }
            }
            client.setUsersId(uids);
            usersId = uids;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(localUser.getClient_not_cache_org() == 1){
                        showToast(getNameBy(id.split(",")) + "结束了通话");
                    }else{
                        showToast(UserHelper.getUserNameById(Integer.parseInt(id), ConverseGroupActivity.this, "")+"结束了通话");
                    }
                    try {
                        removeVideoView(id);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onUpdateTime(final String showTime) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                tv_time.setText(showTime);
            }
        });
    }

    @Override
    public void onLocalStream(final MediaStream localStream) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Hides the local avatar while the local camera track is enabled, so the video
                // shows.
                ImageView image = map.get(app.getCurrentUser(false).getUser_id().toString());
               if(localStream.videoTracks.get(0).enabled()){
                   image.setAlpha(0f);
               }else{
                   image.setAlpha(1f);
               }
            }
        });
    }

    @Override
    public void onLocalDescription(SessionDescription sdp,String tuid) {
        // The event name is the SDP type in canonical form, for example "offer" or "answer".
        onSend(sdp.type.canonicalForm(), "sdp", sdp, tuid);
    }

    @Override
    public void onIceConnectionChange(final String status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A drop is reported only after the call had connected. CONNECTED stops the ring,
                // starts the timer and switches to the connected buttons.
                if(status.equals("DISCONNECTED")){
                    if(isConnected) showToast("当前通话连接质量不佳");
                }else if(status.equals("CONNECTED")){
                    stopSound();
                    suspend.setVisibility(View.VISIBLE);
                    tv_notice.setVisibility(View.GONE);
                    isConnected = true;
                    startTimerThread();
                    onUpdateButtonStatus();
                }else if(status.equals("FAILED")){
                }
            }
        });
    }

    @Override
    public void onIceCandidate(IceCandidate candidate,String tuid) {
        // Each local ICE candidate goes to the one peer named by tuid.
        onSend("_ice_candidate", "candidate", candidate, tuid);
    }

    @Override
    public void onAddStream(final MediaStream mediaStream,final String key) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try{
                    VideoRenderer.Callbacks renderback = remoteRenders.get(key);
                    VideoRenderer newRender = new VideoRenderer(renderback);
                    mediaStream.videoTracks.get(0).addRenderer(newRender);
                    client.remoteRenderMap.put(key,newRender);

                    client.remoteMediaMap.put(key, mediaStream);

                    ImageView image = map.get(key);
                    TextView tv = (TextView) background.findViewWithTag(NAME + key);
                    if(mediaStream.videoTracks.get(0).enabled()){
                        if(image != null){
                            image.setAlpha(0f);
                            tv.setVisibility(View.GONE);
                        }
                    }else{
                        if(image != null){
                            image.setAlpha(1f);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        glsf.onPause();
        if(client != null) client.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        glsf.onResume();
        if(client != null) client.onResume();
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered on every destroy. The client and MediaService are torn down
        // only when the call really ended, so suspending to the floating window keeps the call
        // alive. stopEndSound also releases the sound pool.
        if(receiver != null) unregisterReceiver(receiver);

        if(client != null && isExit){
            client.onDestroy();

            Intent intent = new Intent(this, MediaService.class);
            stopService(intent);
        }
        stopEndSound();
        super.onDestroy();
    }

    @Override
    public void changeAudioModel(String cur, boolean isHave) {
        if(cur.equals("InsertEar")){
            isInsertEar = isHave;
        }else if(cur.equals("BloothEar")){
            isBloothEar = isHave;
        }else if(cur.equals("Screen")){
            return;
        }
        if(type != null){
            if(isHave){
                setSpeaker(false);
                HF = 0;
                if(isConnected){
                    icon_right.setImageResource(R.drawable.hand_free);
                    tv_right.setTextColor(Color.parseColor("#ffffff"));
                }
            }else{
                setSpeaker(true);
                HF = 1;
                icon_right.setImageResource(R.drawable.hand_free_sel);
                tv_right.setTextColor(Color.parseColor("#0081ff"));
            }
        }
    }
    //----------------------------------------------------回调end-------------------------------------------------------------------------------

    //--------------------------------------------------私有方法-------------------------------------------------------------------------------
    private static final String NAME = "NAME";
    /**
     * Adds a user's avatar, and for remote users a name label, on the main thread. x and y are
     * percent of the screen and covWidth/covHeight are pixels: x=50 on a 1080 px wide screen puts
     * the view at 540 px. The avatar is tagged with the user id and the label with NAME plus the
     * id. Lookups by tag elsewhere rely on these tags.
     */
    private void setCoverView(final int x, final int y, final int covWidth, final int covHeight, final String type, final String userId){
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Point displaySize = new Point();
                    ConverseGroupActivity.this.getWindowManager().getDefaultDisplay().getSize(displaySize);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(covWidth, covHeight);

                    ImageView bt = new ImageView(ConverseGroupActivity.this);
                    bt.setX(displaySize.x / 100.0f * x);
                    bt.setY(displaySize.y / 100.0f * y);
                    if(type.equals("local")){
                        bt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Tapping the local avatar switches camera, but only while the
                                // camera is on.
                                if(CAMERA == 1){
                                    if(client != null) client.switchCamera();
                                }
                            }
                        });
                    }else{
                        // Remote avatars start partly transparent until their stream reports
                        // whether video is enabled.
                        bt.setAlpha(0.3f);
                    }
                    String headPath;
                    // With the org-cache flag at 1 the head path comes from app.callUsers,
                    // otherwise UserHelper looks it up by numeric id.
                    if(localUser.getClient_not_cache_org() == 1){
                        Element element = getUserInfoById(userId);
                        headPath = UserHelper.getUserHead(ConverseGroupActivity.this, element.getId(), element.getHeadId(), element.getSex());
                    }else{
                        headPath = UserHelper.getUserHeadPath(Integer.valueOf(Integer.parseInt(userId)), app);
                    }
                    imageLoader.displayImage(headPath, bt, defaultDisplayImageOptions);
                    // Adding the avatar to map is what makes createVideoView treat this user as
                    // already laid out.
                    map.put(userId, bt);
                    bt.setTag(userId);

                    background.addView(bt, lp);

                    if(!type.equals("local")){
                        TextView tv = new TextView(ConverseGroupActivity.this);
                        tv.setX(displaySize.x / 100.0f * x + 10);
                        tv.setY(displaySize.y / 100.0f * y + 10);
                        tv.setTextColor(Color.parseColor("#ffffff"));
                        tv.setTextSize(14);
                        tv.setTag(NAME + userId);
                        String name = "";
                        if(localUser.getClient_not_cache_org() == 1){
                            name = getNameBy(userId.split(","));
                        }else{
                            name = UserHelper.getUserNameById(Integer.parseInt(userId),ConverseGroupActivity.this,"");
                        }
                        tv.setText(name);
                        background.addView(tv,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }

                    // New views are added on top, so the suspend, add-user and waiting controls
                    // are raised again to stay clickable.
                    suspend.bringToFront();
                    add_user.bringToFront();

                    ll_waitting.bringToFront();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Moves an existing avatar and name label, found by their tags, to a new cell. Each view is
     * removed and added again, so its new size applies and it returns to the top of the stack. A
     * missing view throws, which is caught and printed.
     */
    private void updateMediaView(final int x, final int y, final int covWidth, final int covHeight, final String type, final String userId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Point displaySize = new Point();
                    ConverseGroupActivity.this.getWindowManager().getDefaultDisplay().getSize(displaySize);

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(covWidth, covHeight);

                    ImageView bt = (ImageView) ConverseGroupActivity.this.background.findViewWithTag(userId);
                    bt.setX(displaySize.x / 100.0f * x);
                    bt.setY(displaySize.y / 100.0f * y);
                    ConverseGroupActivity.this.background.removeView(ConverseGroupActivity.this.background.findViewWithTag(userId));
                    bt.setTag(userId);
                    ConverseGroupActivity.this.background.addView(bt, lp);

                    if(!type.equals("local")){
                        TextView tv = (TextView) ConverseGroupActivity.this.background.findViewWithTag(NAME + userId);
                        tv.setX(displaySize.x / 100.0f * x + 10);
                        tv.setY(displaySize.y / 100.0f * y + 10);
                        ConverseGroupActivity.this.background.removeView(ConverseGroupActivity.this.background.findViewWithTag(NAME + userId));
                        tv.setTag(NAME + userId);
                        ConverseGroupActivity.this.background.addView(tv,new LinearLayout.LayoutParams(100, 50));
                    }

                    suspend.bringToFront();
                    add_user.bringToFront();

                    ll_waitting.bringToFront();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Removes a departed user's avatar and label and shrinks the region to zero at the origin. The
     * user is then dropped from local and client maps. 500 ms later the grid is rebuilt, so the
     * remaining users close up the cells.
     */
    private void removeVideoView(String id) throws Exception{
        this.background.removeView(this.background.findViewWithTag(id));
        this.background.removeView(this.background.findViewWithTag(NAME + id));
        VideoRendererGui.update(remoteRenders.get(id), X, Y, 0, 0, scalingType, false);
        this.remoteRenders.remove(id);
        this.map.remove(id);
        if(client.remoteMediaMap.containsKey(id)){
            client.remoteMediaMap.remove(id);
            client.remoteRenderMap.remove(id);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    createVideoView(false);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        },500);
    }

    /**
     * Switches to the connected layout: all three buttons visible, the waiting panel hidden, and
     * icons and labels matching the current MUTE, HF and CAMERA values.
     */
    private void onUpdateButtonStatus(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                ll_left.setVisibility(View.VISIBLE);
                ll_middle.setVisibility(View.VISIBLE);
                ll_right.setVisibility(View.VISIBLE);
                ll_waitting.setVisibility(View.GONE);

                tv_left.setText("静音");
                if(MUTE == 0){
                    icon_left.setImageResource(R.drawable.mute);
                    tv_left.setTextColor(Color.parseColor("#ffffff"));
                }else{
                    icon_left.setImageResource(R.drawable.mute_sel);
                    tv_left.setTextColor(Color.parseColor("#0081ff"));
                }

                tv_cancel.setText("挂断");
                tv_cancel.setVisibility(View.GONE);

                tv_right.setText("免提");
                if(HF == 0){
                    icon_right.setImageResource(R.drawable.hand_free);
                    tv_right.setTextColor(Color.parseColor("#ffffff"));
                }else{
                    icon_right.setImageResource(R.drawable.hand_free_sel);
                    tv_right.setTextColor(Color.parseColor("#0081ff"));
                }

                if(CAMERA ==0){
                    icon_middle.setImageResource(R.drawable.open_camera);
                    tv_middle.setText("打开摄像头");
                }else{
                    icon_middle.setImageResource(R.drawable.open_camera_sel);
                    tv_middle.setText("关闭摄像头");
                }
            }
        });
    }

    /**
     * Speaker on selects normal mode, enables the speakerphone and sets the music stream to
     * maximum. Speaker off keeps the voice-call volume at its current level but picks the audio
     * mode by headset and device: none changed for Bluetooth, in-call for one specific
     * manufacturer, in-communication for the rest. The result is mirrored into the client's HF.
     */
    private void setSpeaker(boolean isOpen) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if(isOpen){
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,maxVolume,0);

            if(client != null){
                client.setHF(1);
            }
        }else{
            if (isBloothEar) {
                audioManager.setSpeakerphoneOn(false);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL),0);
            } else if ("Meizu".equals(DeviceHelper.GetDeviceManufacturer())) {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                if(audioManager.isSpeakerphoneOn())
                    audioManager.setSpeakerphoneOn(false);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL),0);
            } else {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                if(audioManager.isSpeakerphoneOn())
                    audioManager.setSpeakerphoneOn(false);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL),0);
            }
            if(client != null) client.setHF(0);
        }
    }

    /**
     * isOpen true enables the microphone track, and the client records MUTE as its opposite
     * (enabled gives 0). Nothing happens without a local stream holding an audio track.
     */
    private void setMute(boolean isOpen) {

        if(client != null && client.getLocalMS() != null && client.getLocalMS().audioTracks.size() > 0){
            AudioTrack audioTrack = client.getLocalMS().audioTracks.get(0);
            audioTrack.setEnabled(isOpen);
            if(isOpen)
                client.setMUTE(0);
            else
                client.setMUTE(1);
        }
    }

    private void setCamera(boolean isOpen){
        if (client != null) {
            String myId = app.getCurrentUser(false).getUser_id().toString();
            ImageView image = map.get(myId);
            // Without a local video track nothing changes, not even the client's CAMERA.
            if(client.getVideoTrack() == null) return;
            client.getVideoTrack().setEnabled(isOpen);
            if(isOpen){
                client.setCAMERA(1);
                if(image != null) image.setAlpha(0f);
            }else{
                client.setCAMERA(0);
                if(image != null) image.setAlpha(1f);
            }
        }
    }

    /**
     * The timer runs in the client and reports back through onUpdateTime.
     */
    private void startTimerThread() {
        tv_time.setVisibility(View.VISIBLE);
        client.startTimerThread();
    }

    /**
     * Common exit path: plays the end tone when leaving for good and stops the call timer.
     * isConnected is set, so the unanswered timeout cannot send a second quit. It then records a
     * notice message and finishes 500 ms later, clearing app.isCall.
     */
    private void goback(String message) {
        if(isExit){
            playEndSound();
        }
        if (client != null)
            client.timeInterrupt();
        isConnected = true;
        try {
            updateMsg(serverId, sendId, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ConverseGroupActivity.this.app.isCall = false;
                ConverseGroupActivity.this.finish();
                ConverseGroupActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        }, 500);
    }

    /**
     * Copies the stored call message into a new incoming notice carrying the given text, a fresh
     * id and current times. The copy is inserted, its conversation is refreshed, and it is
     * broadcast as group_call. Returns quietly when no stored message is found.
     */
    private void updateMsg(int serverId, String sendId, String message) throws Exception {
        DaoSession session = DBHelper.getSession(this, true);
        MsgDao dao = session.getMsgDao();
        Msg callMsg;
        if (TextUtils.isEmpty(sendId)) {
            callMsg = MessageHelper.loadMsgByServerId(serverId, app.getApplicationContext());
        } else {
            callMsg = MessageHelper.loadMsgById(sendId, app.getApplicationContext());
        }
        if (callMsg == null) {
            return;
        }
        callMsg.setCreate_time(new Date());
        callMsg.setId(Utility.GetGUID());
        callMsg.setMsg_time(ServerHelper.GetServerTime(app));
        callMsg.setContent(message);
        callMsg.setType("im_msg");
        callMsg.setContent_type("notice");
        callMsg.setDirectiond("in");
        dao.insert(callMsg);

        MessageHelper.saveMsgGroup("im_msg", callMsg.getApp_code(), groupType,callMsg.getGroup_id(),callMsg.getGroup_name(), null,app);

        BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.taskmsg.chatMsgCall", new String[]{"args", "value"}, new String[]{"group_call", Utility.CreateGson().toJson(callMsg)});
    }

    /**
     * Rewrites the stored message's text in place; a cancellation text also sets play_status to 0.
     * The conversation title is the group name for group messages and the sender name otherwise.
     */
    private void updateMsg(int serverId, String sendId,int senderId, String message) throws Exception {
        DaoSession session = DBHelper.getSession(this, true);
        MsgDao dao = session.getMsgDao();
        Msg callMsg;
        if (TextUtils.isEmpty(sendId)) {
            callMsg = MessageHelper.loadMsgByServerId(serverId, app.getApplicationContext());
        } else {
            callMsg = MessageHelper.loadMsgById(sendId, app.getApplicationContext());
        }

        callMsg.setContent(message);
        if(message.contains("对方已取消")) callMsg.setPlay_status(0);
        dao.update(callMsg);

        String s = TextUtils.isEmpty(callMsg.getGroup_type()) ? callMsg.getSender_name() : callMsg.getGroup_name();

        MessageHelper.saveMsgGroup("im_msg", callMsg.getApp_code(), callMsg.getGroup_type(),callMsg.getGroup_id(),s,senderId,app);

        BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.taskmsg.chatMsgCall", Utility.CreateGson().toJson(callMsg));
    }

    /**
     * Posted, so callable from any thread. Toasts are centered on screen.
     */
    private void showToast(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(ConverseGroupActivity.this, message,Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1001) {
                // Selected ids are appended, e.g. "1,2" plus "3,4" gives "1,2,3,4". The full list
                // is sent with the invitation, the client is told to add them, and the grid is
                // rebuilt after 300 ms.
                final String addIds = data.getStringExtra("ids");
                if (!TextUtils.isEmpty(addIds)) {
                    usersId = usersId + "," + addIds;
                    callMsg("call",otherId,groupType,usersId,pub,room);
                    client.setUsersId(usersId);
                    client.addUsers(addIds);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                createVideoView(false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 300);
                }
            }
        }
    }

    //播放声音................................
    private SoundPool mSoundPool;
    /**
     * Key 1 holds the ringing tone and key 2 the end tone, both loaded from raw resources.
     */
    private HashMap<Integer, Integer> soundID = new HashMap();
    @SuppressLint("UseSparseArrays")
    private void initSP(){
        // From API 21 the pool is built with two streams on the music stream. Older versions use
        // the legacy constructor with five streams on the system stream.
        if(Build.VERSION.SDK_INT>=21){
            SoundPool.Builder builder = new SoundPool.Builder();
            //传入最多播放音频数量,
            builder.setMaxStreams(2);
            //AudioAttributes是一个封装音频各种属性的方法
            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            //设置音频流的合适的属性
            attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            //加载一个AudioAttributes
            builder.setAudioAttributes(attrBuilder.build());
            mSoundPool = builder.build();
        }else{
            //第一个参数：int maxStreams：SoundPool对象的最大并发流数
            //第二个参数：int streamType：AudioManager中描述的音频流类型
            //第三个参数：int srcQuality：采样率转换器的质量。 目前没有效果。 使用0作为默认值。
            mSoundPool = new SoundPool(5, AudioManager.STREAM_SYSTEM, 5);
        }

        try{
            soundID.put(1, mSoundPool.load(this, R.raw.call, 1));
            soundID.put(2, mSoundPool.load(this, R.raw.stop, 1));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Stream id of the looping ring, or -1 when it is not playing. The guard keeps a second ring
     * from starting on top.
     */
    private int startSound = -1;
    public void playSound(){
        if(startSound == -1){
            //第一个参数：int soundID  ：音效ID
            //第二个参数：float leftVoice：左声道音量
            //第三个参数：float rightVoice： 右声道音量
            //第四个参数：int priority：优先级，0为最低
            //第五个参数：int loop：循环次数 0不循环  -1永远循环
            //第六个参数：float rate：回放速度 ，该值在0.5-2.0之间，1为正常速度
            startSound = mSoundPool.play(soundID.get(1), 1, 1, 0, -1, 1);
        }
    }

    /**
     * Stream id of the one-shot end tone. The guard lets it play only once per activity.
     */
    private int endSound = -1;
    public void playEndSound(){
        if(endSound == -1){
            //第一个参数：int soundID  ：音效ID
            //第二个参数：float leftVoice：左声道音量
            //第三个参数：float rightVoice： 右声道音量
            //第四个参数：int priority：优先级，0为最低
            //第五个参数：int loop：循环次数 0不循环  -1永远循环
            //第六个参数：float rate：回放速度 ，该值在0.5-2.0之间，1为正常速度
            endSound = mSoundPool.play(soundID.get(2), 1, 1, 0, 0, 1);
        }
    }

    /**
     * Resetting to -1 lets playSound start the ring again later.
     */
    public void stopSound(){
        if(startSound != -1){
            mSoundPool.stop(startSound);
            startSound = -1;
        }
    }

    /**
     * Also releases the whole pool, so no sound can play after this call. The pool is released
     * only if the end tone had started.
     */
    public void stopEndSound(){
        if(endSound != -1){
            mSoundPool.stop(endSound);
            mSoundPool.release();
            endSound = -1;
        }
    }
    //播放声音end................................

    private Element getUserInfoById(String id){
        // Linear search of app.callUsers by numeric id. An unknown id yields a placeholder Element
        // with id 0 and empty text. A non-numeric id throws NumberFormatException.
        Iterator iterator = app.callUsers.iterator();

        Element item;
        do{
            if (!iterator.hasNext()) {
                item = new Element(0,"","user");
                break;
            }
            item=(Element) iterator.next();
        }while(Integer.parseInt(id) != item.getId());
        return item;
    }

    /**
     * Joins the names of known ids with commas, skipping empty and unknown ids. Example:
     * ["3","","7"] with only 7 in app.callUsers gives just 7's name.
     */
    private String getNameBy(String[] idArray){
        String names = "";
        String resName = "";
        for (final String id : idArray) {
            if(TextUtils.isEmpty(id)) continue;
            for (Element item : app.callUsers) {
                if(Integer.parseInt(id) == item.getId()){
                    resName = item.getContentText();
                    if(!names.equals("")) names += ",";
                    names += resName;
                    break;
                }
            }
        }
        return names;
    }

    /**
     * Sends a call-control chat message carrying a CallBean with pub, room and users. Status is
     * set only for camera (the current CAMERA) and quit. A request on a new thread goes to the
     * server's sendChatMsg, and results come back through handler.
     */
    private void callMsg(final String ope,final int receiverId,final String group_type, String usersId, String pub, String room){
        CallBean cb = new CallBean();
        cb.setAppCode("rtc");
        cb.setPub(pub);
        cb.setRoom(room);
        cb.setAppDataType("call_video");
        cb.setUsers(usersId);
        if(ope.equals("camera")){
           cb.setStatus(CAMERA + "");
        }
        // Quit status 1 when invited or already connected. Status 0 means the caller hung up
        // before any answer, which makes receivers end the whole call.
        if(ope.equals("quit")){
            if(isReceiver == true || isConnected == true){
                cb.setStatus("1");
            }else{
                cb.setStatus("0");
            }
        }
        Gson gson = Utility.CreateGson();
        final String content = gson.toJson(cb);
        Utility.DebugMsg(content);

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    Gson gson=Utility.CreateGson();
                    HashMap<String, Object> argsMap = ServerHelper.createArgsMap(app, true);
                    // Direct calls address the user by receiverId. Group calls send groupType and
                    // groupId instead.
                    if(TextUtils.isEmpty(group_type)){
                        argsMap.put("receiverId",receiverId);
                    }else{
                        argsMap.put("groupType",group_type);
                        argsMap.put("groupId",receiverId);
                    }
                    argsMap.put("content", content);
                    argsMap.put("contentType",ope);
                    final String args = gson.toJson(argsMap);
                    String result = ServerHelper.RequestService("sys", "sendChatMsg", args, app);
                    final HashMap<String, Object> resMap = (HashMap<String, Object>) gson.fromJson(result, app.mapTypeToken);
                    // A non-zero code shows the server's message in an alert. A successful call
                    // invitation shows a short confirmation.
                    if(!resMap.get("code").toString().equals("0")){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationHelper.Alert(ConverseGroupActivity.this, resMap.get("message").toString());
                            }
                        });
                    }else{
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(ope.equals("call")) Toast.makeText(ConverseGroupActivity.this,"通话邀请已发出",Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }catch (Exception e){
                    Utility.DebugError(e);
                    error = e.getMessage();
                }finally{
                    // Runs even after success. The toast appears only when an exception message
                    // was captured.
                    final String finalError = error;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(!TextUtils.isEmpty(finalError)) Toast.makeText(ConverseGroupActivity.this, finalError, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        th.start();
    }
}

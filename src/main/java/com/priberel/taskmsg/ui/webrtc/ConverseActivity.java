/*
 * Runs an audio or video call screen on top of AndroidWebRtcClient. onCreate reads the call
 * settings from the launching intent and creates two GL renderers. Once the GL surface is ready,
 * it rings and connects, unless a call is already alive; in that case showNativeWindow reattaches
 * the renderers to the existing client. RtcListener callbacks then send signalling JSON through
 * onSend and switch the bottom buttons between invite, video and voice layouts. Invitations,
 * switch and quit notices go to the peer as chat messages over HTTP in callMsg. When the call
 * ends, goback rewrites the stored call message in the database and closes the screen.
 */
package com.priberel.taskmsg.ui.webrtc;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.DaoSession;
import com.priberel.taskmsg.db.Msg;
import com.priberel.taskmsg.db.MsgDao;
import com.priberel.taskmsg.im.messages.ChatMsg;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.CircleBitmapDisplayer;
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

import java.util.HashMap;

import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

/**
 * 通话界面
 * 	音频通话
 * 	视频通话
 * 
 */
public class ConverseActivity extends BaseActivity implements AndroidWebRtcClient.RtcListener{
	
	//全屏画面位置（百分比）
	private static final int X = 0;
	private static final int Y = 0;
	private static final int WIDTH = 100;
	private static final int HEIGHT = 100;
	//小窗口画面位置（百分比）
	private static final int SMALL_X = 72;
	private static final int SMALL_Y = 3;
	private static final int SMALL_WIDTH = 25;
	private static final int SMALL_HEIGHT = 25;
	
	private LinearLayout ll_left,ll_middle,ll_right,ll_waitting;
	private TextView tv_left,tv_middle,tv_right,tv_cancel;//底部左中右文本
	private TextView tv_alarm,tv_notice;//底部连接状态提示，底部通话时长提示
	private ImageView icon_left,icon_middle,icon_right;//底部左、中、右图标
	private ImageView photo,suspend;//通话界面显示的头像，悬浮窗按钮
	private TextView tv_recName,tv_label;//接受者名称，头像底部提示显示的文本
	private RelativeLayout background;
	private FrameLayout audio_background;

	private GLSurfaceView glsf;
	/**
	 * Peer user id; callMsg sends it as groupId instead when groupType is non-empty. It defaults
	 * to 0 when the intent lacks it.
	 */
	private int otherId;//接收人id或发送者id
	/**
	 * room and pub identify the call. The caller creates them as GUIDs in onServerOk, and the
	 * receiver reads them from the intent. Incoming quit and switch broadcasts only act when both
	 * match. A non-empty sendId makes updateMsg look up the call message by local id instead of
	 * serverId.
	 */
	private String sendId,room,pub;
	/**
	 * Holds the label "语音" (voice) or "视频" (video), compared by string equality everywhere. The
	 * intent must supply it because onCreate calls equals on it directly. It changes to voice when
	 * either side switches.
	 */
	private String type;//通话类型
	private RendererCommon.ScalingType scalingType;

	private VideoRenderer.Callbacks local_render;  
    private VideoRenderer.Callbacks remote_render;
    private VideoRenderer local_vr , remote_vr;
    private MediaStream loc_ms , mediaStream;
    private boolean isBloothEar;//蓝牙耳机模式
    private boolean isInsertEar;//可插拔耳机模式
	/**
	 * Set on CONNECTED or when restoring a live call, but goback and onSuspendClick also set it.
	 * The 30 s no-answer check in connect therefore stops firing once the screen is ending.
	 */
	private boolean isConnected;//是否已建立通话
	private boolean isReceiver;
	
	/**
	 * MUTE, HF and CAMERA are 0/1 flags mirrored into the bottom icons. MUTE and HF are also
	 * pushed to the client so a restored screen can read them back.
	 */
	private int MUTE = 0; //禁麦
	private int HF = 0;//免提
	/**
	 * 0 means the remote feed is full screen and the local feed is in the corner; 1 means the two
	 * are swapped by changeVideo.
	 */
	private int CHANGE = 0 ;//大小屏幕切换
	private int CAMERA = 1;//    1 开启，0 关闭
	private int serverId;
	private DisplayImageOptions defaultDisplayImageOptions;
    private ImageLoader imageLoader;
    private String groupType;
    /**
     * When true, goback plays the end sound, and onDestroy destroys the client and stops
     * MediaService. When false, the call outlives this activity, for example after onSuspendClick.
     */
    private boolean isExit;//是否结束退出
    private AlertDialog dialog;
    private int thirdId;
    
    private Receiver receiver = null;//广播接收
    /**
     * Set when ending the current call to take another one. goback then keeps the activity open,
     * and onServerOk sends join automatically.
     */
    private boolean isNewCall;//是否是新的通话切换
    private String socketAddress;
    private AndroidWebRtcClient client;
    private Handler handler;
    
    private SoundPool mSoundPool;    //声音池
    /**
     * Key 1 maps to the pool id of the ringing sound and key 2 to the end sound; both are loaded
     * in initSP.
     */
    private HashMap<Integer, Integer> soundID = new HashMap<Integer, Integer>();    //建立声音ID与声音池中ID对应关系的HashMap
    /**
     * Stream ids returned by SoundPool.play. -1 means not playing, which stops the sounds from
     * being started twice.
     */
    private int startSound = -1,endSound=-1;
    
    private Vibrator mVibrator;//震动
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Must run before setContentView, otherwise the window feature request is rejected.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
		// These flags let the call screen turn the screen on, stay on, and appear above the lock
		// screen for an incoming call.
		getWindow().addFlags(LayoutParams.FLAG_FULLSCREEN
				| LayoutParams.FLAG_KEEP_SCREEN_ON
				| LayoutParams.FLAG_DISMISS_KEYGUARD
				| LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.activity_converse);
		
		background = (RelativeLayout) findViewById(R.id.background);
		glsf = (GLSurfaceView) findViewById(R.id.glview_call);
		audio_background = (FrameLayout) findViewById(R.id.audio_background);
		ll_waitting = (LinearLayout) findViewById(R.id.ll_waitting);
		photo = (ImageView) findViewById(R.id.photo);
		suspend = (ImageView) findViewById(R.id.suspend);
		
		tv_recName = (TextView) findViewById(R.id.tv_recName);
		tv_label = (TextView) findViewById(R.id.tv_label);
		tv_notice = (TextView) findViewById(R.id.tv_notice);
		tv_alarm = (TextView) findViewById(R.id.tv_alarm);
		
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

		ServiceHelper.startMediaService(this);//启动媒体服务
		
		Intent intent = getIntent();
		otherId = intent.getIntExtra("otherId", 0);
		type = intent.getStringExtra("type");
		groupType = intent.getStringExtra("groupType");
		isReceiver = intent.getBooleanExtra("isReceiver", false);
		// When a call is still alive, this flag makes showNativeWindow close the screen one second
		// after restoring it.
		isExit = intent.getBooleanExtra("isQuit", false);
		if(intent.hasExtra("otherName")){
			String name = intent.getStringExtra("otherName");
			if(!TextUtils.isEmpty(name)) tv_recName.setText(name);
		}
		
		// On the receiving side, the intent's "sendId" extra holds the caller's display name,
		// which overrides otherName. room, pub and serverId also come from the invitation.
		if(isReceiver){
			String sendName = intent.getStringExtra("sendId");
			if(!TextUtils.isEmpty(sendName)) tv_recName.setText(sendName);
			room = intent.getStringExtra("room");
			pub = intent.getStringExtra("pub");
			serverId = intent.getIntExtra("serverId", 0);
			
			tv_label.setText("邀请你进行"+type+"聊天...");
			// For a voice invite, the left button is hidden and the right one becomes answer. For
			// a video invite, the left button offers answering as voice.
			if(type.equals("语音")){
				ll_left.setVisibility(View.GONE);
				tv_cancel.setText("挂断");
				tv_right.setText("接听");
				icon_right.setImageResource(R.drawable.tab_converse_answer_selector);
			}else if(type.equals("视频")){
				tv_left.setText("切到语音聊天");
				icon_left.setImageResource(R.drawable.audio);
				tv_left.setTextColor(Color.parseColor("#ffffff"));
				tv_cancel.setText("挂断");
				
				tv_right.setText("接听");
				icon_right.setImageResource(R.drawable.tab_converse_answer_selector);
			}
		}else{
			// The caller keeps sendId so updateMsg can find its own outgoing call message later.
			sendId = intent.getStringExtra("sendId");
			tv_label.setText("正在等待对方接受邀请...");
		}
		
		// Cleared in goback's delayed finish, unless a new call is taking over.
		app.isCall = true;
		// initSP must come before the GL callback calls playSound. initPhoto reads type and
		// isReceiver, so it must follow the intent parsing above.
		initSP();
		initPhoto();
		initReceiver();
		
		socketAddress = app.getSignalServer();
		handler = new Handler();
		scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;

		glsf.setPreserveEGLContextOnPause(true);
		glsf.setKeepScreenOn(true);
		// Runs once the GL context exists. Only when no call is alive does it start ringing and
		// connect after 300 ms; a live call is restored by showNativeWindow instead.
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
					}, 300);
				}
			}
		});
		
		// At first the remote renderer sits in the small corner and the local preview fills the
		// screen. onAddStream and showNativeWindow later reverse this.
		remote_render = VideoRendererGui.create(SMALL_X, SMALL_Y, SMALL_WIDTH, SMALL_HEIGHT, scalingType, false);
	    local_render = VideoRendererGui.create(X, Y, WIDTH, HEIGHT, scalingType, true);
	    
	    // Must run after both renderers exist, because it wraps them in new VideoRenderers.
	    try {
			showNativeWindow();
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
	    // Video calls start on the loudspeaker and voice calls on the earpiece route.
	    if(type.equals("视频")) setSpeaker(true);
	    else setSpeaker(false);
	}
    
	/**
	 * 通话仍在进行时恢复通话界面
	 */
	private void showNativeWindow() throws Exception{
		if(AndroidWebRtcClient.isWebRtcAlive()){
			isConnected = true;
			// Builds a client with only the listener, then reads pub, room and the stored media
			// objects back from it instead of connecting again.
			client = new AndroidWebRtcClient(this);
			suspend.setVisibility(View.VISIBLE);
			pub = client.getPub();
			room = client.getRoom();
			if(type.equals("视频")){
				local_vr = client.getLocVr() ;
				remote_vr = client.getRemoteVr();
				loc_ms = client.getLocalMS();
				mediaStream = client.getRemoteMs();
				
				// The old renderers are removed from the first video track of each stream and
				// replaced with renderers on this activity's callbacks. The remote feed then fills
				// the screen and the local feed goes to the corner.
				mediaStream.videoTracks.get(0).removeRenderer(remote_vr);
				loc_ms.videoTracks.get(0).removeRenderer(local_vr);
				
				remote_vr = new VideoRenderer(remote_render);
				local_vr = new VideoRenderer(local_render);
				
				mediaStream.videoTracks.get(0).addRenderer(remote_vr);
				loc_ms.videoTracks.get(0).addRenderer(local_vr);

				VideoRendererGui.update(remote_render, X, Y, WIDTH, HEIGHT, scalingType,false);
		        VideoRendererGui.update(local_render, SMALL_X, SMALL_Y, SMALL_WIDTH, SMALL_HEIGHT, scalingType,false);
				client.onResume();
				setSwitchView();
				
				audio_background.setVisibility(View.GONE);
				tv_left.setText("切到语音聊天");
				tv_cancel.setText("挂断");
				tv_right.setText("转换摄像头");
				icon_left.setImageResource(R.drawable.audio);
				icon_right.setImageResource(R.drawable.change_camera);
				ll_left.setVisibility(View.VISIBLE);
				ll_right.setVisibility(View.VISIBLE);
				ll_waitting.setVisibility(View.GONE);
			}else{
				// Restores the mute and hands-free flags from the client so that onAudioUi shows
				// the matching icons.
				MUTE = client.getMUTE();
				HF = client.getHF();
				onAudioUi(null);
			}
			
			if(isExit) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						onQuit(null, 0);
					}
				}, 1000);
			}
		}
	}

	private void initPhoto(){
		defaultDisplayImageOptions = new DisplayImageOptions.Builder()
	    .bitmapConfig(Bitmap.Config.RGB_565)
	    .cacheInMemory(true)
	    .cacheOnDisk(false)
	    .displayer(new CircleBitmapDisplayer(true))
	    .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
	    .build();
		imageLoader = BitmapHelper.getImageLoader(this,
				BitmapHelper.ImageLoaderType_userHead);
		// The caller of a video call hides the right button until CONNECTED, which turns it into
		// the camera switch.
		if(type.equals("语音") || type.equals("视频")){
			imageLoader.displayImage(UserHelper.getUserHeadPath(otherId, app), photo,defaultDisplayImageOptions);
			
			if(type.equals("视频") && !isReceiver) {
				tv_left.setText("切到语音聊天");
				icon_left.setImageResource(R.drawable.audio);
				ll_right.setVisibility(View.GONE);
			}
		}
	}
	
	private void connect() {
		//根据设备设置窗口分辨率等其它参数
        Point displaySize = new Point();
        getWindowManager().getDefaultDisplay().getSize(displaySize);
		PeerConnectionParameters params =new PeerConnectionParameters(true, false, displaySize.x, displaySize.y, 30, 1, "VP9", true, 1, "opus", true);
		client = new AndroidWebRtcClient(this, socketAddress, params);
		
		// 30*1000 = 30000 ms. If the caller is still not connected by then, the label shows no
		// answer and the call is cancelled as if hung up.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isConnected&&!isReceiver) {
					tv_label.setText("无人接听");
					onCancelClick(null);
				}
			}
		}, 30*1000);
	}
	
	private void initReceiver(){
		receiver = new Receiver();
		IntentFilter filter = new IntentFilter();
		// Registered here and unregistered in onDestroy. Receiver handles both actions.
		filter.addAction("com.taskmsg.chatMsgCallQuit");
		filter.addAction("com.taskmsg.push.loginOther");
		registerReceiver(receiver, filter);
	}
	
	/**
	 * The type parameter shadows the call-type field and names the payload kind: "call", "join",
	 * "sdp", "candidate" or null. Example: onSend("join","join",null) sends event join with room,
	 * pub, clientType "android" and the current user id as fuid. sdp and candidate payloads also
	 * carry tuid = otherId. When type is null, only room is set. Nothing is sent while client is
	 * null.
	 */
	private void onSend(String event,String type,Object obj){
		if(client != null){
			WebRtcBean sendBean = new WebRtcBean();
			sendBean.setEvent(event);
			DataBean dataBean = new DataBean();
			dataBean.setRoom(room);
			
			if(type!=null){
				if(type.equals("call")||type.equals("join")){
					dataBean.setPub(pub);
					dataBean.setClientType("android");
				}
				dataBean.setFuid(app.getCurrentUser(false).getUser_id().toString());
				
				if(type.equals("sdp")) {
					dataBean.setTuid(otherId+"");
					dataBean.setSdp((SessionDescription)obj);
				}else if(type.equals("candidate")){
					dataBean.setTuid(otherId+"");
					dataBean.setCandidate((IceCandidate)obj);
				}
			}
			sendBean.setData(dataBean);
			Gson gson = Utility.CreateGson();
			final String json = gson.toJson(sendBean);
			Utility.DebugMsg(json);
			
			// The JSON is built immediately, but client.onSend runs on the handler's thread, the
			// main thread where onCreate made it.
			handler.post(new Runnable() {
				@Override
				public void run() {
					client.onSend(json);
				}
			});
		}
	}
	
	/******************************************************************
	 * ==========================1底部操作专用方法========================
	 ******************************************************************/
    /**
     * 挂断通话
     * @param view
     */
    public void onCancelClick(View view) {
    	// Before the call is established, no peer is connected over signalling, so the quit notice
    	// goes out as a chat message instead.
    	stopSound();
    	if(isConnected) onSend("quit", null,null);
    	else callMsg("quit", otherId, pub, room);
    	
    	if(isNewCall) showToast("结束当前通话,开启新的通话");
    	else {
    		isExit = true;
    		showToast("通话已取消");
    	}
    	
    	// Example: a receiver declining a video invite records "[视频通话] 已拒绝".
    	String message = isReceiver ? "已拒绝" : "已取消";
		goback("["+type+"通话] "+message);
    }

    /**
     * 底部左侧按钮   音频：静音 视频：切语音
     * @param view
     */
    public void onLeftClick(View view){
    	// Buttons are dispatched by their current label, so the label text set by onAudioUi and
    	// the CONNECTED branch is also the mode state.
    	String tvLeft = tv_left.getText().toString();
		if(tvLeft.equals("静音")){
			// MUTE 0 -> 1 calls setMute(false), which disables the microphone track; 1 -> 0
			// enables it again.
			if(MUTE==0){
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
		}else if(tvLeft.equals("切到语音聊天")){
			if(client == null) return;
			icon_left.setImageResource(R.drawable.audio_sel);
			tv_left.setTextColor(Color.parseColor("#0081ff"));
			// The type field changes before callMsg, so the switch notice is sent with appDataType
			// "call_audio".
			this.type = "语音";
			client.setType(type);
			callMsg("switch", otherId, pub, room);
			//已建立通话或为呼叫方
			if(isConnected||!isReceiver){
				//无耳机时默认免提
				if(!isInsertEar&&!isBloothEar){
					HF = 1;
					setSpeaker(true);
				}else{
					HF = 0;
					setSpeaker(false);
					
				}
				onAudioUi(null);
			}else{
				// A receiver who has not answered yet sees the voice invite layout with answer and
				// hang-up.
				audio_background.setVisibility(View.VISIBLE);
				tv_label.setText("邀请你进行"+type+"聊天...");
				ll_left.setVisibility(View.GONE);
				tv_cancel.setText("挂断");
				tv_right.setText("接听");
				icon_right.setImageResource(R.drawable.tab_converse_answer_selector);
			}
			// Disables the local video track, so no video is sent after switching.
			setCamera(false);
		}
    }
    
    /**
     * 底部中间按钮   视频：摄像头
     * @param v
     */
    public void onMiddleClick(View v){
    	tv_middle.getText().toString();
    	
    	// CAMERA 1 means the local video track is enabled; each tap flips it and the label.
    	if(CAMERA==0){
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
    	
    }
    
    /**
     * 视频悬浮
     * @param v
     */
    public void onSuspendClick(View v){
    	// The client is paused rather than destroyed, and isExit is left unchanged, so onDestroy
    	// keeps the call and MediaService running unless isExit was already true.
    	client.onPause();
    	Intent intent = new Intent(this, FloatService.class);
    	startService(intent);
    	isConnected = true;
    	finish();
    }
    
    /**
     * 底部右侧按钮   免提
     * @param view
     */
    public void onRightClick(View view){
    	String tvRight = tv_right.getText().toString();
		// Hands-free toggles HF and the speaker route. The camera switch needs a client. Answer
		// sends join and stops the ringing.
		if(tvRight.equals("免提")){
			if(HF==0){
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
		}else if(tvRight.equals("转换摄像头")){
			if(client != null) client.switchCamera();
		}else if(tvRight.equals("接听")){
			onSend("join","join", null);
			stopSound();
		}
    }
	
	/******************************************************************
	 * ==========================2WebRtc接口方法=========================
	 ******************************************************************/
    /**
     * 消息连接成功
     */
	@Override
	public void onServerOk() {
		// Posted to the main thread because it updates views.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				if(type.equals("视频")) audio_background.setVisibility(View.GONE);
				
				// A receiver normally joins from the answer button; it only joins here when
				// isNewCall is set after taking another call.
				if(isReceiver){
					if(isNewCall){
						isNewCall = false;
						onSend("join","join", null);
					}
				}
				else {
					// The caller creates a new room and pub, then sends call. The server's reply
					// triggers onCallOk, which sends the invitation chat message.
					room = Utility.GetGUID();
					pub = Utility.GetGUID();
					onSend("call","call", null);
				}
				
	 			// Hands all call settings to the client. A later showNativeWindow reads pub and
	 			// room from the client with getPub and getRoom.
	 			client.saveElement(type,room ,pub, otherId,serverId,sendId,thirdId,groupType,isReceiver);
				client.setUserMedia(app.getCurrentUser(false).getUser_id(), local_render, remote_render);
			}
		});
	}

	/**
	 * 拨号成功
	 */
	@Override
	public void onCallOk() {
		Utility.DebugMsg("------------收到服务器的call_ok消息-----------------");
		// The invitation carries the same pub and room that were just signalled, so the invitee
		// can join that room and later match quit notices.
		callMsg("call", otherId, pub, room);
	}

	/**
	 * 退出通话连接
	 */
	@Override
	public void onQuit(String user,int liveCount){
		stopSound();
		isExit = true;
		String message ;
		// An empty duration means the timer never ran. The receiver then reads "对方已取消" (peer
		// cancelled) and the caller "对方已拒绝" (peer declined). Otherwise the call ended after
		// connecting.
		if(TextUtils.isEmpty(tv_notice.getText().toString())) message = isReceiver ? "对方已取消" : "对方已拒绝";
		else message = "通话结束,对方已挂断";
		showToast(message);
		
		goback("["+type+"通话] "+message);
	}
	
	/**
	 * 通话计时
	 */
	@Override
	public void onUpdateTime(final String showTime) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// The duration text stays in tv_notice; updateMsg and onQuit read it later to tell
				// a finished call from one that never connected.
				tv_notice.setText(showTime);
			}
		});
	}
	
	/**
	 * onLocalStream 本地流
	 */
	@Override
	public void onLocalStream(MediaStream localStream) {
		// Audio-only streams are ignored. With video, the local feed stays full screen until the
		// remote stream arrives.
		if (localStream.videoTracks.size() > 0) {
			local_vr = client.getLocVr();
			loc_ms = localStream;
			VideoRendererGui.update(local_render, X, Y, WIDTH, HEIGHT, scalingType,false);
		}
	}

	/**
	 * onLocalDescription 本地mediaDesrib
	 */
	@Override
	public void onLocalDescription(SessionDescription sdp, String uuid) {
		// The event name is the description's canonical type, for example "offer" or "answer".
		onSend(sdp.type.canonicalForm(), "sdp", sdp);
	}

	/**
	 * iceConnect连接状态
	 */
	@Override
	public void onIceConnectionChange(final String state) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// DISCONNECTED only shows a warning for an established call. CONNECTED stops the
				// ringing, starts the timer and switches to the in-call layout. FAILED ends the
				// screen only if the call was established.
				if (state.equals("DISCONNECTED")) {
					//连接中断
					if(isConnected)	tv_alarm.setText("当前通话连接质量不佳");
				} else if (state.equals("CONNECTED")) {
					//连接成功
					stopSound();
					tv_alarm.setText("");
					suspend.setVisibility(View.VISIBLE);
					isConnected = true;
					startTimerThread();
					
					if(type.equals("视频")) {
						audio_background.setVisibility(View.GONE);
						tv_left.setText("切到语音聊天");
						tv_cancel.setText("挂断");
						tv_right.setText("转换摄像头");
						
						icon_left.setImageResource(R.drawable.audio);
						icon_right.setImageResource(R.drawable.change_camera);
						ll_left.setVisibility(View.VISIBLE);
						ll_right.setVisibility(View.VISIBLE);
						ll_waitting.setVisibility(View.GONE);
					}else if(type.equals("语音")) {
						onAudioUi(null);
					}
				} else if (state.equals("FAILED")) {
					if(isConnected) {
						showToast("网络异常,连接失败");
						//通话失败
						tv_notice.setText("");
						isExit = true;
						goback("["+type+"通话] 连接失败");
					}
				}
			}
		});
	}

	/**
	 * onIceCandidate ice_candidate
	 */
	@Override
	public void onIceCandidate(IceCandidate candidate,String uuid) {
		// Each local ICE candidate is forwarded to otherId as a "_ice_candidate" event.
		onSend("_ice_candidate", "candidate", candidate);
	}

	/**
	 * onAddStream 接收远程流
	 */
	@Override
	public void onAddStream(MediaStream mediaStream_s,String pubRem) {
		// The remote feed takes the full screen and the local feed the small corner, then a tap
		// target is placed over the corner to swap them.
		if (mediaStream_s.videoTracks.size() > 0) {
			remote_vr = client.getRemoteVr();
			mediaStream = mediaStream_s;
			VideoRendererGui.update(remote_render, X, Y, WIDTH, HEIGHT, scalingType,false);
	        VideoRendererGui.update(local_render, SMALL_X, SMALL_Y, SMALL_WIDTH, SMALL_HEIGHT, scalingType,false);
	        setSwitchView();
		}
	}

	/**
	 * onRemoveStream 关闭远程流
	 */
	@Override
	public void onRemoveStream(MediaStream mediaStream) {
		if(type.equals("视频")){
			
		}
	}

	
	/******************************************************************
	 * ==========================3Activity经典方法=======================
	 ******************************************************************/
	@Override
	protected void onPause() {
		super.onPause();
		// Pauses GL rendering and the client with the activity; onResume reverses both.
		glsf.onPause();
		if(client!=null) client.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		glsf.onResume();
		if(client != null){
			client.onResume();
		}
	}
	
	@Override
	protected void onDestroy() {
		if(receiver != null){
			unregisterReceiver(receiver);
		}
		// The client and MediaService are only torn down when the call is really over. A floated
		// call keeps both.
		if(client != null&&isExit){
			client.onDestroy();
			stopService(new Intent(this, MediaService.class));
		}
		if(client == null){
			
		}
		// Releases the sound pool if the end sound was played.
		stopEndSound();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed, so the screen is only left by hanging up, floating or a remote
		// end.
		if(keyCode == KeyEvent.KEYCODE_BACK ){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/******************************************************************
	 * ==========================4耳机处理方法============================
	 ******************************************************************/

	/**
	 * 监听切换音频声音模式
	 * 
	 * @param cur
	 * @param isHave
	 */
	@Override
	public void changeAudioModel(String cur,boolean isHave){
		// "Screen" returns early without touching audio routing. Other values record whether a
		// wired or Bluetooth headset is present.
		if(cur.equals("InsertEar")) {
			isInsertEar = isHave;
		}else if(cur.equals("BloothEar")) {
			isBloothEar = isHave;
		}else if(cur.equals("Screen")) {
			return;
		}
		
		if(type != null){
			// In a voice call, any headset change resets to the earpiece route with hands-free
			// off. In a video call, the loudspeaker is used only when no headset is present.
			if(type.equals("语音")) {
				setSpeaker(false);
				HF = 0 ;
				if(isConnected) {
					icon_right.setImageResource(R.drawable.hand_free);
					tv_right.setTextColor(Color.parseColor("#ffffff"));
				}
			}else{
				if(isHave) setSpeaker(false);
				else setSpeaker(true);
			}
		}
	}
	
	
	/******************************************************************
	 * ==========================5其他方法==============================
	 ******************************************************************/

	/**
	 * 设置大小屏切换按钮
	 */
	private void setSwitchView(){
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				Point displaySize = new Point();
		        getWindowManager().getDefaultDisplay().getSize(displaySize);
		        // Integer division rounds the size down before scaling. A 1080-pixel width gives
		        // 1080/100*25 = 270, but 1079 gives 10*25 = 250. The position uses float maths:
		        // 1080/100.0f*72 = 777.6. These percentages match SMALL_X, SMALL_Y and the 25%
		        // small window.
		        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(displaySize.x/100*25,displaySize.y/100*25);
		        
				Button bt = new Button(ConverseActivity.this);
				
				bt.setX(displaySize.x/100.0f*72);
				bt.setY(displaySize.y/100.0f*3);
				// A transparent button lies over the small video window, so a tap there calls
				// changeVideo.
				bt.setBackgroundColor(Color.parseColor("#00000000"));
				bt.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							changeVideo();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				
				background.addView(bt,lp);
			}
		});
	}
	
	/**
	 * rightTx replaces the hang-up label, for example "取消" for a caller who switched to voice
	 * before being answered. Mute and hands-free icons follow MUTE and HF.
	 */
	private void onAudioUi(String rightTx){
		audio_background.setVisibility(View.VISIBLE);
		tv_left.setText("静音");
		if(MUTE==0){
			icon_left.setImageResource(R.drawable.mute);
			tv_left.setTextColor(Color.parseColor("#ffffff"));
		}else{
			icon_left.setImageResource(R.drawable.mute_sel);
			tv_left.setTextColor(Color.parseColor("#0081ff"));
		}
		
		tv_cancel.setText("挂断");
		if(rightTx!=null) tv_cancel.setText(rightTx);
		
		tv_right.setText("免提");
		if(HF==0){
			icon_right.setImageResource(R.drawable.hand_free);
			tv_right.setTextColor(Color.parseColor("#ffffff"));
		}else{
			icon_right.setImageResource(R.drawable.hand_free_sel);
			tv_right.setTextColor(Color.parseColor("#0081ff"));
		}
		ll_left.setVisibility(View.VISIBLE);
		ll_right.setVisibility(View.VISIBLE);
		ll_waitting.setVisibility(View.VISIBLE);
		// The invitation label is hidden once connected; the timer text in tv_notice is used
		// instead.
		if(isConnected) {
			tv_label.setVisibility(View.GONE);
		}else {
			tv_label.setVisibility(View.VISIBLE);
		}
	}

	
	private void setSpeaker(boolean on){
		// Speaker on uses MODE_NORMAL with speakerphone. Setting the volume to its current value
		// applies the stream without changing the level.
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if(on){
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(true);
			int cur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, cur, 0);
			if(client!=null) client.setHF(1);
		}else{
			// With Bluetooth, only the speakerphone is turned off and the mode is left alone.
			// Otherwise one manufacturer, checked via DeviceHelper, gets MODE_IN_CALL and the rest
			// MODE_IN_COMMUNICATION. The volume keys then control the voice-call stream.
			if(isBloothEar){
				//当前为蓝牙耳机模式
				audioManager.setSpeakerphoneOn(false);
			}else{
				if("Meizu".equals(DeviceHelper.GetDeviceManufacturer())) audioManager.setMode(AudioManager.MODE_IN_CALL);
				else audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
				if(audioManager.isSpeakerphoneOn())	audioManager.setSpeakerphoneOn(false);
			}
			int cur = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, cur, 0);
			if(client!=null) client.setHF(0);
		}
	}
	
	/**
	 * open=true enables the first local audio track and stores MUTE 0 in the client; false
	 * disables it and stores 1. Nothing happens without a client, a local stream or an audio
	 * track, and exceptions are only logged.
	 */
	private void setMute(boolean open){
		try {
			if(client != null&&client.getLocalMS() != null){
				if(client.getLocalMS().audioTracks.size()>0){
					AudioTrack audioTrackLoc = client.getLocalMS().audioTracks.get(0);
					audioTrackLoc.setEnabled(open);
					if(open) client.setMUTE(0);
					else client.setMUTE(1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Nothing happens while the client or its video track is null, for example before any media
	 * exists.
	 */
	private void setCamera(boolean video){
		if(client != null&&client.getVideoTrack()!= null){
			client.getVideoTrack().setEnabled(video);
		}
	}
	
	/**
	 * Both streams must already be set, through onAddStream and onLocalStream or by
	 * showNativeWindow. At CHANGE 0 -> 1, the remote track draws into local_render and the local
	 * track into remote_render, so their screen positions swap. At 1 -> 0, the original pairing
	 * returns.
	 */
	private void changeVideo() throws Exception {
		if(CHANGE==0){
			CHANGE = 1 ;
			
			mediaStream.videoTracks.get(0).removeRenderer(remote_vr);
			loc_ms.videoTracks.get(0).removeRenderer(local_vr);
			local_vr = new VideoRenderer(local_render);
			remote_vr = new VideoRenderer(remote_render);
			mediaStream.videoTracks.get(0).addRenderer(local_vr);
			loc_ms.videoTracks.get(0).addRenderer(remote_vr);
		}else{
			CHANGE = 0;
			
			mediaStream.videoTracks.get(0).removeRenderer(local_vr);
			loc_ms.videoTracks.get(0).removeRenderer(remote_vr);
			local_vr = new VideoRenderer(local_render);
			remote_vr = new VideoRenderer(remote_render);
			mediaStream.videoTracks.get(0).addRenderer(remote_vr);
			loc_ms.videoTracks.get(0).addRenderer(local_vr);
		}
	}
	
	private void onBusy(final String content){
		Gson gson = Utility.CreateGson();
		final ChatMsg msgChat = gson.fromJson(content, ChatMsg.class);
		final CallBean cb = Utility.CreateGson().fromJson(msgChat.getContent(), CallBean.class);
		thirdId = msgChat.getId();
		View v = LayoutInflater.from(this).inflate(R.layout.call_busy_view, null);
		ImageView icon_busy_sender = (ImageView) v.findViewById(R.id.icon_busy_sender);
		TextView tv_busy_sender = (TextView) v.findViewById(R.id.tv_busy_sender);
		TextView tv_busy_content = (TextView) v.findViewById(R.id.tv_busy_content);
		
		imageLoader.displayImage(UserHelper.getUserHeadPath(msgChat.getSenderId(), app),icon_busy_sender, defaultDisplayImageOptions);
		tv_busy_sender.setText(UserHelper.getUserNameById(msgChat.getSenderId(), this,""));
		if(content.contains("call_audio")) tv_busy_content.setText("正在邀请你进行语音通话");
		else tv_busy_content.setText("正在邀请你进行视频通话");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setCancelable(false);
		builder.setView(v);
		builder.setPositiveButton("接听", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				isNewCall = true;
				onCancelClick(null);
				
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						otherId = msgChat.getSenderId();
						serverId = msgChat.getId();
						sendId = null;
						pub = cb.getPub();
						room = cb.getRoom();
						isReceiver = true;
						groupType = msgChat.getGroupType();
						
						type = cb.getAppDataType().equals("call_audio") ? "语音":"视频";
			 			client.saveElement(type,room ,pub, otherId,serverId,sendId,thirdId,groupType,isReceiver);
			 			
			 			imageLoader.displayImage(UserHelper.getUserHeadPath(otherId, app), photo,defaultDisplayImageOptions);
						tv_recName.setText(UserHelper.getUserNameById(otherId, ConverseActivity.this,""));
						tv_label.setText("正在连接中...");
						ll_waitting.setVisibility(View.VISIBLE);
						if(type.equals("视频")) setCamera(true);
						else audio_background.setVisibility(View.VISIBLE);
						
						if(AndroidWebRtcClient.mTimeThread != null)	client.timeInterrupt();
						tv_notice.setText("");
						onSend("join","join", null);
					}
				}, 200);
			}
		});
		builder.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				isNewCall = false;
				callMsg("quit", msgChat.getSenderId(), cb.getPub(), cb.getRoom());
				String type = cb.getAppDataType().equals("call_audio") ? "语音" : "视频" ;
				try {
					updateMsg(thirdId,null, "["+type+"通话] 已拒绝");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		if(Looper.myLooper() == null) Looper.prepare();
		dialog = builder.create();
		try{
			dialog.show();
		}catch(Exception ee){
			Utility.DebugError(ee);
		}
		Looper.loop();
	}
	
	/**
	 * 内部计时器
	 */
	private void startTimerThread(){
		// The client runs the timer and reports each tick through onUpdateTime.
		tv_notice.setVisibility(View.VISIBLE);
		client.startTimerThread();
	}
	
	/**
	 * 通话完成执行
	 * @param message 
	 */
	private void goback(String message){
		// Setting isConnected here stops connect's no-answer timeout from cancelling again. The
		// 500 ms delay lets the end sound and toast start before finish.
		if(isExit) playEndSound();
		if(client != null) client.timeInterrupt();
		isConnected = true;
		try {
			updateMsg(serverId,sendId,message);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// After a new call takes over, the screen stays open and the flag is reset for the
				// next end.
				if(!isNewCall){
					app.isCall = false;
					finish();
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}
				isNewCall = false;
			}
		}, 500);
	}
	
	/**
	 * 更新消息
	 * @param serverId
	 * @param sendId
	 * @param message
	 * @throws Exception 
	 */
	private void updateMsg(int serverId,String sendId, String message) throws Exception {
		// A null curType lets a recorded call duration replace the given message.
		updateMsg(serverId, sendId, null, message);
	}
	private void updateMsg(int serverId,String sendId, String curType, String message) throws Exception {
		
		DaoSession session = DBHelper.getSession(this, true);
		MsgDao dao = session.getMsgDao();
		Msg callMsg;
		// Without a local send id, the stored message is looked up by its server id.
		if(TextUtils.isEmpty(sendId)) callMsg = MessageHelper.loadMsgByServerId(serverId, app.getApplicationContext());
		else callMsg = MessageHelper.loadMsgById(sendId, app.getApplicationContext());
		
		// If the timer produced a duration, the content becomes the type label followed by "通话时长"
		// and that duration. Otherwise the given message is used. A cancelled message also sets
		// play status 0.
		if(!TextUtils.isEmpty(tv_notice.getText().toString())&&curType==null) {
			callMsg.setContent("["+type+"通话] 通话时长 "+tv_notice.getText().toString());
		}else{
			callMsg.setContent(message);
			if(message.contains("对方已取消"))	callMsg.setPlay_status(0);
		}
		dao.update(callMsg);
		
		// Group calls use the group name for the conversation entry; one-to-one calls use the
		// sender name.
		String s = TextUtils.isEmpty(callMsg.getGroup_type()) ? callMsg.getSender_name():callMsg.getGroup_name();
		MessageHelper.saveMsgGroup("im_msg", callMsg.getApp_code(), callMsg.getGroup_type(), callMsg.getGroup_id(), s, otherId, app);
		// The updated message is broadcast as JSON so chat screens can refresh it.
		BroadcastHelper.getInstance().sendNativeBroadcast(app,"com.taskmsg.chatMsgCall",Utility.CreateGson().toJson(callMsg));
	}
	
	/**
	 * Posted so it can be called from callback threads; the toast is centred.
	 */
	private void showToast(final String message){
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(ConverseActivity.this, message, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}
	
	/**
	 * The appDataType comes from the type field at call time. Example: quitting a voice call posts
	 * content with appCode "rtc", appDataType "call_audio" and contentType "quit".
	 */
	private void callMsg(final String ope,final int receiverId,String pub,String room){
		CallBean cb = new CallBean();
		cb.setAppCode("rtc");
		cb.setPub(pub);
		cb.setRoom(room);
		if(type.equals("视频")) cb.setAppDataType("call_video");
		else cb.setAppDataType("call_audio");
		
		Gson gson = Utility.CreateGson();
		final String content = gson.toJson(cb);
		Utility.DebugMsg(content);
		
		// The HTTP request runs on a new thread. Results and errors go back to the main thread
		// through handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String error = null ;
				try {
					Gson gson = Utility.CreateGson();
					HashMap<String, Object> argsMap = ServerHelper.createArgsMap(app,true);
					if(TextUtils.isEmpty(groupType))	argsMap.put("receiverId",receiverId);
					else{
						argsMap.put("groupType", groupType);
						argsMap.put("groupId", receiverId);
					}
					argsMap.put("content", content);
					argsMap.put("contentType",ope);
					String args = gson.toJson(argsMap);
					//发http请求，获取返回的json数据
					String result = ServerHelper.RequestService("sys", "sendChatMsg", args,app);

					final HashMap<String, Object> resMap = gson.fromJson(result,app.mapTypeToken);
					// Any code other than "0" shows the server's message in an alert. On success,
					// only the "call" operation shows a waiting toast.
					if (!resMap.get("code").toString().equals("0")) {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								ApplicationHelper.Alert(ConverseActivity.this, resMap.get("message").toString());
							}
						});
					}else{
						handler.post(new Runnable() {
							@Override
							public void run() {
								if(ope.equals("call")) Toast.makeText(ConverseActivity.this, "已向对方发送通话邀请，等待中...", Toast.LENGTH_SHORT).show();
							}
						});
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					error = e.getMessage();
				}finally{
					// Any exception's message is shown as a toast after logging; no message means
					// nothing is shown.
					final String finalError = error;
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(!TextUtils.isEmpty(finalError)) Toast.makeText(ConverseActivity.this, finalError, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * 直接通过IM即时消息发送
	 * @param content
	 * @param contenType
	 */
	private void sendChatMsgByIM(String content,String contenType,int receiverId){
		HashMap<String, Object> reqMap = new HashMap<String, Object>();
		reqMap.put("app", "sys");
		reqMap.put("service", "sendChatMsg");
		if(TextUtils.isEmpty(groupType))	reqMap.put("receiverId",receiverId);
		else{
			reqMap.put("groupType", groupType);
			reqMap.put("groupId", receiverId);
		}
		reqMap.put("content", content);
		reqMap.put("contentType",contenType);
		reqMap.put("msgId", "");
		String args = Utility.CreateGson().toJson(reqMap,app.mapTypeToken);
		BroadcastHelper.getInstance().sendNativeBroadcast(this, "com.taskmsg.iMSocketSendMsg",new String[]{"msg"},new String[]{args});
	}
	

	/**
	 * 初始化声音池
	 */
	private void initSP(){
		// From Lollipop on, a builder sets two streams on the music stream type; older versions
		// use the constructor.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			SoundPool.Builder builder = new SoundPool.Builder();
			builder.setMaxStreams(2);
			AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
			attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
			builder.setAudioAttributes(attrBuilder.build());
			mSoundPool = builder.build();
		}else{
			mSoundPool = new SoundPool(5, AudioManager.STREAM_SYSTEM,5);
		}
		
        try {
			//将声音文件加入音频池，获取与之对应的ID  
        	soundID.put(1, mSoundPool.load(this, R.raw.call, 1));
        	// The two load ids are stored under keys 1 and 2, which playSound and playEndSound
        	// look up.
        	soundID.put(2, mSoundPool.load(this, R.raw.stop, 1));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 播放请求声音
	 */
	public void playSound(){
		//播放声音  
		if(startSound == -1) startSound = mSoundPool.play(soundID.get(1),1, 1, 0, -1, 1); 
	}
	
	/**
	 * The ringing sound loops with loop -1 until stopSound, while the end sound plays once with
	 * loop 0.
	 */
	public void playEndSound(){
		//播放声音  
		if(endSound == -1) endSound = mSoundPool.play(soundID.get(2),1, 1, 0, 0, 1); 
	}
	
	/**
     * 停止播放声音
     */
    public void stopSound(){
    	// Resetting to -1 allows a later playSound to ring again.
    	if(startSound != -1){
    		mSoundPool.stop(startSound);
    		startSound = -1;
    	}
    }
    
	/**
	 * Stops and releases the pool only if the end sound was started, so any sound after this
	 * requires a new pool.
	 */
	public void stopEndSound(){
    	if(endSound != -1){
    		mSoundPool.stop(endSound);
    		mSoundPool.release();
    		endSound = -1;
    	}
    }
	
	/**
     * 取消震动
     */
    private void cancelVibrator(){
    	if(mVibrator != null){
    		if(mVibrator.hasVibrator())
    			mVibrator.cancel();
    	}
    }

	/******************************************************************
	 * ==========================6内部类===============================
	 ******************************************************************/

	public class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A chat message's content holds the call JSON with pub, room and appDataType; the
			// "args" extra names the operation.
			String action = intent.getAction();
			if (action.equals("com.taskmsg.chatMsgCallQuit")) {
				Gson gson = Utility.CreateGson();
				String content = intent.getStringExtra("content");
				final ChatMsg msgChat = gson.fromJson(content, ChatMsg.class);
				CallBean cb = gson.fromJson(msgChat.getContent(),CallBean.class);
				
				String args = intent.getStringExtra("args");
				// Quit and switch notices only act when both pub and room match this call, so
				// notices from other calls are ignored.
				if(args.equals("quit")){
					if(cb.getPub().equals(pub) && cb.getRoom().equals(room)) onQuit(null,0);
				}else if(args.equals("switch")){
					if(cb.getPub().equals(pub) && cb.getRoom().equals(room)) {
						showToast("已切换到语音通话");
						
						type = "语音";
						if(client != null) client.setType(type);
						imageLoader.displayImage(UserHelper.getUserHeadPath(otherId, app), photo,defaultDisplayImageOptions);
						// Before connecting, a receiver sees the voice invite and a caller gets
						// the voice layout with "取消". Either way, hands-free turns on and video is
						// disabled.
						if(!isConnected){
							if(isReceiver){
								audio_background.setVisibility(View.VISIBLE);
								tv_label.setText("邀请你进行"+type+"聊天...");
								ll_left.setVisibility(View.GONE);
								tv_cancel.setText("挂断");
								tv_right.setText("接听");
								icon_right.setImageResource(R.drawable.tab_converse_answer_selector);
							}else{
								HF = 1 ;
								setSpeaker(true);
								onAudioUi("取消");
							}
						}else{
							HF = 1 ;
							setSpeaker(true);
							onAudioUi(null);
						}
						setCamera(false);
					}
				}else if(args.equals("call_busy")){
					thirdId = msgChat.getId();
					callMsg("busy", msgChat.getSenderId(),cb.getPub(), cb.getRoom());
					String type = cb.getAppDataType().equals("call_audio") ? "语音" : "视频" ;
					try {
						updateMsg(thirdId,null, "call_busy", "["+type+"通话] 对方已取消");
					} catch (Exception e) {
						e.printStackTrace();
					}
					showToast(msgChat.getSenderName()+"对你发起了"+type+"通话邀请");
					showToast("对方已取消");
				}else if(args.equals("busy")){
					showToast("对方正在忙");
					isExit = true;
					goback("["+ConverseActivity.this.type+"通话] 对方忙线中");
				}
			}else if(action.equals("com.taskmsg.push.loginOther")){
				onCancelClick(null);
			}
		}
    }
}

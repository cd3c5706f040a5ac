/*
 * Shared base for the app's activities. On creation it adds itself to the application's activity
 * list and styles the status bar. For activity types with audio use, it also checks whether a
 * Bluetooth headset is connected, registers a headset/Bluetooth receiver and a screen-off
 * listener, and reports every such event through changeAudioModel for subclasses to override. On
 * start it recolors the title bar, the tab bar and buttons from the current user's colors, and
 * onDestroy undoes the registrations. It also hides the soft keyboard on touches outside the
 * focused EditText and routes receiver registration through BroadcastHelper.
 */
package com.priberel.taskmsg.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.keyboard.XhsEmoticonsKeyBoardBar;
import com.priberel.taskmsg.ui.chat.ChatActivity;
import com.priberel.taskmsg.ui.chat.ChatRecordActivity;
import com.priberel.taskmsg.ui.chat.ShowImageActivity;
import com.priberel.taskmsg.ui.renxin.RenXinDetailActivity;
import com.priberel.taskmsg.ui.renxin.RenXinTemplateDetailActivity;
import com.priberel.taskmsg.ui.schedule.ScheduleActivity;
import com.priberel.taskmsg.ui.schedule.SchedulePlanActivity;
import com.priberel.taskmsg.ui.task.TaskDetailActivity;
import com.priberel.taskmsg.ui.webrtc.ConverseActivity;
import com.priberel.taskmsg.ui.webrtc.ConverseGroupActivity;
import com.priberel.taskmsg.ui.workReport.MyReport;
import com.priberel.taskmsg.ui.workReport.ReportDetail;
import com.priberel.taskmsg.ui.workReport.ReportIteam;
import com.priberel.taskmsg.ui.workcircle.WorkcircleDetailItem;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.ScreenListenerHelper;
import com.priberel.taskmsg.util.StatusBarUtil;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;
import com.priberel.taskmsg.video.VideoActivity;
import com.priberel.taskmsg.video.VideoPlayActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public  abstract class BaseActivity extends Activity{
    /**
     * Empty hooks that subclasses may override; on a subclass that does not, calling them does
     * nothing.
     */
    public void onBackKey() {}
    public void createMoreMenu(List<Map<String,Object>> dataList) {}
    public void showErrorBar(String msg) {}
    public void hideErrorBar() {}
    public void changeTitle(String title) {}

    private ScreenListenerHelper screenHelper;
    /**
     * Created only for audio activities, so it stays null otherwise; onDestroy checks for null
     * before unregistering.
     */
    private Receiver receiver = null;

    public HashMap<Integer, String> resultProcessor=new HashMap<Integer,String>();
    public MeansApplication app;
    /**
     * Set in onStop only when isHaveAudio is true and ApplicationHelper reports the app in the
     * background; onResume clears it.
     */
    private boolean isBackground;   //应用是否进入后台运行
    /**
     * Set once in onCreate for the listed activity types; it gates background tracking and the
     * receiver and screen-listener cleanup in onDestroy.
     */
    private boolean isHaveAudio;

    @Override
    public Resources getResources()
    {
        // Every call writes a fresh default Configuration (font scale 1, among others) onto the
        // shared Resources, so user font-size settings never take effect, even for calls made
        // during onCreate.
        Resources res = super.getResources();
        //使用默认配置，忽略系统的字体大小等设置
        final Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must be assigned before the activity-list add and before the getCurrentUser calls in
        // onCreate and onStart.
        app = Utility.GetApplication(this);
		app.activities.add(this);
		// Activities that keep the status bar setting get a translucent status bar on API 19 and
		// later; the listed exceptions get a solid bg_toolbar color instead.
		if(this.isSetStaustBar()){
			setstatus();
		}else{
			StatusBarUtil.setColor(this,this.getResources().getColor(R.color.bg_toolbar),50);
		}
        // The excluded activities skip UIHelper.showStatusBar entirely; others use the user's
        // title color when it is non-empty, otherwise the default.
        if (!(this instanceof TaskmsgActivity)
                && !(this instanceof ShowImageActivity)
                && !(this instanceof LoginActivity)
                && !(this instanceof VideoActivity)
                && !(this instanceof VideoPlayActivity)
                && !(this instanceof ConverseActivity)
                && !(this instanceof ConverseGroupActivity)) {
            Local_user currUser=this.app.getCurrentUser(false);
            if(currUser!=null&&!TextUtils.isEmpty(currUser.getClient_view_title_bgcolor())){
                UIHelper.showStatusBar(this, currUser.getClient_view_title_bgcolor());
            }else {
                UIHelper.showStatusBar(this);
            }
        }

        //init audio trigger
        if(this instanceof ScheduleActivity
                ||this instanceof SchedulePlanActivity
                ||this instanceof RenXinDetailActivity
                ||this instanceof RenXinTemplateDetailActivity
                ||this instanceof TaskDetailActivity
                ||this instanceof ConverseActivity
                ||this instanceof ConverseGroupActivity
                ||this instanceof ChatRecordActivity
                ){//有音频使用场景的Activity都要初始化receiver和screenHelper
            // Set before the three setup calls so that onStop, onResume and onDestroy know this
            // instance registered audio listeners.
            isHaveAudio = true;
            //耳机状态判断--蓝牙耳机
            getConnectBt();
            //初始化广播接收器,并注册
            initReceiver();
            //锁屏判断
            initScreen();
        }
	}

    @Override
    protected void onStart() {
        super.onStart();
        // A malformed color string makes parseColor throw, and a toolbar that is not a
        // RelativeLayout throws ClassCastException; either is only logged, and the rest of the
        // recoloring is skipped.
        try{
            if(this.app.getCurrentUser(false) != null) {
                if (!TextUtils.isEmpty(app.getCurrentUser(false).getClient_view_title_bgcolor())) {
                    // The first non-null of rl_titlebar, toolbar_main and layout_toolbar is used,
                    // in that order.
                    View tb = findViewById(R.id.rl_titlebar);
                    if (tb == null)
                        tb = findViewById(R.id.toolbar_main);
                    if (tb == null)
                        tb = findViewById(R.id.layout_toolbar);
                    if (tb != null) {
                        RelativeLayout bg_toolbar = (RelativeLayout) tb;
                        bg_toolbar.setBackgroundColor(Color.parseColor(app.getCurrentUser(false).getClient_view_title_bgcolor()));
                    }
                    if (this instanceof TaskmsgActivity) {
                        View fb = findViewById(R.id.rg_tab);
                        if (fb != null) {
                            RadioGroup rg = (RadioGroup) fb;
                            // SRC mode replaces the tab background's pixels with the solid color,
                            // so any drawable detail is lost.
                            rg.getBackground().setColorFilter(Color.parseColor(app.getCurrentUser(false).getClient_view_title_bgcolor()), PorterDuff.Mode.SRC);
                        }
                    }
                }
                if (!TextUtils.isEmpty(app.getCurrentUser(false).getClient_button_bgcolor())) {
                    // The walk starts at the content frame, so only this activity's own layout is
                    // recolored.
                    ViewGroup viewGroup = (ViewGroup)findViewById(android.R.id.content);
                    changeButtonColor(viewGroup, Color.parseColor(app.getCurrentUser(false).getClient_button_bgcolor()));
                }
            }
        }catch (Exception ex){
            Utility.DebugError(ex);
        }
    }

    /**
     * Returns false only for the listed activity types; only onCreate uses the result.
     */
    private boolean isSetStaustBar(){
        boolean isSet = true;
        if(this instanceof ChatActivity
                ||this instanceof RenXinDetailActivity
                ||this instanceof RenXinTemplateDetailActivity
                ||this instanceof MyReport
                ||this instanceof ReportDetail
                ||this instanceof ReportIteam
                ||this instanceof WorkcircleDetailItem
                ){//特殊处理
            isSet = false;
        }
        return isSet;
    }

    /**
     * Depth-first recursive walk. For example, a Button inside a LinearLayout is tinted, but a
     * Button inside rl_titlebar or the emoticon keyboard bar keeps its color, because those groups
     * are never entered.
     */
    private void changeButtonColor(ViewGroup viewGroup,int color){
        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = viewGroup.getChildAt(i);
            //这里判断类型是因为ToggleButton 是 Button 的子类。避免修改Toggle的样式
            if (view instanceof ToggleButton){
            }
            else{
                // Buttons with no background are left unchanged, since there is no drawable to
                // filter.
                if (view instanceof Button) {
                    Button btn = (Button) view;
                    //这里即使有的Button是用颜色值或者图片保存状态的selector，也可以覆盖
                    if (btn.getBackground() != null) {
                        btn.getBackground().setColorFilter(color, PorterDuff.Mode.SRC);
                    }
                } else if (view instanceof ViewGroup
                        && !(view instanceof XhsEmoticonsKeyBoardBar)
                        && !(view.getId()==R.id.rl_titlebar)
                        && !(view.getId()==R.id.toolbar_main)
                        && !(view.getId()==R.id.layout_toolbar)) {
                    changeButtonColor((ViewGroup) view, color);
                }
            }
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Only audio activities report this, and only as changeAudioModel("Background", true);
        // returning to the foreground in onResume logs but sends no matching false event.
        if (isHaveAudio) {
            if (ApplicationHelper.isBackground(this)) {
                //应用进入后台运行
                Utility.DebugMsg("当前应用处于后台运行中");
                isBackground = true;
                changeAudioModel("Background", true);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isHaveAudio) {
            if (isBackground) {
                Utility.DebugMsg("应用回到前台运行");
                isBackground = false;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleanup mirrors the registration in onCreate, which happens only when isHaveAudio is
        // true.
        if (isHaveAudio) {
            //移除广播接收器
            if (receiver != null) {
                unregisterReceiver(receiver);
            }
            if(screenHelper != null) {
                screenHelper.unregisterListener();
            }
        }
	    // The activity stays in the application's list until after super.onDestroy has run.
	    app.activities.remove(this);
	}

    /**
     * 发送广播的接收器
     * 响应耳机的插入和拔出事件
     * 响应蓝牙的连接状态
     */
    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // A missing extra defaults to 0 and is ignored like an unplug; unplugging is
                // reported through ACTION_AUDIO_BECOMING_NOISY instead.
                int state = intent.getIntExtra("state", 0);
                if (state != 0) {
                    Utility.DebugMsg("耳机已插入");
                    changeAudioModel("InsertEar", true);
                }
            } else if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Utility.DebugMsg("耳机已拔出,暂停播放");
                changeAudioModel("InsertEar", false);
            } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {//蓝牙设备已经连接
                Utility.DebugMsg("蓝牙已连接");
                changeAudioModel("BloothEar", true);
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {//断开蓝牙连接
                Utility.DebugMsg("蓝牙连接已断开");
                changeAudioModel("BloothEar", false);
            }
        }
    }

    /**
     * 子类根据需求复写自己的音频处理
     * @param type
     * InsertEar-----------耳机插入/拔出
     * BloothEar-----------蓝牙连接
     * Background----------应用切换到后台运行
     * Screen--------------锁屏
     */
    public void changeAudioModel(String type,boolean isConnected) {

    }

    /**
     * 判断蓝牙耳机的连接状态
     */
    private void getConnectBt() {
        // Returns early without any callback when there is no adapter or Bluetooth is off, so
        // subclasses then hear nothing until a later ACL broadcast.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Utility.DebugMsg("---Bluetooth binder is null---");
            return;
        }
        // 判断蓝牙的打开状态
        if (!bluetoothAdapter.isEnabled()) {
            Utility.DebugMsg("蓝牙没开启");
            return;
        }
        // a2dp代表蓝牙传输协议,（高品质音频数据）
        int a2dp = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
        // 代表蓝牙耳机
        int headset = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);

        int health = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);

        // The first connected profile wins: A2DP, then HEADSET, then HEALTH. For example, A2DP
        // disconnected and HEADSET connected gives HEADSET; none connected gives -1 and no proxy
        // request.
        final int flag;
        if (a2dp == BluetoothProfile.STATE_CONNECTED) {
            flag = BluetoothProfile.A2DP;
        } else if (headset == BluetoothProfile.STATE_CONNECTED) {
            flag = BluetoothProfile.HEADSET;
        } else if (health == BluetoothProfile.STATE_CONNECTED) {
            flag = BluetoothProfile.HEALTH;
        } else {
            flag = -1;//蓝牙未连接
        }

        if (flag != -1) {
            // The proxy arrives asynchronously, possibly after onCreate has returned.
            // changeAudioModel("BloothEar", true) fires once per connected device, so two devices
            // give two calls, and the proxy is closed afterwards.
            bluetoothAdapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceDisconnected(int profile) {
                }
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    List<BluetoothDevice> mDevices = proxy.getConnectedDevices();
                    if (null != mDevices && mDevices.size() > 0) {
                        for (BluetoothDevice device : mDevices) {
                            Utility.DebugMsg("蓝牙设备已连接");
                            changeAudioModel("BloothEar", true);
                        }
                    } else {
                        Utility.DebugMsg("蓝牙设备未连接");
                    }
                    BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
                }
            }, flag);
        }
    }

     /*
     * 判断锁屏的操作
     * */
    private void initScreen() {
        // Kept in a field so onDestroy can unregister it. Only screen-off reaches
        // changeAudioModel; screen-on does nothing and unlock only logs.
        screenHelper = new ScreenListenerHelper(this);
        screenHelper.begin(new ScreenListenerHelper.ScreenStateListener() {
            @Override
            public void onScreenOn() {

            }

            @Override
            public void onScreenOff() {
                Utility.DebugMsg("锁屏");
                changeAudioModel("Screen", true);
            }

            @Override
            public void onUserPresent() {
                Utility.DebugMsg("解锁");
            }
        });
    }

    /**
     * 初始化广播接收器
     */
    private void initReceiver() {
        // registerReceiver here resolves to the override below, so this receiver is registered
        // through BroadcastHelper on the base context.
        receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        //监听有线耳机
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        //监听蓝牙连接状态
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        //注册
        registerReceiver(receiver, filter);
    }

    /**
     * 各界面注册的广播接收器只收本应用和系统的广播，不收其他应用发来的（交给 base context 注册，不再回到这里）
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The override applies to every registerReceiver call made by this activity or its
        // subclasses, and it returns whatever registerNativeReceiver returns.
        return BroadcastHelper.getInstance().registerNativeReceiver(getBaseContext(), receiver, filter);
    }


    /**
	 * 功能：点击输入框以外的位置 隐藏软键盘
	 * 
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// 获得当前得到焦点的View，一般情况下就是EditText
		View v = this.getCurrentFocus();
		// Keyboard hiding is checked only on ACTION_DOWN, and only when the focused view is an
		// EditText and the touch falls outside it; the down event is then dispatched normally.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (isClickEt(v, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}
		else {
			// 必不可少，否则所有的组件都不会有TouchEvent了
			try {
				// Other actions bypass Activity.dispatchTouchEvent and go straight to the window.
				// If the window does not consume them or throws, onTouchEvent gets the event.
				if (getWindow().superDispatchTouchEvent(ev)) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return onTouchEvent(ev);

		}
	}
	/**
	 * Returns true only for a focused EditText touched outside its bounds. With an EditText at
	 * (0,100), 300 wide and 50 high, a touch at (150,120) gives false and one at (150,200) gives
	 * true. The strict comparisons make touches exactly on an edge count as outside.
	 */
	public boolean isClickEt(View v, MotionEvent event) {
		if (v != null) {
			//判断是否是EditText控件被点击
			if(v instanceof EditText) {
				int[] leftTop = { 0, 0 };
				//获取输入框当前的location位置
				v.getLocationInWindow(leftTop);
				int left = leftTop[0];
				int top = leftTop[1];
				int bottom = top + v.getHeight();
				int right = left + v.getWidth();
				//在焦点内，点击无效
				if (event.getX() > left && event.getX() < right
						&& event.getY() > top && event.getY() < bottom) {
					// 点击EditText的事件，忽略它。
					return false;
				} else {
					return true;
				}
			}
		}
		// No focused view, or a focused view that is not an EditText, never triggers hiding.
		return false;
	}

    /**
     * 设置沉浸式状态栏
     */
    public void setstatus() {
        // 19 is KITKAT, the level FLAG_TRANSLUCENT_STATUS needs; on older versions nothing
        // changes.
        if (Build.VERSION.SDK_INT >= 19) {
            setTranslucentStatus(true);
        }
    }

    /**
     * 设置状态栏透明
     * @param on
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // The flag is set or cleared on a copy of the window attributes, and setAttributes writes
        // it back to the window. In the shown code this method is only called with true.
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;

        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }
}

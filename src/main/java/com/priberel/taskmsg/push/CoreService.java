/*
 * Keeps a TCP connection to the IM server alive as a long-running Android service: it logs in,
 * reads incoming packets through a PushReader thread, and dispatches each JSON message by its
 * "type" field to listeners registered in onCreate. The status field ties the parts together:
 * login moves it to LOGINING, a successful loginRet moves it to ONLINE, and close and quit reset
 * it to NOTLOGIN. The heartbeat alarm, the connectivity receiver and onError read status to decide
 * whether to send a heartbeat or log in again. After a newMsgNotify, pending messages are pulled
 * through ServerHelper and acknowledged with receiveMsg. Outgoing socket requests wait in sendMsgs
 * and a 300 ms checkMsg loop writes them one at a time, while a one-second timer broadcasts
 * unreceived rows of the local Msg table to the UI once startPushMsg has arrived.
 */
package com.priberel.taskmsg.push;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Local_setting;
import com.priberel.taskmsg.db.Local_settingDao;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.im.IMPackage;
import com.priberel.taskmsg.im.messages.LoginMsg;
import com.priberel.taskmsg.im.messages.LoginRetMsg;
import com.priberel.taskmsg.im.messages.PrivateServiceMsg;
import com.priberel.taskmsg.im.messages.RequestMsg;
import com.priberel.taskmsg.push.db.DaoSession;
import com.priberel.taskmsg.push.db.Msg;
import com.priberel.taskmsg.push.db.MsgDao;
import com.priberel.taskmsg.push.listener.AppMsgListener;
import com.priberel.taskmsg.push.listener.ChatMsgListener;
import com.priberel.taskmsg.push.listener.ErrorListener;
import com.priberel.taskmsg.push.listener.FileMsgListener;
import com.priberel.taskmsg.push.listener.LoginListener;
import com.priberel.taskmsg.push.listener.LoginOnOtherListener;
import com.priberel.taskmsg.push.listener.OrgChangeListener;
import com.priberel.taskmsg.push.listener.UpdateContactListener;
import com.priberel.taskmsg.push.listener.UserOnDeleteListener;
import com.priberel.taskmsg.ui.TaskmsgActivity;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.DeviceHelper;
import com.priberel.taskmsg.util.FileCacheHelper;
import com.priberel.taskmsg.util.SecurityHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.Utility;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

//消息推送服务
public class CoreService extends Service {
    /**
     * connect multiplies this by 1000 for Socket.connect, so 10 gives a limit of 10000 ms.
     */
    public static int CONN_TIMEOUT_SEC = 10;//超时时间 10秒
    /**
     * Starting retry delay: connect sleeps cur_reconnect_sec seconds and then adds one, so retries
     * wait 5, 6, ..., 60 seconds and then start again at 5.
     */
    public static int RECONNECT_SEC = 5;//重拨延时间隔 5秒
    /**
     * alarmHeartBeat schedules the next ACTION_HEARTBEAT this many seconds ahead on the
     * elapsed-realtime clock, and the login-fail alarm uses the same period.
     */
    public static int HEARTBEAT_SEC = 120;//心跳时间 120秒
    /**
     * After each heartbeat a timeout alarm is set this many seconds ahead, and HeartReceiver logs
     * in again when it fires unless alarmHeartBeat cancels it first. onError also waits this long
     * after code 202 before checking whether the service is still offline.
     */
    public static int HEARTBEAT_TIMEOUT_SEC = 30;//心跳超时时间 30秒

    //服务连接过程中的状态
    public static int STATUS_NOTLOGIN = -1;//未连接
    public static int STATUS_LOGINING = 0;//正在登录
    public static int STATUS_ONLINE = 1;//已登录
    /**
     * Set by the logout broadcast; in this state HeartReceiver neither sends a heartbeat nor logs
     * in.
     */
    public static int STATUS_OFFLINE = 2;//已退出
    /**
     * In this state HeartReceiver posts a notification containing loginFailReason instead of
     * sending a heartbeat.
     */
    public static int STATUS_LOGINFAIL = 3;//登录失败

    /**
     * Actions carried by the PendingIntents that AlarmManager fires; HeartReceiver compares each
     * incoming action with these fields to choose its branch.
     */
    public String ACTION_HEARTBEAT = "TASKMSG_HEART";
    public String ACTION_HEARTBEAT_TIMEOUT = "TASKMSG_HEARTBEAT_TIMEOUT";
    public String ACTION_HEARTBEAT_FAIL = "TASKMSG_HEARTBEAT_FAIL";
    private HeartReceiver heartReceiver = null;//心跳广播接收器

    /**
     * Set by the startPushMsg broadcast and cleared on logout; onPushMsg broadcasts stored
     * messages to the UI only while it is true.
     */
    private boolean isStartPushMsg;//是否给前台推送消息

    private AlarmManager alarm;
    /**
     * Each alarm's PendingIntent is kept so alarmHeartBeat and quit can cancel the matching alarm
     * before arming a new one.
     */
    private PendingIntent pj_heartbeat;//发送心跳包的时间触发 
    private PendingIntent pj_heartbeatFail;//服务器进行非正常断开，重连登录失败时的警报触发
    private PendingIntent pj_heartbeatTimeout;//发送心跳包超时的唤醒触发
    /**
     * Created in onCreate, so it is bound to the service's main looper, and every post or
     * postDelayed in this class runs there.
     */
    private Handler handler;//定时器

    /**
     * True while getNewMsgFromCache is fetching; a newMsgNotify that arrives then only records
     * lastNotifyTime and does not start a second fetch.
     */
    private boolean msgReceiving = false;
    /**
     * Wall-clock time of the latest newMsgNotify; login, quit, loginOnOther and onError reset it
     * to 0.
     */
    private long lastNotifyTime = 0;
    /**
     * Start time of the latest successful getNewMsg request. When a fetch returns nothing, a
     * notify stamped later than this causes one more fetch: a fetch starting at 1000 with a notify
     * at 1200 gives 1200 > 1000, so it fetches again.
     */
    private long lastReceiveTime = 0;
    private String serverAddress;//服务器地址
    private int serverPort;//服务器端口
    private String clientVersion;//客户端版本
    private Integer orgId;//用户所在组织机构ID
    private Integer userId;//用户ID
    private String orgCode;//用户输入的企业编码
    private String loginName;//用户输入的用户名
    private String loginMode;//用户输入的登录方式
    private String mobile;//用户输入的手机号码
    /**
     * Holds the MD5 hash, taken from getEncryptPassword or EncryptMD5_L32; LoginMsg sends this
     * value and the login broadcast compares against it.
     */
    private String password;//用户输入的密码
    private Socket socket; //通信用的Socket对象    
    /**
     * connect replaces this stream and close sets it to null; sendMsgDirect and sendHeartbeat
     * write framed packets to it.
     */
    public OutputStream os;
    /**
     * Set from a successful loginRet and sent with later logins, quit, getNewMsg and receiveMsg;
     * init, onPriLogin and a failed loginRet clear it.
     */
    private String sessionId;//推送消息的SessionID
    private String clientAddress;//客户端IP地址
    /**
     * True while the head of sendMsgs is in flight. It is cleared by the matching reply, a write
     * failure, a successful login or logout, so checkMsg writes only one queued request at a time.
     */
    private boolean isSending;//是否正在发送消息

    private Thread threadRead;//接收消息进程
    private Thread threadPush;//推送消息进程
    /**
     * Runs on threadRead; login sets its isReConnect flag and calls init before starting a new
     * read thread.
     */
    private PushReader reader;//监听信息基类
    private Receiver receiver;//广播接收器
    /**
     * FIFO of raw JSON requests for the socket. The head stays in the list until its reply
     * arrives, so onMessage can pair each reply with the request it answers.
     */
    private List<String> sendMsgs;
    /**
     * Sent as LoginMsg.checkVersion; onCreate sets it to 1 and each login broadcast overwrites it
     * from its checkVersion extra.
     */
    private int checkVersion;//是否进行版本比对
    /**
     * When a login broadcast repeats the credentials already in use, the receiver sends this
     * stored result to the loginRet listener again instead of reconnecting.
     */
    public LoginRetMsg lastLoginRet;
    private int status = STATUS_NOTLOGIN;//IM服务连接过程中的状态, -1:未连接, 0:正在登录, 1:已登录, 2:已退出, 3:登录失败
    /**
     * Grows by one on each retry sleep in connect and goes back to RECONNECT_SEC after a
     * successful connect.
     */
    private int cur_reconnect_sec = RECONNECT_SEC;   //当前重新连接时间
    /**
     * Inserted into the failure notifications; only setLoginFailReason changes it.
     */
    private String loginFailReason = "原因未知";

    /**
     * Each connectivity change clears this flag and a delayed check sets it as it starts a login,
     * so one burst of changes triggers one login.
     */
    private boolean isNetConnected;//是否网络连接已经建立上
    /**
     * Credentials from the latest login broadcast; onPriLogin copies them when switching to a
     * private server, and getUserId_2 falls back to them.
     */
    public Local_user curUser;
    /**
     * Parsed from a loginRet with code 2017. The next login result either saves it to the
     * application (success) or clears it together with the credentials (failure).
     */
    public PrivateServiceMsg priService;
    /**
     * Parsed from the userCacheData broadcast; getUserId_2 uses it as the last fallback.
     */
    public Local_user userCache;

    /**
     * Local binder; clients in the same process call getService on it to reach this instance
     * directly.
     */
    private final IBinder binder = new CoreServiceBinder();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
    public IBinder getBinder() {
        return binder;
    }

    /**
     * Returns the enclosing service, so bound clients in the same process call its methods without
     * IPC.
     */
    public class CoreServiceBinder extends Binder {
        public CoreService getService() {
            return CoreService.this;
        }
    }

    //进程监听
    public PushErrorListener errorEventListener = null;
    /**
     * Maps a server message "type" to its handler. It is filled once in onCreate and read by
     * onMessage, processMsg and the login broadcast.
     */
    private HashMap<String, PushMessageListener> listenerMap = null;

    /**
     * Order matters here: reader, listeners and receivers must exist before delayLogin fires,
     * because login, onMessage and the alarm receivers use them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        //API >= 18 隐藏通知
        if (Build.VERSION.SDK_INT < 18) {
            // Below API 18 the service simply stays foreground with an empty notification under id
            // 1.
            startForeground(1, new Notification());
        } else {
            try {
                // The service goes foreground under id 1, then ClearService also goes foreground
                // with id 1 and calls stopForeground(true), which removes the notification with
                // that id.
                startForeground(1, new Notification());
                Intent intent = new Intent(getApplicationContext(), CoreService.ClearService.class);
                getApplicationContext().startService(intent);

                // ClearService is stopped after 500 ms from a separate thread, so the sleep does
                // not block onCreate.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            Utility.DebugError(e);
                        }
                        getApplicationContext().stopService(intent);
                    }
                }).start();
            } catch (Exception e) {
                Utility.DebugError(e);
            }
        }

        handler = new Handler();
        sendMsgs = new ArrayList<>();
        // Default checkVersion sent with logins until a login broadcast supplies its own value.
        checkVersion = 1;

        // Pusher only creates and schedules the Timer; onPushMsg then runs on the Timer's own
        // thread, and threadPush ends right after scheduling.
        threadPush = new Thread(new Pusher());
        threadPush.setName("PushServicePushThread");
        threadPush.start();

        alarm = (AlarmManager)getSystemService(ALARM_SERVICE);
        reader = new PushReader(this);
        errorEventListener = new ErrorListener(this);

        // Keys are the "type" strings the server sends. onMessage first applies its own handling
        // for some types, then forwards the message to the listener under that key.
        listenerMap = new HashMap<>();
        listenerMap.put("loginRet", new LoginListener(this));
        listenerMap.put("loginOnOther", new LoginOnOtherListener(this));
        listenerMap.put("userOnDelete", new UserOnDeleteListener(this));
        listenerMap.put("updateContact", new UpdateContactListener(this));
        listenerMap.put("orgChange", new OrgChangeListener(this));
        listenerMap.put("appMsg", new AppMsgListener(this));
        listenerMap.put("chatMsg", new ChatMsgListener(this));
        listenerMap.put("fileMsg", new FileMsgListener(this));
        // Both receivers are registered before the delayed login, so the heartbeat alarm armed by
        // login has a receiver.
        initReceiver();

        //延迟启动推送服务 延时 10 秒
        delayLogin();
    }
    //延迟登录
    private void delayLogin() {
        // Waits 10 seconds on a background thread. It then logs in with the stored user only if
        // the credential fields are still incomplete, so a login that a broadcast started during
        // the wait is not repeated.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Utility.DebugMsg("Delay Login");
                    Thread.sleep(10*1000);
                } catch (InterruptedException e) {
                    Utility.DebugError(e);
                }
                //App启动时首次连接
                if(!isInited()) {
                    login(false, null);
                }
            }
        }).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // repeats the whole setup.
        return START_STICKY;
    }

    //已初始化过
    private boolean isInited(){
        // Credentials count as complete when org code, login mode and password are set and at
        // least one of mobile or login name is set; the field the mode needs is not checked
        // separately.
        if(TextUtils.isEmpty(orgCode)){
            return false;
        }
        if(TextUtils.isEmpty(loginMode)){
            return false;
        }
        if(TextUtils.isEmpty(mobile) && TextUtils.isEmpty(loginName)){
            return false;
        }
        if(TextUtils.isEmpty(password)){
            return false;
        }

        return true;
    }

    //初始化
    public void init() {
        // Loads the server address, port and version from the application and the credentials from
        // its current user. sessionId is reset so the next login opens a new session. With no
        // current user, the credential fields keep their previous values.
        MeansApplication app = Utility.GetApplication(this);

        serverAddress = app.getImServerAddr();
        serverPort = app.getImServerPort();
        clientVersion = app.getVersionCode();
        clientAddress = DeviceHelper.GetIPAddress(getApplicationContext());

        Local_user u = app.getCurrentUser(true, false);
        if(u != null) {
            orgCode = u.getOrg_code();
            loginName = u.getLoginname();
            password = u.getEncryptPassword();
            sessionId = null;

            loginMode = u.getLoginmode();
            mobile = u.getMobile();
        }
    }
    //私有服务版本初始化
    public void onPriLogin() {
        // Same steps as init, but the address and port come from priService and the credentials
        // from curUser. It must run after priService is set. A non-numeric port string makes
        // Integer.parseInt throw NumberFormatException.
        MeansApplication app = Utility.GetApplication(this);
        serverAddress = priService.getIm_addr();
        serverPort = Integer.parseInt(priService.getIm_port());
        clientVersion = app.getVersionCode();
        clientAddress = DeviceHelper.GetIPAddress(getApplicationContext());

        if (curUser != null) {
            orgCode = curUser.getOrg_code();
            loginName = curUser.getLoginname();
            password = curUser.getEncryptPassword();
            sessionId = null;

            loginMode = curUser.getLoginmode();
            mobile = curUser.getMobile();
        }
    }
    //登录
    public void login(final boolean isReConnect, final Local_user user) {
        // Both timestamps restart at zero for the new connection; getNewMsgFromCache compares them
        // to decide on an extra fetch.
        lastNotifyTime = 0;
        lastReceiveTime = 0;

        // Stored credentials are loaded only when the fields are incomplete. A non-null user then
        // overrides them, so credentials from a login broadcast win over what init found.
        if(!this.isInited()){
            init();
        }
        if(user != null) {
            this.orgCode = user.getOrg_code();
            this.loginName = user.getLoginname();
            this.password = user.getEncryptPassword();

            this.loginMode = user.getLoginmode();
            this.mobile = user.getMobile();
        }

        // If credentials are still incomplete, nothing happens: no alarm is armed and no
        // connection is made.
        if (this.isInited()) {
            Utility.DebugMsg("---------->" + this.serverAddress + "\n----------->" + this.serverPort);
            // The heartbeat alarm is armed before connecting. If the login stalls, the alarm finds
            // LOGINING and re-arms itself, or finds NOTLOGIN and starts login again.
            alarmHeartBeat();

            // Socket work runs on a new thread after one second, because Android rejects network
            // calls on the main thread, where the broadcast receivers call login.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // connect returns false when status is NOTLOGIN after a failure; in reconnect
                    // mode its retries and sleeps happen on this thread.
                    if (connect(isReConnect)) {
                        Utility.DebugMsg("CoreService Logining...");

                        //发送登录请求
                        try {
                            LoginMsg loginMsg = new LoginMsg();
                            loginMsg.setApp("sys");
                            loginMsg.setService("login");
                            loginMsg.setPassword(password);
                            // Mobile mode identifies the user by phone number; any other mode,
                            // null included, sends org code plus login name.
                            if(loginMode != null && loginMode.equals("mobile")) {
                                loginMsg.setMobile(mobile);
                            } else {
                                loginMsg.setOrgcode(orgCode);
                                loginMsg.setLoginname(loginName);
                            }
                            // An earlier session id is sent back only when present; the server may
                            // use it to resume that session.
                            if(!TextUtils.isEmpty(sessionId)) {
                                Utility.DebugMsg("Has SessionID");
                                loginMsg.setSessionId(sessionId);
                            }
                            loginMsg.setCheckVersion(checkVersion);//要检查客户端版本
                            loginMsg.setClientType("androidPhone");
                            loginMsg.setClientVersion(clientVersion);
                            loginMsg.setNetType(DeviceHelper.GetNetState(CoreService.this));
                            loginMsg.setClientOSVersion(DeviceHelper.GetSystemVersion());
                            loginMsg.setDeviceId(DeviceHelper.GetDeviceId(CoreService.this));
                            loginMsg.setDeviceManufactor(DeviceHelper.GetDeviceManufacturer());
                            loginMsg.setOperatorName(DeviceHelper.GetOperatorName(CoreService.this));
                            loginMsg.setDeviceModel(DeviceHelper.GetDeviceModel());
                            if(clientAddress != null)
                            {
                                loginMsg.setClientAddress(clientAddress);
                            }
                            sendMsgDirect(loginMsg);
                        } catch (Exception exp) {
                            // When reconnecting, a failed write starts the whole login again.
                            // Otherwise status is reset and error 102 is reported, which sends a
                            // loginError broadcast.
                            if(isReConnect) {
                                login(isReConnect, user);
                            } else {
                                status = STATUS_NOTLOGIN;
                                onError(102, "发送登录信息失败，错误描述：" + exp.getMessage());
                            }
                            return;
                        }

                        // Status becomes LOGINING only after the request is written; the loginRet
                        // reply later sets ONLINE or NOTLOGIN.
                        status = STATUS_LOGINING;
                        // Through the main-thread handler, the reader gets the reconnect flag, is
                        // reinitialized, and starts on a new thread named CoreService_ReadThread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                reader.isReConnect = isReConnect;
                                reader.init();

                                if(threadRead != null) {
                                    threadRead = null;
                                }
                                threadRead = new Thread(reader);
                                threadRead.setName("CoreService_ReadThread");
                                threadRead.start();
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Logs out: sends quit if online, clears the application's current user, cancels all three
     * alarms, waits 800 ms, then closes the socket. The wait gives the background quit write time
     * to reach the stream before close sets it to null.
     */
    public void quit()  {
        lastReceiveTime = 0;
        lastNotifyTime = 0;
        // The quit request goes out only while ONLINE; in any other state the method goes straight
        // to cleanup.
        if(status == STATUS_ONLINE) {
            final RequestMsg quitMsg = new RequestMsg();
            quitMsg.setApp("sys");
            quitMsg.setService("quit");
            quitMsg.setSessionId(sessionId);

            try {
                //在子线程中发送
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sendMsgDirect(quitMsg);
                        } catch (IOException e) {
                            Utility.DebugError(e);
                        }
                    }
                }).start();
            }
            catch(Exception e){
                Utility.DebugError(e);
            }
        }
        Utility.GetApplication(this).setCurrentUser(null);

        // Status is reset before the wait, so newMsgNotify handling and the checkMsg loop no
        // longer treat the session as online during those 800 ms.
        status = STATUS_NOTLOGIN;

        if(alarm != null) {
            if(this.pj_heartbeat != null) {
                alarm.cancel(this.pj_heartbeat);
            }
            if(this.pj_heartbeatTimeout != null) {
                alarm.cancel(this.pj_heartbeatTimeout);
            }
            if(this.pj_heartbeatFail != null) {
                alarm.cancel(this.pj_heartbeatFail);
            }
        }
        try {
            Thread.sleep(800);
        } catch (InterruptedException e) {
            Utility.DebugError(e);
        }
        this.close();
    }
    //重新登陆
    private void reLogin(Local_user u) {
        // Reconnects with new credentials: quit ends the old session and clears the current user,
        // init reloads the server settings, then login applies u.
        Utility.DebugMsg("ReLogin，" + status);
        quit();
        init();
        login(false, u);
    }

    /**
     * Closes any old socket and opens a new one to serverAddress:serverPort; close also sets
     * status to NOTLOGIN. After a failed first attempt (isReConnect false) it reports error 101
     * and returns false. In reconnect mode it returns false if status is NOTLOGIN; otherwise it
     * sleeps and calls itself again.
     */
    private boolean connect(boolean isReConnect) {
        Utility.DebugMsg("Connect，"+status);

        close();
        socket = new Socket();
        try {
            // Host resolution and connect both happen here, and the connect waits at most
            // CONN_TIMEOUT_SEC * 1000 = 10000 ms.
            socket.connect(new InetSocketAddress(InetAddress.getByName(serverAddress), serverPort), CONN_TIMEOUT_SEC * 1000);
            os = socket.getOutputStream();
        }
        catch(Exception exp) {
            // Only a first attempt reports error 101; reconnect attempts fail silently.
            if(!isReConnect) {
                status = STATUS_NOTLOGIN;
                Utility.DebugError(exp);
                onError(101, "连接服务器失败，错误描述：" + exp.getMessage());
            }

            if(status == STATUS_NOTLOGIN){
                return false;
            }

            // The delay wraps back to RECONNECT_SEC once it exceeds 60: after a 60-second wait the
            // value becomes 61, so the next wait is 5 again.
            if(cur_reconnect_sec > 60) {
                cur_reconnect_sec = RECONNECT_SEC;
            }

            try {
                // Sleeps the current delay, then adds one second for the next failure.
                Thread.sleep(cur_reconnect_sec++ * 1000);
            }
            catch(InterruptedException e) {
                Utility.DebugError(e);
            }

            // Status is checked again after the sleep, so setting it to NOTLOGIN during the wait
            // ends the retries.
            return (status == STATUS_NOTLOGIN) ? false : connect(true);
        }

        // A successful connect restarts the backoff at 5 seconds.
        cur_reconnect_sec = RECONNECT_SEC;
        return true;
    }
    /**
     * Sets status to NOTLOGIN and closes the stream and socket, ignoring close errors. Both fields
     * become null, so the next connect starts from nothing. With nothing open, it only sets the
     * status.
     */
    public void close() {
        if(status != STATUS_NOTLOGIN){
            status = STATUS_NOTLOGIN;
        }

        if (os != null) {
            try {
                os.close();
            }
            catch(Exception e) {}
            os = null;
        }
        if (socket != null) {
            try {
                socket.close();
            }
            catch(Exception e) {}
            socket = null;
        }
    }

    /**
     * Handles one JSON message from the reader. It reads the type from a generic map, applies
     * built-in handling for loginRet, error, newMsgNotify, loginOnOther and the send replies, then
     * passes the raw text to that type's listener on a new thread. A message with no type field
     * throws NullPointerException to the caller.
     */
    public void onMessage(String msg) {
        Utility.DebugMsg("收到消息 ："+msg);
        Gson g = Utility.CreateGson();
        final HashMap map = g.fromJson(msg, HashMap.class);
        final String type = map.get("type").toString();
        if(type.equals("loginRet")) {
            LoginRetMsg m = g.fromJson(msg, LoginRetMsg.class);
            if(m.getCode() != 0) {
                // Code 2017 carries a PrivateServiceMsg in its message field. The service switches
                // to that address and logs in there, and it returns before the loginRet listener
                // sees this reply.
                if (m.getCode() == 2017) {//私有云服务器
                    priService = g.fromJson(m.getMessage(), PrivateServiceMsg.class);
                    onPriLogin();
                    login(false, null);
                    return;
                } else {
                    // Any other non-zero code fails the login. If the attempt was against a
                    // private server, all credentials and priService are wiped, so the next login
                    // cannot retry them.
                    if (priService != null) {//登录失败，清空数据
                        loginName = null;
                        password = null;
                        loginMode = null;
                        mobile = null;
                        orgCode = null;
                        priService = null;
                    }
                    // The failure is kept as lastLoginRet and still reaches the loginRet listener
                    // below.
                    lastLoginRet = m;
                    status = STATUS_NOTLOGIN;
                    sessionId = null;
                }
            }
            else {
                //私有云服务器，登录成功，保存数据
                if (priService != null) {
                    MeansApplication app = Utility.GetApplication(this);
                    app.savePrivate(priService);
                    priService = null;
                }

                // The session id is stored here and in the application, and the online broadcast
                // carries it.
                sessionId = m.getSessionId();
                Utility.GetApplication(this).setSessionId(sessionId);
                BroadcastHelper.getInstance().sendNativeBroadcast(this, "com.taskmsg.push.online", sessionId);
                if (m.getOrg() != null) {
                    if(m.getCurServerTime() != null){
                        // Server clock minus device clock in milliseconds: a server time of
                        // 1000500 against a device time of 1000000 stores +500.
                        long diff = m.getCurServerTime().getTime() - System.currentTimeMillis();
                        m.setTimeDiff(diff);
                    }
                    // On success lastLoginRet is replaced only when the org carries
                    // user_cell_left_info; otherwise the earlier value stays for replay.
                    if(m.getOrg().getUser_cell_left_info() != null) {
                        lastLoginRet = m;
                    }
                    orgId = m.getOrg().getId();
                    userId = m.getUser().getId();
                    // The application's current user is updated in place with the credentials used
                    // for this login and the user id returned by the server.
                    Local_user u = Utility.GetApplication(this).getCurrentUser(true, false);
                    if (u != null) {
                        u.setOrg_code(orgCode);
                        u.setLoginname(loginName);
                        u.setLoginmode(loginMode);
                        u.setUser_id(userId);
                    }
                }

                // Going ONLINE clears isSending so checkMsg may send the queue head, and sets the
                // reader's reconnect flag for later drops.
                status = STATUS_ONLINE;
                isSending = false;
                reader.isReConnect = true;
                try {
                    // Pending messages are fetched half a second later on another thread, because
                    // getNewMsgFromCache makes synchronous server requests.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            getNewMsgFromCache();
                        }
                    }).start();
                }
                catch(Exception exp) {
                    Utility.DebugMsg("发送开始接收消息时发生意外错误："+exp.getMessage());
                    close();
                }
            }
        }
        else if(type.equals("error")) {
            Utility.DebugMsg("服务端返回错误信息："+map.get("message").toString());
        }
        else if(type.equals("newMsgNotify")) {
            // Notifies are ignored unless online. The time is always recorded, but a fetch starts
            // only if none is running; the running fetch re-checks lastNotifyTime when it comes
            // back empty.
            if(status == STATUS_ONLINE){
                lastNotifyTime = System.currentTimeMillis();
                if(!msgReceiving) {
                    getNewMsgFromCache();
                }
            }
        }
        else if(type.equals("loginOnOther")) {
            // Only the timestamps are reset here; the message still goes to the loginOnOther
            // listener below.
            lastNotifyTime = 0;
            lastReceiveTime = 0;
        }
        else if(type.equals("readMsgRet") || type.equals("sendChatMsgRet") || type.equals("chat/revokeMsgRet")) {
            // Each of these replies is paired with the oldest queued request and both go out in
            // one iSocketSendMsgRet broadcast as res and req. The head is then removed and
            // isSending cleared, so checkMsg can send the next request. With an empty queue the
            // reply is not broadcast.
            if(sendMsgs.size() > 0) {
                BroadcastHelper.getInstance().sendNativeBroadcast(this, "com.taskmsg.iMSocketSendMsgRet", new String[]{"res", "req"}, new String[]{msg, sendMsgs.get(0)});
                sendMsgs.remove(0);
                isSending = false;
            }
        }

        // Each message gets its own named listener thread, and any exception the listener throws
        // is discarded. Listeners for consecutive messages run in parallel, so their order is not
        // guaranteed.
        if (listenerMap.containsKey(type)) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        PushMessageListener listener = listenerMap.get(type);
                        listener.onReceiveMsg(msg);
                    } catch (Exception exp) {
                    }
                }
            });
            thread.setName("IMClientListener_" + type);
            thread.start();
        }
    }
    /**
     * Dispatches one message map from getNewMsg. The map is turned back into JSON so listeners get
     * the same string form as socket messages. Unlike onMessage, no type gets built-in handling
     * here.
     */
    private void processMsg(HashMap msgMap) {
        final String type = msgMap.get("type").toString();
        final String msg = Utility.CreateGson().toJson(msgMap);
        Utility.DebugMsg("收到"+type+"消息："+msg);

        if (listenerMap.containsKey(type)) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        PushMessageListener listener = listenerMap.get(type);
                        listener.onReceiveMsg(msg);
                    } catch (Exception exp) {
                    }
                }
            });
            thread.setName("IMClientListener_" + type);
            thread.start();
        }
    }

    //获取分类后的消息
    private void getNewMsgFromCache() {
        // Requests sys/getNewMsg, dispatches each returned message, acknowledges the batch with
        // receiveMsg, and calls itself again until a request returns no messages. Before dispatch,
        // each message gets lastReadId and pcOnline from the response.
        if(status != STATUS_ONLINE) {
            Utility.DebugMsg("不在线，放弃接收消息");
        } else {
            try {
                msgReceiving = true;
                // The time is taken before the request, so a notify that arrives while it runs
                // compares as newer.
                long fetchStart = System.currentTimeMillis();
                MeansApplication app = Utility.GetApplication(this);
                HashMap<String, Object> argsMap = ServerHelper.createArgsMap(app, true);
                argsMap.put("sessionId", sessionId);

                HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "getNewMsg", argsMap, app);
                lastReceiveTime = fetchStart;

                // A missing msgs key makes the loop below throw NullPointerException, which the
                // outer catch logs.
                Object[] msgs = (Object[])resMap.get("msgs");
                int lastReadId = 0;
                try {
                    // lastReadId stays 0 when the key is missing or not numeric.
                    lastReadId = Integer.parseInt(resMap.get("lastReadId").toString());
                }
                catch(Exception e) {
                }

                int msgId = 0;
                int tempId;
                ArrayList<Integer> receiveMsgIds = new ArrayList<>();

                for(Object msgObj : msgs){
                    HashMap<String, Object> msg = (HashMap<String, Object>)msgObj;
                    msg.put("lastReadId", lastReadId);

                    // pcOnline comes from the response as a whole, so every message in a batch
                    // gets the same value.
                    if(resMap.containsKey("pcOnline") && Boolean.parseBoolean(resMap.get("pcOnline").toString())) {
                        msg.put("pcOnline", true);
                    }
                    else {
                        msg.put("pcOnline", false);
                    }
                    try {
                        processMsg(msg);
                    } catch (Exception ex){
                        Utility.DebugError(ex);
                    } finally {
                        // The id is recorded even if dispatch throws, so the message is still
                        // acknowledged, and msgId keeps the largest. Ids 12, 15, 13 give msgId 15
                        // and msgIds [12, 15, 13].
                        tempId = Integer.parseInt(msg.get("id").toString());
                        receiveMsgIds.add(tempId);
                        if(tempId > msgId) {
                            msgId = tempId;
                        }
                    }
                }

                // A non-empty batch is acknowledged and fetched again at once; if the
                // acknowledgement fails, it is logged and the next fetch still runs.
                if(msgId > 0) {
                    HashMap<String, Object> recArgsMap = ServerHelper.createArgsMap(app, true);
                    recArgsMap.put("msgId", msgId);
                    recArgsMap.put("sessionId", sessionId);
                    recArgsMap.put("msgIds", receiveMsgIds.toArray());

                    try {
                        ServerHelper.RequestService("sys", "receiveMsg", recArgsMap, app);
                    }
                    catch(Exception e) {
                        Utility.DebugError(e);
                    }
                    getNewMsgFromCache();
                }
                else {
                    // For an empty batch, fetch again only if a notify arrived after this request
                    // began; otherwise the recursion ends.
                    if(lastNotifyTime > lastReceiveTime) {
                        getNewMsgFromCache();
                    }
                }
                checkMsg();
            }
            catch(Exception e) {
                Utility.DebugError(e);
            }
            finally {
                // Cleared when this call ends, so the next newMsgNotify can start a fetch.
                msgReceiving = false;
            }
        }
    }

    //出错处理
    public void onError(final int code, final String message) {
        // Drops the connection if it was online. Codes 101 and 102 become a loginError broadcast,
        // and code 202 schedules a check 30 seconds later. Every error then goes to
        // errorEventListener on its own thread.
        Utility.DebugMsg("错误：[" + code + "] " + message);
        if(status == STATUS_ONLINE) {
            lastNotifyTime = 0;
            lastReceiveTime = 0;
            close();
        }

        if(code == 101 || code == 102) {
            String errMsg = (code == 101) ? "连接服务器失败，请检查网络设置" : "登录失败，请检查网络设置";
            BroadcastHelper.getInstance().sendNativeBroadcast(this, "com.taskmsg.push.loginError", errMsg);//将错误信息放入广播发送出去
        }
        else if(code == 202){
            // After HEARTBEAT_TIMEOUT_SEC seconds, if the service is still not online, it sends an
            // offline broadcast. When credentials and network are present, it also logs in again
            // and sets isNetConnected, so a pending connectivity check does not log in as well.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(status != STATUS_ONLINE) {
                        //已退出
                        BroadcastHelper.getInstance().sendNativeBroadcast(CoreService.this, "com.taskmsg.push.offline", "");

                        if(isInited() && DeviceHelper.isNetworkOk(CoreService.this)) {
                            isNetConnected = true;
                            login(false, null);
                        }
                    }
                }
            }, HEARTBEAT_TIMEOUT_SEC*1000);
        }

        if(errorEventListener != null) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        errorEventListener.onError(code, message);
                    } catch (Exception exp) {
                        Utility.DebugMsg("错误监听器处理消息[" + code + ":" + message + "]时发生意外错误：" + exp.getMessage());
                    }
                }
            });
            thread.setName("IMClientErrorEventListener");
            thread.start();
        }
    }

    //发送队列中的消息
    public void checkMsg() {
        // While online, posts a task every 300 ms on the main handler; each task writes the head
        // of sendMsgs on a new thread when the queue is non-empty and nothing is in flight, then
        // calls checkMsg again. The head is removed only when its reply arrives in onMessage.
        // Re-posting stops at the first call that finds status not ONLINE.
        if(status == STATUS_ONLINE) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (sendMsgs.size() > 0 && !isSending) {//socket消息
                        Utility.DebugMsg("--------Tcp发送消息--------------" + sendMsgs.get(0));
                        isSending = true;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    sendMsgDirect(sendMsgs.get(0));
                                } catch (Exception e) {
                                    // A failed write clears isSending, so the same head is tried
                                    // again on a later tick.
                                    isSending = false;
                                }
                            }
                        }).start();
                    }
                    checkMsg();
                }
            } ,300);
        }
    }

    //发送单条消息
    public void sendMsgDirect(Object msg) throws IOException {
        // Strings are sent as their bytes and any other object is serialized with Gson first. Both
        // go through IMPackage.encode(1, ...) and are flushed to the current stream. getBytes uses
        // the platform default charset, UTF-8 on Android, and write errors reach the caller as
        // IOException.
        byte[] buffer;
        if(msg instanceof String) {
            buffer = ((String)msg).getBytes();
        }
        else {
            Gson g = new Gson();
            String value = g.toJson(msg);
            buffer = value.getBytes();
        }

        os.write(IMPackage.encode(1, buffer));
        os.flush();
    }
    //发送心跳包
    private void sendHeartbeat() throws IOException {
        Utility.DebugMsg("发送心跳包，status："+status);

        // A heartbeat is IMPackage.encode(2, null) with no payload; a write error goes to
        // HeartReceiver, which then logs in again.
        os.write(IMPackage.encode(2, null));
        os.flush();
    }
    //启动心跳信号
    public void alarmHeartBeat(){
        // Cancels all three alarms and sets one ACTION_HEARTBEAT broadcast HEARTBEAT_SEC seconds
        // from now, waking the device if it sleeps. set is one-shot, so the heartbeat chain
        // continues only through further calls to this method.
        Utility.DebugMsg("-------启动心跳alarm-----");

        if(this.pj_heartbeatFail != null) {
            alarm.cancel(this.pj_heartbeatFail); //取消登录失败时的警报
        }
        if(this.pj_heartbeatTimeout != null) {
            alarm.cancel(this.pj_heartbeatTimeout); //取消心跳超时警报
        }
        if(this.pj_heartbeat != null) {
            alarm.cancel(this.pj_heartbeat); //取消心跳警报
        }
        // Request code 0 with FLAG_UPDATE_CURRENT yields a matching PendingIntent for the same
        // action each time, so cancel on the stored copy also removes an alarm set with a newer
        // copy.
        pj_heartbeat = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_HEARTBEAT), PendingIntent.FLAG_UPDATE_CURRENT); //心跳的发送
        alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+HEARTBEAT_SEC*1000, pj_heartbeat);
    }

    // 初始化服务接收器
    private void initReceiver() {
        // Registers both receivers through BroadcastHelper. HeartReceiver takes the heartbeat and
        // heartbeat-timeout alarms. Receiver takes login, logout, connectivity, message-state,
        // private-cache and socket-send requests.
        heartReceiver = new HeartReceiver();
        IntentFilter heartFilter = new IntentFilter();
        heartFilter.addAction(ACTION_HEARTBEAT);
        heartFilter.addAction(ACTION_HEARTBEAT_TIMEOUT);
        BroadcastHelper.getInstance().registerNativeReceiver(this, heartReceiver, heartFilter);

        receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.taskmsg.login");
        filter.addAction("com.taskmsg.logout");
        filter.addAction("com.taskmsg.changePassword");
        filter.addAction("com.taskmsg.localSettingChange");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("com.taskmsg.push.msgReceive");
        filter.addAction("com.taskmsg.chatMsgView");
        filter.addAction("com.taskmsg.startPushMsg");
        filter.addAction("com.taskmsg.clearPrivateCache");
        filter.addAction("com.taskmsg.iMSocketSendMsg");
        filter.addAction("com.taskmsg.userCacheData");

        BroadcastHelper.getInstance().registerNativeReceiver(this, receiver, filter);
    }

    //显示通知信息
    private void showNotification(String str) {
        // 点击的意图ACTION是跳转到Intent
        Intent notificationIntent = new Intent(this, TaskmsgActivity.class);
        // The notification opens TaskmsgActivity, is high priority and clears itself when tapped.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        /******利用NotificationCompat.Builder类来初始化*********/
        NotificationCompat.Builder localBuiler = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setContentText(str)
                        .setAutoCancel(true)
                        .setTicker(getResources().getString(R.string.app_name))
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setOngoing(false)
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(pendingIntent);
        Notification notification = localBuiler.build();

        //发出通知
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed tag "app" and id 3 make each call replace the previous notification instead of
        // adding another.
        notificationManager.notify("app", 3, notification);
    }

    //消息推送程序
    private Timer pushTimer;

    /**
     * Runs once on threadPush. The Timer fires onPushMsg at once and then every 1000 ms on its own
     * thread until onDestroy cancels it.
     */
    class Pusher implements Runnable {
        @Override
        public void run() {
            //启动消息推送定时器
            pushTimer = new Timer();
            pushTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onPushMsg();
                }
            }, 0, 1000);
        }
    }

    //接受本地广播
    public class Receiver extends BroadcastReceiver {
        /**
         * Dispatches on the intent action. Any exception in a branch is caught and logged at the
         * end, so the later broadcasts are still handled.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                String action = intent.getAction();
                Utility.DebugMsg("push service onReceive: "+action);
                MeansApplication app = Utility.GetApplication(CoreService.this);
                //登录
                if(action.equals("com.taskmsg.login")) {
                    String _orgcode = intent.getStringExtra("orgcode");
                    String _loginname = intent.getStringExtra("loginname");
                    String _mode = intent.getStringExtra("mode");
                    String _mobile = intent.getStringExtra("mobile");
                    String _password = intent.getStringExtra("password");

                    Local_user u = new Local_user();
                    u.setLoginmode(_mode);
                    u.setOrg_code(_orgcode);
                    u.setLoginname(_loginname);
                    u.setMobile(_mobile);
                    u.setPassword(_password);
                    // A password starting with "MD5" is already hashed: the prefix is removed and
                    // the rest is used as both plain and encrypted password; "MD5abc" stores
                    // "abc". Any other password is hashed with EncryptMD5_L32.
                    if(_password.startsWith("MD5")) {
                        String pw = _password.substring(3);
                        u.setPassword(pw);
                        u.setEncryptPassword(pw);
                    } else {
                        u.setEncryptPassword(SecurityHelper.EncryptMD5_L32(_password));
                    }
                    curUser = u;

                    // The checkVersion extra is required: if it is missing or not numeric,
                    // parseInt throws and the rest of the branch is skipped, though curUser is
                    // already set.
                    checkVersion = Integer.parseInt(intent.getStringExtra("checkVersion"));

                    // With no current user this is a first login. Otherwise the new credentials
                    // are compared with those in use, and the service reconnects only when they
                    // differ.
                    if(app.getCurrentUser(false, false) == null) {
                        status = STATUS_NOTLOGIN;
                        login(false, u);
                    }else {
                        // A change of mode, of mobile in mobile mode, of org code or login name in
                        // username mode, or of the password hash forces reLogin.
                        if(!_mode.equals(loginMode)) {
                            reLogin(u);
                        }
                        else if(_mode.equals("mobile") && !_mobile.equals(mobile)) {
                            reLogin(u);
                        }
                        else if(_mode.equals("username") && (!_orgcode.equals(orgCode) || !_loginname.equals(loginName))) {
                            reLogin(u);
                        }
                        else if(!u.getEncryptPassword().equals(password)) {
                            reLogin(u);
                        }
                        else if(lastLoginRet != null) {
                            if(CoreService.this.listenerMap.containsKey("loginRet")) {
                                try {
                                    lastLoginRet.setLastLogin(true);
                                    CoreService.this.listenerMap.get("loginRet").onReceiveMsg(Utility.CreateGson().toJson(lastLoginRet));
                                } catch (Exception e) {
                                    Utility.DebugError(e);
                                }
                            }
                        }
                        else {
                            reLogin(u);
                        }
                    }
                } else if(action.equals("com.taskmsg.logout")) {
                    //退出
                    quit();
                    // After quit, the credentials are wiped, so isInited stays false until new
                    // ones arrive. The queue is emptied and status ends as OFFLINE, which
                    // HeartReceiver ignores.
                    loginName = null;
                    password = null;
                    loginMode = null;
                    mobile = null;
                    orgCode = null;
                    isStartPushMsg = false;
                    if (sendMsgs != null && sendMsgs.size() > 0)
                        sendMsgs.clear();

                    isSending = false;
                    status = STATUS_OFFLINE;
                }
                else if(action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    // Each change clears the flag and schedules a check 12 seconds later. The
                    // first check that finds the network up, credentials present and status not
                    // ONLINE sets the flag and logs in; later checks from the same burst then
                    // skip.
                    isNetConnected = false;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(!isNetConnected && status != STATUS_ONLINE && isInited() && DeviceHelper.isNetworkOk(CoreService.this)) {
                                isNetConnected = true;
                                login(false, null);
                            }
                        }
                    }, 12*1000);
                }
                else if(action.equals("com.taskmsg.changePassword")) {
                    String password = intent.getStringExtra("password");
                    // Only the in-memory hash changes; the next login sends it.
                    CoreService.this.password = SecurityHelper.EncryptMD5_L32(password);
                }
                else if(action.equals("com.taskmsg.localSettingChange")) {
                    // Reloads one setting row by code for the current user and caches it in the
                    // user's settings map; unique() returns null when no row matches, so null is
                    // stored.
                    String code = intent.getStringExtra("args");
                    try {
                        Local_user cu = app.getCurrentUser(false);
                        if (cu != null) {
                            QueryBuilder<Local_setting> qb = DBHelper.getSession(CoreService.this, false).getLocal_settingDao().queryBuilder();
                            Local_setting setting = qb.where(Local_settingDao.Properties.Code.eq(code), Local_settingDao.Properties.User_id.eq(cu.getUser_id())).limit(1).unique();
                            cu.settings.put(code, setting);
                        }
                    } catch (Exception e) {
                        Utility.DebugError(e);
                    }
                }
                else if(action.equals("com.taskmsg.push.msgReceive")) {
                    // Sets receive_status to 1 on one stored message, so onPushMsg, which selects
                    // rows with status 0, stops broadcasting it.
                    String msgId = intent.getStringExtra("msgId");
                    DaoSession ds = DBHelper.getPushSession(CoreService.this, true);
                    MsgDao pushDAO = ds.getMsgDao();

                    Msg m = pushDAO.queryBuilder().where(MsgDao.Properties.Id.eq(msgId)).unique();
                    if(m != null) {
                        m.setReceive_status(1);
                        pushDAO.update(m);
                    }
                }
                else if (action.equals("com.taskmsg.chatMsgView")) {
                    // Marks a conversation as viewed: rows from otherId when there is no groupType
                    // (private chat), otherwise rows of that group. Only fixed SQL text varies,
                    // and the values go in as bind arguments.
                    if (intent.hasExtra("groupType") || intent.hasExtra("otherId")) {
                        String groupType = intent.getStringExtra("groupType");
                        String groupId = intent.getStringExtra("groupId");
                        String otherId = intent.getStringExtra("otherId");
                        String userId = intent.getStringExtra("userId");
                        DaoSession ds2 = DBHelper.getPushSession(CoreService.this, true);
                        String where = " where user_id=?";
                        Object[] bindArgs;
                        if (TextUtils.isEmpty(groupType)) {
                            where += " and group_type is null and sender_id=?";
                            bindArgs = new Object[]{userId, otherId};
                        } else {
                            where += " and group_type=? and group_id=?";
                            bindArgs = new Object[]{userId, groupType, groupId};
                        }
                        ds2.getDatabase().execSQL("update msg set view_status=1 " + where, bindArgs);
                    }
                }
                else if (action.equals("com.taskmsg.startPushMsg")) {
                    Utility.DebugMsg("----------给前台推送消息--------------");
                    isStartPushMsg = true;
                }
                else if(action.equals("com.taskmsg.clearPrivateCache")) {
                    // Deletes the cached private-server entry and clears app.privateService; the
                    // log line shows the address the application reports afterwards.
                    FileCacheHelper helper = new FileCacheHelper(context);
                    helper.delete("service", "private");

                    app.privateService = null;
                    Utility.DebugMsg("---------->私有云缓存地址已清空 "+app.getImServerAddr());
                }
                else if(action.equals("com.taskmsg.iMSocketSendMsg")){
                    String msg = intent.getStringExtra("msg");
                    // While not online, chat sends and revokes get an immediate local reply with
                    // code 500 in the same broadcast form as server replies; other requests are
                    // dropped. While online, the request joins the queue and checkMsg is started.
                    if(status != STATUS_ONLINE){
                        if(msg.contains("sendChatMsg")){
                            String args = "{ \"type\": \"sendChatMsgRet\", \"code\": 500, \"message\": \"客户端已掉线,请稍后再试!\"}";
                            BroadcastHelper.getInstance().sendNativeBroadcast(CoreService.this, "com.taskmsg.iMSocketSendMsgRet", new String[]{"res", "req"}, new String[]{args, msg});
                        } else if(msg.contains("chat/revokeMsg")){
                            String args = "{ \"type\": \"chat/revokeMsgRet\", \"code\": 500, \"message\": \"客户端已掉线,请稍后再试!\"}";
                            BroadcastHelper.getInstance().sendNativeBroadcast(CoreService.this, "com.taskmsg.iMSocketSendMsgRet", new String[]{"res", "req"}, new String[]{args, msg});
                        }
                    } else {
                        sendMsgs.add(msg);
                        checkMsg();
                    }
                }
                else if(action.equals("com.taskmsg.userCacheData")){
                    String args = intent.getStringExtra("args");
                    // Kept as the last fallback for getUserId_2.
                    userCache = Utility.CreateGson().fromJson(args, Local_user.class);
                    Utility.DebugMsg("---------------"+args);
                }
            }
            catch(Exception ex) {
                Utility.DebugError(ex);
            }
        }
    }

    /**
     * Handles the alarm broadcasts; what a heartbeat alarm does depends on status.
     */
    class HeartReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction(); //得到action
            Utility.DebugMsg("-------Action:------" + action);
            // Heartbeat alarm: ONLINE sends a heartbeat and arms the timeout alarm, LOGINING
            // re-arms the heartbeat, NOTLOGIN starts login, and LOGINFAIL shows a notification.
            // OFFLINE does nothing, and any other value sends a heartbeat like ONLINE.
            if(ACTION_HEARTBEAT.equals(action)) {
                Utility.DebugMsg("--------接收到心跳时间到来广播------");

                Utility.DebugMsg("status："+status);
                //            Service connected，send heart。
                try {
                    if(status == STATUS_ONLINE) {
                        sendHeartbeat();

                        pj_heartbeatTimeout = PendingIntent.getBroadcast(CoreService.this, 0, new Intent(ACTION_HEARTBEAT_TIMEOUT), PendingIntent.FLAG_UPDATE_CURRENT); //心跳超时的触发
                        alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + HEARTBEAT_TIMEOUT_SEC * 1000, pj_heartbeatTimeout);
                    }
                    else if(status == STATUS_LOGINING){//正在登陆,重新设置心跳
                        alarmHeartBeat();
                    }
                    else if(status == STATUS_NOTLOGIN) {//还没登陆
                        login(false, null);
                    } else if(status == STATUS_LOGINFAIL) {//登陆失败
                        showNotification("登录到消息服务器失败，" + loginFailReason + "，请重新登录。");
                    } else if(status != STATUS_OFFLINE) {//其他状态，发送心跳
                        sendHeartbeat();

                        pj_heartbeatTimeout = PendingIntent.getBroadcast(CoreService.this, 0, new Intent(ACTION_HEARTBEAT_TIMEOUT), PendingIntent.FLAG_UPDATE_CURRENT); //心跳超时的触发
                        alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + HEARTBEAT_TIMEOUT_SEC * 1000, pj_heartbeatTimeout);
                    }
                } catch (Exception e) {
                    // Any failure, including writing with no open stream, leads straight to a new
                    // login.
                    Utility.DebugMsg("心跳包发送失败："+e.getMessage());
                    login(false, null);
                }

            } else if(ACTION_HEARTBEAT_TIMEOUT.equals(action)) {
                Utility.DebugMsg("心跳超时！");
                // This fires only if nothing cancelled it after the heartbeat, and it always
                // starts a full login.
                login(false, null);
            } else if(ACTION_HEARTBEAT_FAIL.equals(action)) {
                // Shows a failure notice and re-arms itself every HEARTBEAT_SEC seconds until
                // alarmHeartBeat or quit cancels it.
                Utility.DebugMsg("登录失败alarm！");
                //如果是登陆失败的alarm被触发的话，弹出通知提醒
                showNotification("登录到推送服务器失败，" + loginFailReason + "，请重新登录。");
                pj_heartbeatFail = PendingIntent.getBroadcast(CoreService.this, 0, new Intent(ACTION_HEARTBEAT_FAIL), PendingIntent.FLAG_UPDATE_CURRENT); //登录失败警报的触发
                alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+HEARTBEAT_SEC*1000, pj_heartbeatFail);
            }
        }
    }
    //给前台推送未接收的消息
    private void onPushMsg() {
        // Runs every second on the timer thread. It loads the current user's messages with
        // receive_status 0, ordered by sendtime and then createtime, and broadcasts them as JSON
        // with the user id while isStartPushMsg is set. The same rows repeat on every tick until a
        // msgReceive broadcast marks them received.
        try {
            MeansApplication app = Utility.GetApplication(this);
            // getCurrentUser(false, true) only checks that a user exists; the user actually
            // queried is read with getCurrentUser(false, false).
            if (app != null && app.getCurrentUser(false, true) != null) {
                Local_user user = app.getCurrentUser(false, false);
                DaoSession session = DBHelper.getPushSession(this, true);
                MsgDao pushDAO = session.getMsgDao();

                //read recv msgs
                List<Msg> msgs = pushDAO.queryBuilder().where(MsgDao.Properties.User_id.eq(user.getUser_id()), MsgDao.Properties.Receive_status.eq(0))
                        .orderAsc(MsgDao.Properties.Sendtime, MsgDao.Properties.Createtime).list();
                if (msgs.size() > 0 && isStartPushMsg) {
                    String args = Utility.CreateGson().toJson(msgs);
                    String[] argsName = {"args", "userId"};
                    String[] argsValue = {args, user.getUser_id().toString()};
                    BroadcastHelper.getInstance().sendNativeBroadcast(this, "com.taskmsg.push.msg", argsName, argsValue);
                }
            }
        } catch (Exception e) {
            Utility.DebugError(e);
        }
    }

    // 销毁服务
    @Override
    public void onDestroy() {
        // Stops the push timer and unregisters both receivers. Errors from unregistering are
        // ignored, so one failure does not stop the other step.
        Utility.DebugMsg("CoreService销毁......");
        //停止消息推送定时器
        if (pushTimer != null) {
            pushTimer.cancel();
        }

        try{
            if (heartReceiver != null) {
                unregisterReceiver(heartReceiver);
            }
        }catch(Exception e){

        }
        try{
            if(receiver != null){
                unregisterReceiver(receiver);
            }
        }catch(Exception e){
        }
    }



    /**
     * Goes foreground under id 1, then calls stopForeground(true) and stops itself at once.
     * CoreService.onCreate starts it and stops it again 500 ms later.
     */
    public static class ClearService extends Service {
        @Nullable
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onCreate() {
            super.onCreate();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            startForeground(1, new Notification());
            stopForeground(true);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public void onDestroy() {
            stopForeground(true);
            super.onDestroy();
        }
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getLoginMode() {
        return loginMode;
    }

    public void setLoginMode(String loginMode) {
        this.loginMode = loginMode;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public int getCheckVersion() {
        return checkVersion;
    }

    public void setCheckVersion(int checkVersion) {
        this.checkVersion = checkVersion;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Integer getOrgId() {
        return orgId;
    }

    public void setOrgId(Integer orgId) {
        this.orgId = orgId;
    }

    //登录返回时设置的用户ID，尚未登录返回时取当前用户的ID（不能叫 getUserId：与 Context.getUserId() 冲突）
    public Integer getUserId_2() {
        // Fallback order: the id from the last successful loginRet, then the application's current
        // user, then curUser, then userCache; returns null when none is available.
        if (userId != null) {
            return userId;
        }
        Local_user u = Utility.GetApplication(this).getCurrentUser(false);
        if (u == null) {
            u = curUser != null ? curUser : userCache;
        }
        return u != null ? u.getUser_id() : null;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Socket getSocket() {
        return socket;
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Replaces status with no side effects; the heartbeat, notify and send logic read the field
     * directly.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public int getCur_reconnect_sec() {
        return cur_reconnect_sec;
    }

    /**
     * The next failed reconnect sleeps this many seconds; values above 60 wrap back to
     * RECONNECT_SEC first.
     */
    public void setCur_reconnect_sec(int cur_reconnect_sec) {
        this.cur_reconnect_sec = cur_reconnect_sec;
    }

    public String getLoginFailReason() {
        return loginFailReason;
    }

    public void setLoginFailReason(String loginFailReason) {
        this.loginFailReason = loginFailReason;
    }
}

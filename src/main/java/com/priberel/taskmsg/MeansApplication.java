package com.priberel.taskmsg;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.priberel.taskmsg.common.CrashHandler;
import com.priberel.taskmsg.db.Local_setting;
import com.priberel.taskmsg.db.Local_settingDao;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.db.Local_userDao;
import com.priberel.taskmsg.im.messages.LoginRetMsg;
import com.priberel.taskmsg.im.messages.PrivateServiceMsg;
import com.priberel.taskmsg.im.model.Group;
import com.priberel.taskmsg.push.CoreService;
import com.priberel.taskmsg.ui.LoginActivity;
import com.priberel.taskmsg.ui.TaskmsgActivity;
import com.priberel.taskmsg.ui.contact.ContactsElement;
import com.priberel.taskmsg.ui.contact.Element;
import com.priberel.taskmsg.ui.mail.MailAccount;
import com.priberel.taskmsg.ui.more.App;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.FileCacheHelper;
import com.priberel.taskmsg.util.FileHelper;
import com.priberel.taskmsg.util.SecurityHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.ServiceHelper;
import com.priberel.taskmsg.util.Utility;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 应用全局状态：当前用户、会话、组织结构、应用中心数据、服务端地址。
 * 推送服务 CoreService 运行在独立进程，它也有一个本类的实例；两进程之间通过广播和数据库交换状态。
 * Local_user.status：1 = 已登录（下次启动时恢复），0 = 已注销。
 */
public class MeansApplication extends Application {
    public ArrayList<Activity> activities = new ArrayList<Activity>();
    public TaskmsgActivity mainActivity;
    public Type mapTypeToken = new TypeToken<HashMap<String, Object>>() {}.getType();
    public HashMap<String, App> appMap = new HashMap<String, App>();
    public ArrayList<App> appDatas = new ArrayList<App>();
    public ArrayList<App> appCategoryDatas = new ArrayList<App>();
    public ArrayList<ContactsElement> contactsUsers = new ArrayList<ContactsElement>();
    public ArrayList<ContactsElement> contactsGroups = new ArrayList<ContactsElement>();
    public ArrayList<Element> callUsers = new ArrayList<Element>();
    public ArrayList<MailAccount> mailAccounts = new ArrayList<MailAccount>();
    public boolean isCall;
    public boolean isTimer;
    public PrivateServiceMsg privateService;

    private Local_user currentUser;
    private boolean userLoaded;
    private String sessionId;
    private HashMap<String, Object> org;
    private Handler mainHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
        CrashHandler.getInstance().init(this, this);
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build());
        loadPrivate();
        if (isUIProcess()) {
            registerPushReceiver();
            ServiceHelper.StartLiveService(this);
        }
        ServiceHelper.StartCoreService(this);
    }

    //读取保存的私有云服务地址
    private void loadPrivate() {
        try {
            FileCacheHelper cache = new FileCacheHelper(this);
            if (cache.isExist("service", "private"))
                privateService = Utility.CreateGson().fromJson(cache.get("service", "private"), PrivateServiceMsg.class);
        } catch (Exception e) {
            Utility.DebugError(e);
        }
    }

    //私有云登录成功后保存其服务地址
    public void savePrivate(PrivateServiceMsg msg) {
        privateService = msg;
        try {
            new FileCacheHelper(this).save("service", "private", Utility.CreateGson().toJson(msg));
        } catch (Exception e) {
            Utility.DebugError(e);
        }
    }

    private boolean isUIProcess() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        if (list != null)
            for (ActivityManager.RunningAppProcessInfo info : list)
                if (info.pid == Process.myPid())
                    return getPackageName().equals(info.processName);
        return true;
    }

    //界面进程接收推送服务的会话及账号状态广播
    private void registerPushReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.taskmsg.push.online");
        filter.addAction("com.taskmsg.push.userOnDelete");
        filter.addAction("com.taskmsg.push.loginRet");
        BroadcastHelper.getInstance().registerNativeReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.taskmsg.push.online".equals(action)) {
                    sessionId = intent.getStringExtra("args");
                } else if ("com.taskmsg.push.userOnDelete".equals(action)) {
                    logout(true, "您的账号已被删除");
                } else if ("com.taskmsg.push.loginRet".equals(action)) {
                    //登录（含自动登录）结果里带着企业为本用户配置的邮箱账号
                    LoginRetMsg ret = Utility.CreateGson(true).fromJson(intent.getStringExtra("args"), LoginRetMsg.class);
                    if (ret != null && ret.getCode() == 0 && ret.getMailAccounts() != null) {
                        mailAccounts.clear();
                        mailAccounts.addAll(ret.getMailAccounts());
                    }
                }
            }
        }, filter);
    }

    // ---------------- 服务端地址 ----------------

    private boolean isPrivate() {
        return privateService != null;
    }

    public String getServerUrl() {
        if (isPrivate())
            return "http://" + privateService.getWeb_addr() + ":" + privateService.getWeb_port() + "/";
        return getString(R.string.server_url);
    }

    public String getFileServerUrl() {
        if (isPrivate())
            return "http://" + privateService.getHttpfile_addr() + ":" + privateService.getHttpfile_port() + "/";
        return getString(R.string.file_server_url);
    }

    public String getImServerAddr() {
        return isPrivate() ? privateService.getIm_addr() : getString(R.string.im_server_addr);
    }

    public int getImServerPort() {
        return isPrivate() ? Integer.parseInt(privateService.getIm_port()) : getResources().getInteger(R.integer.im_server_port);
    }

    public String getTcpServerAddr() {
        return isPrivate() ? privateService.getTcpfile_addr() : getString(R.string.tcp_server_addr);
    }

    public int getTcpServerPort() {
        return isPrivate() ? Integer.parseInt(privateService.getTcpfile_port()) : getResources().getInteger(R.integer.tcp_server_port);
    }

    public String getSignalServer() {
        if (isPrivate())
            return "ws://" + privateService.getRtc_addr() + ":" + privateService.getRtc_port() + "/";
        return getString(R.string.signal_server);
    }

    //内网部署（私有云或配置为内网）：地图等不使用在线服务
    public boolean isIntranet() {
        return isPrivate() || getResources().getBoolean(R.bool.intranet);
    }

    public String getVersionCode() {
        try {
            return String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (Exception e) {
            Utility.DebugError(e);
            return "0";
        }
    }

    // ---------------- 用户与会话 ----------------

    public Local_user getCurrentUser(boolean reload) {
        return getCurrentUser(reload, false);
    }

    /**
     * @param reload 从数据库重新读取最近登录且未注销的用户（本进程尚未读取过时也会读取）
     * @param online 只在已取得会话（sessionId）时返回用户
     */
    public synchronized Local_user getCurrentUser(boolean reload, boolean online) {
        if (reload || !userLoaded) {
            userLoaded = true;
            Local_user u = loadLastUser();
            if (u == null)
                currentUser = null;
            else if (currentUser == null || !u.getId().equals(currentUser.getId()))
                currentUser = prepareUser(u);
        }
        if (online && TextUtils.isEmpty(sessionId))
            return null;
        return currentUser;
    }

    public synchronized void setCurrentUser(Local_user user) {
        userLoaded = true;
        currentUser = user == null ? null : prepareUser(user);
    }

    private Local_user loadLastUser() {
        try {
            Local_userDao dao = DBHelper.getSession(this, true).getLocal_userDao();
            List<Local_user> list = dao.queryBuilder().orderDesc(Local_userDao.Properties.Lastlogintime).limit(1).list();
            if (list.size() > 0 && list.get(0).getStatus() != null && list.get(0).getStatus() == 1)
                return list.get(0);
        } catch (Exception e) {
            Utility.DebugError(e);
        }
        return null;
    }

    //补齐用户的运行期数据：加密密码、缓存目录、群组、设置（缺少的设置按默认值写入数据库）
    private Local_user prepareUser(Local_user u) {
        if (u.getEncryptPassword() == null && u.getPassword() != null)
            u.setEncryptPassword(SecurityHelper.EncryptMD5_L32(u.getPassword()));
        if (u.groups == null)
            u.groups = new HashMap<String, Group>();
        if (u.getCacheDir() == null && u.getUser_id() != null)
            u.setCacheDir(FileHelper.getCacheDir("user_" + u.getUser_id() + "/"));
        if (u.settings == null && u.getUser_id() != null) {
            u.settings = new HashMap<String, Local_setting>();
            try {
                Local_settingDao dao = DBHelper.getSession(this, false).getLocal_settingDao();
                for (Local_setting s : dao.queryBuilder().where(Local_settingDao.Properties.User_id.eq(u.getUser_id())).list())
                    u.settings.put(s.getCode(), s);
                String[][] defaults = {
                        {"notify", "notify", "接收新消息通知", "true"},
                        {"notify", "notifyPcOnline", "电脑端在线时不提醒", "true"},
                        {"notify", "notifyDetail", "通知显示消息详情", "true"},
                        {"notify", "noDisturb", "勿扰模式", "false"},
                        {"notify", "noDisturbStart", "勿扰模式开始时间", "23:00"},
                        {"notify", "noDisturbEnd", "勿扰模式结束时间", "08:00"},
                        {"notify", "notifySound", "提示音", "true"},
                        {"notify", "notifyVibrating", "震动", "true"},
                        {"chat", "chatVoiceCall", "使用听筒播放语音", "false"}};
                for (String[] d : defaults)
                    if (!u.settings.containsKey(d[1]))
                        addUserSetting(dao, u, d[0], d[1], d[2], d[3]);
            } catch (Exception e) {
                Utility.DebugError(e);
            }
        }
        return u;
    }

    //新增一项用户设置
    public void addUserSetting(Local_settingDao dao, Local_user user, String sort, String code, String name, String value) {
        Local_setting s = new Local_setting();
        s.setId(Utility.GetGUID());
        s.setUser_id(user.getUser_id());
        s.setSort(sort);
        s.setCode(code);
        s.setName(name);
        s.setValue(value);
        dao.insert(s);
        if (user.settings == null)
            user.settings = new HashMap<String, Local_setting>();
        user.settings.put(code, s);
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * 登录：交给推送服务通过IM连接登录，结果以广播 com.taskmsg.push.loginRet 返回
     * @param password 明文，或 "MD5"+已加密的密码
     * @param mode "mobile" 或 "username"
     */
    public void login(String orgcode, String loginname, String mobile, String password, String mode, int checkVersion) {
        ServiceHelper.StartCoreService(this);
        BroadcastHelper.getInstance().sendNativeBroadcast(this, "com.taskmsg.login",
                new String[]{"orgcode", "loginname", "mode", "mobile", "password", "checkVersion"},
                new String[]{orgcode, loginname, mode, mobile, password == null ? "" : password, String.valueOf(checkVersion)});
    }

    /**
     * 注销：标记用户已注销，通知推送服务退出，清空会话和缓存数据，关闭所有窗口
     * @param showLogin 是否打开登录窗口
     * @param message 登录窗口上显示的原因（附加项"message"），可为null
     */
    public void logout(final boolean showLogin, final String message) {
        Local_user user = currentUser != null ? currentUser : loadLastUser();
        setUserStatus(user, 0);
        BroadcastHelper.getInstance().sendNativeBroadcast(this, "com.taskmsg.logout", (String) null);
        synchronized (this) {
            currentUser = null;
            userLoaded = true;
            sessionId = null;
            org = null;
        }
        appMap.clear();
        appDatas.clear();
        appCategoryDatas.clear();
        contactsUsers.clear();
        contactsGroups.clear();
        callUsers.clear();
        mailAccounts.clear();
        runOnMain(new Runnable() {
            @Override
            public void run() {
                finishActivities();
                if (showLogin) {
                    Intent intent = new Intent(MeansApplication.this, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    if (message != null)
                        intent.putExtra("message", message);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * 退出程序：推送服务断开并停止，关闭所有窗口。未设自动登录的用户下次需重新登录。
     */
    public void quit() {
        Local_user user = currentUser;
        if (user != null && (user.getAutologin() == null || user.getAutologin() != 1))
            setUserStatus(user, 0);
        BroadcastHelper.getInstance().sendNativeBroadcast(this, "com.taskmsg.logout", (String) null);
        stopService(new Intent(this, CoreService.class));
        runOnMain(new Runnable() {
            @Override
            public void run() {
                finishActivities();
            }
        });
    }

    private void setUserStatus(Local_user user, int status) {
        if (user == null)
            return;
        try {
            user.setStatus(status);
            DBHelper.getSession(this, false).getLocal_userDao().update(user);
        } catch (Exception e) {
            Utility.DebugError(e);
        }
    }

    private void finishActivities() {
        for (Activity a : new ArrayList<Activity>(activities))
            if (!a.isFinishing())
                a.finish();
        mainActivity = null;
    }

    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper())
            r.run();
        else
            mainHandler.post(r);
    }

    // ---------------- 应用中心 ----------------

    //从服务端同步应用列表（同步调用，须在后台线程中）
    public void syncApps() {
        try {
            HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "app/getMyAppList", new HashMap<String, Object>(), this);
            if (!resMap.get("code").toString().equals("0")) {
                Utility.DebugMsg("同步应用失败：" + resMap.get("message"));
                return;
            }
            ArrayList<App> categorys = new ArrayList<App>();
            ArrayList<App> apps = new ArrayList<App>();
            Object[] cgs = (Object[]) resMap.get("categorys");
            if (cgs != null)
                for (Object o : cgs) {
                    HashMap<String, Object> m = (HashMap<String, Object>) o;
                    if (m.get("group_apps") == null || !m.get("group_apps").toString().equals("1"))
                        continue;
                    App cg = new App();
                    cg.setGroup_apps("1");
                    cg.setId(Integer.parseInt(m.get("id").toString()));
                    cg.setParent_id(Integer.parseInt(m.get("parent_id").toString()));
                    cg.setApp_name(m.get("name").toString());
                    cg.setApp_code("category");
                    if (m.get("icon_code") != null)
                        cg.setIcon_path(getServerUrl() + "TaskMsgDownload?thumbnail=true&fileCode=" + m.get("icon_code") + "&sessionId=");
                    categorys.add(cg);
                }
            for (Object o : (Object[]) resMap.get("apps")) {
                HashMap<String, Object> m = (HashMap<String, Object>) o;
                App a = new App();
                a.setApp_id(Integer.parseInt(m.get("app_id").toString()));
                a.setApp_code(m.get("app_code").toString());
                a.setApp_name(m.get("app_name").toString());
                a.setDeploy(m.get("deploy") == null ? null : m.get("deploy").toString());
                if (m.get("category_id") != null)
                    a.setCategory_id(Integer.parseInt(m.get("category_id").toString()));
                if (m.get("icon_code") != null && !TextUtils.isEmpty(m.get("icon_code").toString()))
                    a.setIcon_path(getServerUrl() + "TaskMsgDownload?thumbnail=true&fileCode=" + m.get("icon_code") + "&sessionId=");
                else if (m.get("icon_path") != null)
                    a.setIcon_path(getServerUrl() + trimSlash(m.get("icon_path").toString()));
                Object url = m.get("url") != null ? m.get("url") : m.get("url_phone");
                if (url != null)
                    a.setUrl(trimSlash(url.toString()));
                if (m.get("url_phone_detail") != null)
                    a.setDetailUrl(trimSlash(m.get("url_phone_detail").toString()));
                a.setMsgGroup(m.get("msg_group") != null && !m.get("msg_group").toString().equals("0"));
                if (m.get("get_badge_service") != null)
                    a.setGet_badge_service(m.get("get_badge_service").toString());
                apps.add(a);
            }
            setApps(apps, categorys);
            Local_user user = getCurrentUser(false);
            if (user != null) {
                FileCacheHelper cache = new FileCacheHelper(this);
                cache.save("app_" + user.getUser_id(), Utility.CreateGson().toJson(apps));
                cache.save("app_categoty_" + user.getUser_id(), Utility.CreateGson().toJson(categorys));
            }
        } catch (Exception e) {
            Utility.DebugError(e);
        }
    }

    /**
     * 读取当前用户缓存的应用列表（syncApps 及应用中心保存的 app_用户ID、app_categoty_用户ID）
     * @return 没有缓存（首次登录）时为false，应用列表不变
     */
    public boolean loadApps() {
        Local_user user = getCurrentUser(false);
        if (user == null)
            return false;
        try {
            FileCacheHelper cache = new FileCacheHelper(this);
            String file = "app_" + user.getUser_id(), cgFile = "app_categoty_" + user.getUser_id();
            App[] apps = cache.isExist(file) ? Utility.CreateGson().fromJson(cache.get(file), App[].class) : null;
            if (apps == null || apps.length == 0)
                return false;
            App[] categorys = cache.isExist(cgFile) ? Utility.CreateGson().fromJson(cache.get(cgFile), App[].class) : null;
            setApps(Arrays.asList(apps), categorys == null ? new ArrayList<App>() : Arrays.asList(categorys));
            return true;
        } catch (Exception e) {
            Utility.DebugError(e);
            return false;
        }
    }

    //应用列表及分组，应用按代码映射
    private void setApps(List<App> apps, List<App> categorys) {
        appMap.clear();
        for (App a : apps)
            appMap.put(a.getApp_code(), a);
        appDatas.clear();
        appDatas.addAll(apps);
        appCategoryDatas.clear();
        appCategoryDatas.addAll(categorys);
    }

    private static String trimSlash(String s) {
        return s.startsWith("/") ? s.substring(1) : s;
    }

    //应用中心各应用的未读数之和
    public int getAppNewMsgCount() {
        int count = 0;
        for (App a : new ArrayList<App>(appDatas))
            count += a.getUnreadCount();
        return count;
    }

    // ---------------- 组织结构 ----------------

    //组织结构（deps/roles/users/friends…），内存中没有时读取当前用户的缓存
    public HashMap<String, Object> getOrg() {
        if (org == null) {
            Local_user user = getCurrentUser(false);
            if (user != null) {
                try {
                    FileCacheHelper cache = new FileCacheHelper(this);
                    if (cache.isExist("org", String.valueOf(user.getUser_id())))
                        org = Utility.CreateGson().fromJson(cache.get("org", String.valueOf(user.getUser_id())), mapTypeToken);
                } catch (Exception e) {
                    Utility.DebugError(e);
                }
            }
            if (org == null)
                org = new HashMap<String, Object>();
        }
        return org;
    }

    public void setOrg(HashMap<String, Object> org) {
        this.org = org;
    }

    //保存组织结构到当前用户的缓存
    public void SaveOrgStruct() {
        Local_user user = getCurrentUser(false);
        if (user == null || org == null)
            return;
        try {
            new FileCacheHelper(this).save("org", String.valueOf(user.getUser_id()), Utility.CreateGson().toJson(org, mapTypeToken));
        } catch (Exception e) {
            Utility.DebugError(e);
        }
    }

    /**
     * 组织结构JSON（供网页插件），没有时返回空串
     * @param fromCache 内存中没有时是否读取缓存
     */
    public String getOrgStruct(boolean fromCache) {
        HashMap<String, Object> o = fromCache ? getOrg() : org;
        if (o == null || o.isEmpty())
            return "";
        return Utility.CreateGson().toJson(o, mapTypeToken);
    }
}

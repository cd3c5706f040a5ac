/*
 * Installs itself as the process-wide default uncaught-exception handler. On a crash it gathers
 * device and current-user fields into one shared Properties object, writes them with the stack
 * trace to a private ".cr" file, and starts a background thread that posts each pending ".cr" file
 * to the server and deletes those posted. It then waits three seconds and relaunches the app
 * before killing the process. init must run before any crash, since every later step uses the
 * context and app it stores. sendPreviousReportsToServer lets startup code resend files left by
 * earlier crashes.
 */
package com.priberel.taskmsg.common;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.util.DeviceHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.TreeSet;

/**
 * UncaughtException处理类,当程序发生Uncaught异常的时候,由该类来接管程序,并记录发送错误报告.
 * <p/>
 * 需要在Application中注册，为了要在程序启动器就监控整个程序。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	// 系统默认的UncaughtException处理类
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	// CrashHandler实例
	private static CrashHandler INSTANCE;
	// 程序的Context对象
	private Context mContext;

	private static final String ORG_ID = "ORG_ID";
	private static final String USER_ID = "USER_ID";
	private static final String USER_NAME = "USER_NAME";
	private static final String ERROR_TIME = "ERROR_TIME";
	private static final String STACK_TRACE = "STACK_TRACE";
	private static final String DEVICE_MODEL = "DEVICE_MODEL";
	private static final String NET_STATE = "NET_STATE";
	private static final String SYSTEM_VERSION = "SYSTEM_VERSION";
	private static final String DEVICE_MANUFACTURER = "DEVICE_MANUFACTURER";

	private static final String CRASH_REPORTER_EXTENSION = ".cr";

	private DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Shared across every collection and save call and never cleared, so a key set by an earlier
	 * call stays when a later call skips it, for example user fields when no user is found.
	 */
	private Properties mDeviceCrashInfo = new Properties();

	private MeansApplication app;

	/** 保证只有一个CrashHandler实例 */
	private CrashHandler() {
	}

	/** 获取CrashHandler实例 ,单例模式 */
	public static CrashHandler getInstance() {
		// Lazily creates the single instance on first call; every later call returns the same
		// object, so the state set by init persists.
		if (INSTANCE == null) {
			INSTANCE = new CrashHandler();
		}
		return INSTANCE;
	}

	/**
	 * 初始化, 注册Context对象,获取系统默认的UncaughtException处理器,设置该CrashHandler为程序的默认处理器
	 * 
	 * @param ctx
	 */
	public void init(Context ctx, MeansApplication app) {
		mContext = ctx;
		this.app = app;
		// Keeps the previous default handler before replacing it, so a crash can still be passed
		// on to it.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/** 当UncaughtException发生时会转入该重写的方法来处理 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		ex.printStackTrace();
		if (!handleException(ex) && mDefaultHandler != null) {
			// 如果用户没有处理则让系统默认的异常处理器来处理
			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			// 等待3秒后重启程序
			try {
				// The 3000 ms pause lets the report thread started in handleException run before
				// restartApplication kills the process; without it the upload could be cut off.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try{
				restartApplication();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * 自定义错误处理,收集错误信息 发送错误报告等操作均在此完成.
	 * 
	 * @param ex
	 * @return true:如果处理了该异常信息;否则返回false.
	 */
	private boolean handleException(Throwable ex) {
		// A null throwable counts as handled, with nothing collected or saved, so the caller still
		// takes the restart branch.
		if (ex == null) {
			return true;
		}
		// 收集设备参数信息
		collectCrashDeviceInfo(mContext);
		// 收集用户信息
		collectCrashUserInfo(mContext);
		// 保存错误报告文件
		saveCrashInfoToFile(ex);
		// 发送错误报告到服务器
		sendCrashReportsToServer(mContext);
		// Collection must come before saving because the save stores the whole map. Sending comes
		// last so the file just written is included in the directory listing.
		return true;
	}

	public void collectCrashDeviceInfo(Context ctx) {
		// Any failure is only logged, and the values put before it stay in the map.
		try {
			mDeviceCrashInfo.put(SYSTEM_VERSION,
					DeviceHelper.GetSystemVersion());
			mDeviceCrashInfo.put(DEVICE_MANUFACTURER,
					DeviceHelper.GetDeviceManufacturer());
			mDeviceCrashInfo.put(DEVICE_MODEL, DeviceHelper.GetDeviceModel());
			mDeviceCrashInfo.put(NET_STATE, DeviceHelper.GetNetState(ctx));
		} catch (Exception e) {
			Utility.DebugError(e);
		}
	}

	public void collectCrashUserInfo(Context ctx) {
		try {
			Local_user user = app.getCurrentUser(false);
			// With no current user the three user keys are left as they were.
			if (null != user) {
				mDeviceCrashInfo.put(ORG_ID, user.getOrg_id().toString());
				mDeviceCrashInfo.put(USER_ID, user.getUser_id().toString());
				mDeviceCrashInfo.put(USER_NAME, user.getName());
			}
		} catch (Exception e) {
			Utility.DebugError(e);
		}
	}

	private String saveCrashInfoToFile(Throwable ex) {
		Writer info = new StringWriter();
		PrintWriter printWriter = new PrintWriter(info);
		ex.printStackTrace(printWriter);
		Throwable cause = ex.getCause();
		// Appends each cause in the chain after the main trace into the same text.
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		String result = info.toString();
		printWriter.close();
		mDeviceCrashInfo.put(ERROR_TIME, formatter.format(new Date()));
		mDeviceCrashInfo.put(STACK_TRACE, result);
		long timestamp = System.currentTimeMillis();
		// For a timestamp of 123 this gives "crash-123.cr".
		String Filename = "crash-" + timestamp + CRASH_REPORTER_EXTENSION;
		try {
			FileOutputStream trace = mContext.openFileOutput(Filename,
					Context.MODE_PRIVATE);
			mDeviceCrashInfo.store(trace, "");
			trace.flush();
			trace.close();
		} catch (Exception e) {
			Utility.DebugError(e);
			// A null file name signals that the write failed; the map still holds the new values.
			Filename = null;
		}
		return Filename;
	}

	private void sendCrashReportsToServer(final Context ctx) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String[] crFiles = getCrashReportFiles(ctx);
				if (crFiles != null && crFiles.length > 0) {
					// The TreeSet sorts names as strings, so names with the same number of digits
					// are posted oldest first.
					TreeSet<String> sortedFiles = new TreeSet<String>();
					sortedFiles.addAll(Arrays.asList(crFiles));
					for (String fileName : sortedFiles) {
						File cr = new File(ctx.getFilesDir(), fileName);
						// Only a successful post deletes the file; a failed one stays for the next
						// send.
						if (postReport(cr))
							cr.delete();// 删除已发送的报告
					}
				}
			}
		}).start();
	}

	private String[] getCrashReportFiles(Context ctx) {
		File filesDir = ctx.getFilesDir();
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(CRASH_REPORTER_EXTENSION);
			}
		};
		// File.list returns null if the directory cannot be listed, which the caller checks before
		// iterating.
		return filesDir.list(filter);
	}

	private boolean postReport(File file) {
		try {
			Properties lProperties = new Properties();
			FileInputStream fileInputStream = new FileInputStream(file);
			lProperties.load(fileInputStream);

			// orgId组织id userId用户id userName用户名 errorInfo实际错误日志 deviceInfo设备信息
			HashMap<String, Object> argsMap = ServerHelper.createArgsMap(app,
					false);
			// getProperty gives null for a key absent from the file, for example userId when no
			// user was known at crash time.
			argsMap.put("orgId", lProperties.getProperty(ORG_ID));
			argsMap.put("userId", lProperties.getProperty(USER_ID));
			argsMap.put("userName", lProperties.getProperty(USER_NAME));
			argsMap.put("errorInfo", lProperties.getProperty(STACK_TRACE));
			String deviceInfo = "";
			deviceInfo += "网络类型：" + lProperties.getProperty(NET_STATE) + "\n";
			deviceInfo += "系统版本：" + lProperties.getProperty(SYSTEM_VERSION)
					+ "\n";
			deviceInfo += "设备厂商："
					+ lProperties.getProperty(DEVICE_MANUFACTURER) + "\n";
			deviceInfo += "设备型号：" + lProperties.getProperty(DEVICE_MODEL)
					+ "\n";
			argsMap.put("deviceInfo", deviceInfo);
			Gson iGson = Utility.CreateGson();
			String args = iGson.toJson(argsMap);
			// Counts as sent once RequestService returns without throwing; any exception above
			// returns false and keeps the file.
			ServerHelper.RequestService("sys", "log/add", args, app);
			return true;
		} catch (Exception ex) {
			Utility.DebugError(ex);
			return false;
		}
	}

	public void sendPreviousReportsToServer() {
		sendCrashReportsToServer(mContext);
	}

	private void restartApplication() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(
				app.getPackageName());
		// NEW_TASK is required when starting an activity from a non-activity context such as the
		// Application.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		app.startActivity(intent);
		try{
			app.quit();
		}
		catch(Exception e){
		}
		// Errors from quit are ignored so that the process is always killed after the relaunch
		// intent is sent.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}

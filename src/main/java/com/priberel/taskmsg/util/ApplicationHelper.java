/*
 * Static helpers that start the app's screens by packing arguments into Intent extras, show toasts
 * and dialogs from any thread, and query process, component and package state. Two static fields,
 * isZoom and screenMode, are one-shot options: set them just before openBlankWindow or
 * openBlankWindowForResult, which copy them into the intent and then reset them. On a thread
 * without a Looper, the toast and dialog helpers prepare one. Off the main thread they then run a
 * nested message loop, so the caller blocks until the toast has timed out or the dialog is
 * dismissed. The shared quitLoopOnDismiss listener is what ends the dialog loop.
 */
package com.priberel.taskmsg.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.service.StartupBroadcastReceiver;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.BlankActivity;
import com.priberel.taskmsg.ui.TaskmsgActivity;
import com.priberel.taskmsg.ui.chat.ChatActivity;
import com.priberel.taskmsg.ui.chat.ShowImageActivity;
import com.priberel.taskmsg.ui.contact.NewSelectDepActivity;
import com.priberel.taskmsg.ui.contact.NewSelectUserActivity;
import com.priberel.taskmsg.ui.contact.SelectDepActivity;
import com.priberel.taskmsg.ui.contact.SelectRoleActivity;
import com.priberel.taskmsg.ui.contact.SelectUserActivity;
import com.priberel.taskmsg.ui.contact.ViewGroupActivity;
import com.priberel.taskmsg.ui.contact.ViewUserActivity;
import com.priberel.taskmsg.ui.map.MapActivity;
import com.priberel.taskmsg.ui.renxin.RenXinDetailActivity;
import com.priberel.taskmsg.ui.renxin.RenXinTemplateDetailActivity;
import com.priberel.taskmsg.ui.webrtc.ConverseActivity;
import com.priberel.taskmsg.ui.webrtc.ConverseGroupActivity;
import com.photoselector.util.CommonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ApplicationHelper {

	/**
	 * One-shot flag: when true, the next blank-window call adds isZoom=true to its intent and sets
	 * this back to false, so later launches do not inherit it.
	 */
	public static boolean isZoom = false;
	/**
	 * One-shot screen mode for the next blank-window call: a null or empty value adds no extra,
	 * while a non-empty one is passed on and then set to null.
	 */
	public static String screenMode;
	public static void openBlankWindow(Context context, String url, String defaultBackText, String defaultTitle,
									   boolean isRemote) {
		Intent intent1 = new Intent();
		intent1.setClass(context, BlankActivity.class);
		intent1.putExtra("url", url);
		intent1.putExtra("defaultBackText", defaultBackText);
		intent1.putExtra("defaultTitle", defaultTitle);
		intent1.putExtra("isRemote", isRemote);
		if(isZoom){
			isZoom = false;
			intent1.putExtra("isZoom", true);
		}
		if(!TextUtils.isEmpty(screenMode)){
			intent1.putExtra("screenMode", screenMode);
			screenMode = null;
		}
		context.startActivity(intent1);
	}

	/**
	 * Same launch as openBlankWindow, but first records callBackFunctionName under requestCode in
	 * the launching activity's resultProcessor, so the result that returns for that code can be
	 * matched to the callback name. The context must be a TaskmsgActivity or a BlankActivity,
	 * because the cast below requires it and the launch itself casts to Activity.
	 */
	public static void openBlankWindowForResult(Context context, String url, String defaultBackText, String defaultTitle,
												boolean isRemote, int requestCode, String callBackFunctionName) {
		Intent intent1 = new Intent();
		intent1.setClass(context, BlankActivity.class);
		intent1.putExtra("url", url);
		intent1.putExtra("defaultBackText", defaultBackText);
		intent1.putExtra("defaultTitle", defaultTitle);
		intent1.putExtra("isRemote", isRemote);
		if(isZoom){
			isZoom = false;
			intent1.putExtra("isZoom", true);
		}
		if(!TextUtils.isEmpty(screenMode)){
			intent1.putExtra("screenMode", screenMode);
			screenMode = null;
		}
		BaseActivity bAct;
		if(context instanceof TaskmsgActivity){
			bAct = (TaskmsgActivity)context;
		}
		else{
			bAct = (BlankActivity)context;
		}
		// Recorded before the launch so the mapping already exists by the time the result for
		// requestCode arrives.
		bAct.resultProcessor.put(requestCode, callBackFunctionName);
		CommonUtils.launchActivityForResult((Activity) context, intent1, requestCode);
	}

	public static void openMap(Context context, double longitude, double latitude) {
		Intent intent1 = new Intent();
		intent1.setClass(context, MapActivity.class);
		intent1.putExtra("longitude", longitude);
		intent1.putExtra("latitude", latitude);
		context.startActivity(intent1);
	}

	/**
	 * Like openMap, but also passes an address and sets isGCJ02, which marks the coordinates as
	 * GCJ-02 instead of leaving that extra absent.
	 */
	public static void openMapByGc(Context context, double longitude, double latitude, String address) {
		Intent intent1 = new Intent();
		intent1.setClass(context, MapActivity.class);
		intent1.putExtra("longitude", longitude);
		intent1.putExtra("latitude", latitude);
		intent1.putExtra("address", address);
		intent1.putExtra("isGCJ02", true);
		context.startActivity(intent1);
	}

	public static void openImage(Context context, String imagePath) {
		openImage(context, imagePath, null);
	}

	/**
	 * Wraps the single path in a one-element list and sets ID 0, so ShowImageActivity opens on
	 * that only image. The type extra is added only when it is non-null. The fade transition call
	 * casts the context to Activity, so the caller must pass an Activity.
	 */
	public static void openImage(Context context, String imagePath, String type) {
		List<String> images;
		images = new ArrayList<>();
		images.add(imagePath);

		Intent intent = new Intent(context, ShowImageActivity.class);
		// ArrayList is Serializable, so this cast selects the Serializable overload of putExtra.
		intent.putExtra("image", (Serializable)images);
		intent.putExtra("ID", 0);
		if(type != null){
			intent.putExtra("type", type);
		}
		context.startActivity(intent);
		((Activity)context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	public static void openChat(Context context, String otherId, String groupType, String groupId, String groupName, String appCode, String recordId) {
		Intent intent = new Intent();
		intent.setClass(context, ChatActivity.class);
		intent.putExtra("otherId", otherId);
		intent.putExtra("groupType", groupType);
		intent.putExtra("groupId", groupId);
		intent.putExtra("groupName", groupName);
		intent.putExtra("appCode", appCode);
		intent.putExtra("recordId", recordId);
		// Finishes the first ChatActivity in the application's activity list, at most one, so a
		// new chat replaces an open one instead of stacking on top of it.
		for(Activity act : Utility.GetApplication(context).activities) {
			if(act instanceof ChatActivity){
				act.finish();
				break;
			}
		}
		context.startActivity(intent);
	}

	/**
	 * Delegates with the fragment's host activity as the context.
	 */
	public static void openChat(Fragment fragment, String otherId, String groupType, String groupId, String groupName, String appCode, String recordId){
		openChat(fragment.getActivity(), otherId, groupType, groupId, groupName, appCode, recordId);
	}

	public static void openTemplate(Context context, int msgId, String titleName) {
		Intent intent = new Intent(context, RenXinTemplateDetailActivity.class);
		intent.putExtra("msgId", msgId);
		intent.putExtra("title", titleName);
		// Same replace-one rule as openChat, applied to the template detail screen.
		for(Activity act : Utility.GetApplication(context).activities) {
			if(act instanceof RenXinTemplateDetailActivity){
				act.finish();
				break;
			}
		}
		context.startActivity(intent);
	}

	public static void openRenXin(Context context, int msgId, String titleName, boolean deleteFlag){
		Intent intent = new Intent(context, RenXinDetailActivity.class);
		intent.putExtra("msgId", msgId);
		intent.putExtra("title", titleName);
		intent.putExtra("notice", true);
		// The delete extra is added only when true, so otherwise the detail screen finds it absent
		// rather than false.
		if(deleteFlag){
			intent.putExtra("delete", deleteFlag);
		}
		for(Activity act : Utility.GetApplication(context).activities) {
			if(act instanceof RenXinDetailActivity){
				act.finish();
				break;
			}
		}
		context.startActivity(intent);
	}

	public static void viewUser(Context context, int userId){
		Intent intent = new Intent();
		intent.setClass(context, ViewUserActivity.class);
		intent.putExtra("userid", userId);
		context.startActivity(intent);
	}
	/**
	 * Result variant: the cast requires an Activity context, and the result comes back to that
	 * activity under requestCode.
	 */
	public static void viewUser(Context context, int userId, int requestCode){
		Intent intent = new Intent(context, ViewUserActivity.class);
		intent.putExtra("userid", userId);
		CommonUtils.launchActivityForResult((Activity) context, intent, requestCode);
	}
	public static void openDepSelector(Context context, String title, String ids, boolean isMutiSelect, boolean forWeb, int requestCode){
		Intent intent = new Intent();
		// The current user's getClient_not_cache_org() value picks the screen: 1 opens
		// NewSelectDepActivity and any other value opens SelectDepActivity. Both screens receive
		// the same extras.
		if(Utility.GetApplication(context).getCurrentUser(false).getClient_not_cache_org() == 1){
			intent.setClass(context, NewSelectDepActivity.class);
		}
		else {
			intent.setClass(context, SelectDepActivity.class);
		}
		intent.putExtra("title", title);
		intent.putExtra("ids", ids);
		intent.putExtra("isMutiSelect",  isMutiSelect);
		intent.putExtra("forWeb",  forWeb);
		CommonUtils.launchActivityForResult((Activity) context, intent, requestCode);
	}
	/**
	 * Same as the six-argument overload, plus an isSelectAll extra.
	 */
	public static void openDepSelector(Context context, String title, String ids, boolean isMutiSelect,  boolean isSelectAll, boolean forWeb, int requestCode){
		Intent intent = new Intent();
		if(Utility.GetApplication(context).getCurrentUser(false).getClient_not_cache_org() == 1){
			intent.setClass(context, NewSelectDepActivity.class);
		}
		else {
			intent.setClass(context, SelectDepActivity.class);
		}
		intent.putExtra("title", title);
		intent.putExtra("ids", ids);
		intent.putExtra("isMutiSelect",  isMutiSelect);
		intent.putExtra("isSelectAll", isSelectAll);
		intent.putExtra("forWeb",  forWeb);
		CommonUtils.launchActivityForResult((Activity) context, intent, requestCode);
	}
	/**
	 * Unlike the department and user selectors, this always opens SelectRoleActivity, whatever the
	 * current user's settings.
	 */
	public static void openRoleSelector(Context context, String title, String ids, boolean isMutiSelect, boolean forWeb, int requestCode){
		Intent intent = new Intent();
		intent.setClass(context, SelectRoleActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("ids", ids);
		intent.putExtra("isMutiSelect",  isMutiSelect);
		intent.putExtra("forWeb",  forWeb);
		CommonUtils.launchActivityForResult((Activity) context, intent, requestCode);
	}
	/**
	 * Defaults to multi-select with forWeb false.
	 */
	public static void openUserSelector(Context context, String title, String ids, String limitIds, boolean showGroup, boolean showSelf, int requestCode){
		openUserSelector(context, title, ids, limitIds, showGroup, showSelf, true, false, requestCode);
	}
	public static void openUserSelector(Context context, String title, String ids, String limitIds, boolean showGroup, boolean showSelf, boolean isMutiSelect, boolean forWeb, int requestCode){
		Intent intent = new Intent();
		// Same screen choice as the department selector: a value of 1 selects
		// NewSelectUserActivity.
		if(Utility.GetApplication(context).getCurrentUser(false).getClient_not_cache_org() == 1){
			intent.setClass(context, NewSelectUserActivity.class);
		}
		else {
			intent.setClass(context, SelectUserActivity.class);
		}
		intent.putExtra("title", title);
		intent.putExtra("ids", ids);
		intent.putExtra("limitIds", limitIds);
		intent.putExtra("showGroup", showGroup);
		intent.putExtra("showSelf", showSelf);
		intent.putExtra("isMutiSelect",  isMutiSelect);
		intent.putExtra("forWeb",  forWeb);
		CommonUtils.launchActivityForResult((Activity) context, intent, requestCode);
	}
	public static void openUserSelector(Fragment fragment, String title, String ids, String limitIds, boolean showGroup, boolean showSelf, int requestCode){
		openUserSelector(fragment, title, ids, limitIds, showGroup, showSelf, true, requestCode);
	}
	/**
	 * Fragment variant: forWeb is always false, and the launch is handed the fragment itself
	 * rather than its activity.
	 */
	public static void openUserSelector(Fragment fragment, String title, String ids, String limitIds, boolean showGroup, boolean showSelf, boolean isMutiSelect, int requestCode){
		Intent intent = new Intent();
		if(Utility.GetApplication(fragment.getActivity()).getCurrentUser(false).getClient_not_cache_org() == 1){
			intent.setClass(fragment.getActivity(), NewSelectUserActivity.class);
		}
		else {
			intent.setClass(fragment.getActivity(), SelectUserActivity.class);
		}
		intent.putExtra("title", title);
		intent.putExtra("ids", ids);
		intent.putExtra("limitIds", limitIds);
		intent.putExtra("showGroup", showGroup);
		intent.putExtra("showSelf", showSelf);
		intent.putExtra("isMutiSelect",  isMutiSelect);
		intent.putExtra("forWeb",  false);
		CommonUtils.launchActivityForResult(fragment, intent, requestCode);
	}
	public static void viewGroup(Context context, String groupType, String groupId){
		Intent intent = new Intent();
		intent.setClass(context, ViewGroupActivity.class);
		intent.putExtra("groupId", groupId);
		intent.putExtra("groupType", groupType);
		context.startActivity(intent);
	}

	public static void openConverse(Context context, String type, int otherId, int serverId, String sendId, String room, String pub, String groupType, boolean isReceiver, boolean isQuit, boolean addFlags){
		// Passes a null usersId, which only reaches the intent when groupType is non-empty.
		openConverse(context, type, otherId, serverId, sendId, room, pub, groupType, null, isReceiver, isQuit, addFlags);
	}
	/**
	 * A null or empty groupType selects the one-to-one ConverseActivity. Otherwise
	 * ConverseGroupActivity is used and also gets usersId and senderName, with senderName carrying
	 * the same value as sendId.
	 */
	public static void openConverse(Context context, String type, int otherId, int serverId, String sendId, String room, String pub, String groupType, String usersId, boolean isReceiver, boolean isQuit, boolean addFlags){
		Intent intent = new Intent();
		if(TextUtils.isEmpty(groupType)){
			intent.setClass(context, ConverseActivity.class);
		}
		else {
			intent.setClass(context, ConverseGroupActivity.class);
			intent.putExtra("usersId", usersId);
			intent.putExtra("senderName", sendId);
		}
		intent.putExtra("otherId", otherId);
		intent.putExtra("serverId", serverId);
		intent.putExtra("sendId", sendId);
		intent.putExtra("type", type);
		intent.putExtra("room", room);
		intent.putExtra("pub", pub);
		intent.putExtra("groupType", groupType);
		intent.putExtra("isReceiver", isReceiver);
		intent.putExtra("isQuit", isQuit);
		// FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as a service or
		// a broadcast receiver.
		if(addFlags) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * Reads this package's label from the PackageManager and casts it to String.
	 */
	public static String getApplicationName(Context context) {
		//创建一个包管理者对象
		PackageManager packageManager = null;
		//获取Application信息
		ApplicationInfo applicationInfo = null;
		try {
			//获取到包管理者对象
			packageManager = context.getApplicationContext().getPackageManager();
			//获取到包的应用信息
			applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException ignored) {
		}

		//获取到包的名字
		String applicationName =(String) packageManager.getApplicationLabel(applicationInfo);
		return applicationName;
	}

	//在当前（非主）线程运行消息循环，delayMillis 后退出
	private static void loopFor(long delayMillis) {
		// Captures this thread's looper before looping. The delayed runnable is posted to that
		// same looper through new Handler(), so it quits exactly the loop started below.
		final Looper looper = Looper.myLooper();
		new Handler().postDelayed(new Runnable() {
			public void run() {
				looper.quit();
			}
		}, delayMillis);
		// Blocks here until the posted quit runs, for example 4000 ms after toastLong shows its
		// toast.
		Looper.loop();
	}

	//非主线程的消息循环在对话框关闭后退出（关闭在创建对话框的线程上通知）
	private static final DialogInterface.OnDismissListener quitLoopOnDismiss = new DialogInterface.OnDismissListener() {
		// One static listener is shared by every Alert and Confirm dialog. Any dismissal, from a
		// button or otherwise, ends the nested loop those methods started on a worker thread. On
		// the main thread it does nothing, so the app's own loop keeps running.
		@Override
		public void onDismiss(DialogInterface d) {
			if (Looper.myLooper() != Looper.getMainLooper())
				Looper.myLooper().quit();
		}
	};

	public static void toastLong(final Context context, final String message){
		// A Toast needs a Looper on the calling thread, so a thread without one gets it prepared
		// here.
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		// The 4000 ms loop outlasts the long toast, so the caller resumes only after it is gone.
		try {
			// 主线程上不再嵌套消息循环（已在循环中）
			// 其他线程在提示（约3.5秒）消失后退出消息循环，继续往下执行
			if (Looper.myLooper() != Looper.getMainLooper())
				loopFor(4000);
		}
		catch(Exception ex) {
			Utility.DebugError(ex);
		}
	}

	public static void toastShort(final Context context, final String message) {
		// Same looper preparation as toastLong.
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		// The loop runs 2500 ms, a margin over the short toast's duration.
		try{
			// 主线程上不再嵌套消息循环（已在循环中）
			// 其他线程在提示（约2秒）消失后退出消息循环，继续往下执行
			if (Looper.myLooper() != Looper.getMainLooper())
				loopFor(2500);
		}
		catch(Exception ex){
			Utility.DebugError(ex);
		}
	}

	//对话框
	public static void Alert(final Context context, final String message){
		// The default OK handler only dismisses the dialog, and the dismissal in turn fires
		// quitLoopOnDismiss.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		Alert(context, message,listener);
	}
	public static void Alert(final Context context, final String message, DialogInterface.OnClickListener listener){
		// Gives a worker thread a looper for both the dialog and the nested loop below.
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("请注意");
		builder.setMessage(message).setPositiveButton("确定",listener);
		// Not cancelable, so only the button can dismiss the dialog and release a blocked caller;
		// back or outside taps cannot.
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		// Set before show, so that any dismissal ends the nested loop started below.
		dialog.setOnDismissListener(quitLoopOnDismiss);
		// A failure to show is logged through Utility.DebugError, not rethrown.
		try {
			dialog.show();
		}
		catch(Exception e){
			Utility.DebugError(e);
		}
		// Blocks a worker-thread caller until the dialog is dismissed and quitLoopOnDismiss quits
		// this loop.
		try{
			// 主线程上不再嵌套消息循环（已在循环中）
			if (Looper.myLooper() != Looper.getMainLooper())
				Looper.loop();
		}
		catch(Exception ex){
			Utility.DebugError(ex);
		}
	}
	//确认对话框
	public static void Confirm(final Context context, final String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener){
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("请确认");
		builder.setMessage(message);
		// AlertDialog dismisses itself after a button's listener runs, even when that listener is
		// null, so either button ends the nested loop.
		builder.setPositiveButton(android.R.string.ok,okListener);
		// Cancel uses the neutral button slot, not the negative one.
		builder.setNeutralButton(android.R.string.cancel,cancelListener);
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		// Without this listener, a worker-thread caller would stay blocked in the loop below after
		// the user answered.
		dialog.setOnDismissListener(quitLoopOnDismiss);
		dialog.show();
		try{
			// 主线程上不再嵌套消息循环（已在循环中）
			if (Looper.myLooper() != Looper.getMainLooper())
				Looper.loop();
		}
		catch(Exception ex){
			Utility.DebugError(ex);
		}
	}

	/**
	 * Returns true when any running process has the package name given in the constant below.
	 * Importance is not checked, so a background process also counts.
	 */
	public static boolean isUIRunning(Context context){
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		//得到当前运行的进程
		List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
		boolean isAppRunning = false;
		final String MY_PKG_NAME = "com.priberel.taskmsg";
		//遍历list找到该应用程序
		for (ActivityManager.RunningAppProcessInfo info : list) {
			// The processes are matched by exact name equality.
			if (info.processName.equals(MY_PKG_NAME)) {
				isAppRunning = true;
				break;
			}
		}
		return isAppRunning;
	}

	/**
	 * Finds this package's process and returns true only when its importance equals
	 * IMPORTANCE_BACKGROUND. Any other importance level, or no matching process, gives false.
	 */
	public static boolean isBackground(Context context) {
		boolean isBackground = false;
		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager
				.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
			if (processInfo.processName.equals(context.getPackageName())) {
				if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
					isBackground = true;
				} else {
					isBackground = false;
				}
				break;
			}
		}

		return isBackground;
	}

	//检查APP是否允许自动启动
	public static boolean chekAutoStart(Context context) {
		ComponentName localComponentName = new ComponentName(context, StartupBroadcastReceiver.class);
		// This reads the enabled state of StartupBroadcastReceiver: 1 is the explicitly enabled
		// state, and any disabled state falls through to false.
		int i = context.getPackageManager().getComponentEnabledSetting(localComponentName);
		// 0：未改过，按清单中的默认（启用）
		if (i == 1 || i == 0) {
			return true;
		}
		return false;
	}

	public static boolean checkNotificationPermission(Context context) {
		String pkg = context.getPackageName();
		// This secure setting lists the enabled notification listener components. A null value
		// yields false, and otherwise a substring match on the package name counts as granted.
		String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
		if (flat != null) {
			if (flat.contains(pkg)) {
				return true;
			}
		}
		return false;
	}

	public static void goNotificationPermission(Context context){
		try {
			// Opens the system notification-listener settings by action string. If no activity
			// handles it, the exception is logged and nothing opens.
			Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
			context.startActivity(intent);
		}
		catch (Exception e){
			Utility.DebugError(e);
		}
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		boolean installed;
		try {
			// Only whether the lookup succeeds matters: a NameNotFoundException means the package
			// is not installed.
			context.getPackageManager().getPackageInfo(packageName, 0);
			installed = true;
		} catch(PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

}

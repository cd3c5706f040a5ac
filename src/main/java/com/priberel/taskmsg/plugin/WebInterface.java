/*
 * Exposes native features to JavaScript running in a WebView through methods annotated for the
 * JavaScript bridge. Most methods parse a JSON argument string into a map using the application's
 * Gson and map type token, fill in defaults for absent keys, and then either answer at once or
 * start a native screen. For screens that return a result, the JavaScript callback name is first
 * stored in the host activity's resultProcessor, under the request code that the screen is started
 * with. Other results go back to the page as a "callback(args)" script passed to WebHelper.CallJs
 * on the stored webView. View work is posted through the handler field, and many methods cast the
 * context to Activity or BlankActivity.
 */
package com.priberel.taskmsg.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.common.DateTimePickDialogUtil;
import com.priberel.taskmsg.common.WebLocationListener;
import com.priberel.taskmsg.db.DaoSession;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.db.Msg;
import com.priberel.taskmsg.db.MsgDao;
import com.priberel.taskmsg.im.messages.AppMsg;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.BlankActivity;
import com.priberel.taskmsg.ui.TaskmsgActivity;
import com.priberel.taskmsg.ui.mail.MailActivity;
import com.priberel.taskmsg.ui.mail.MailBean;
import com.priberel.taskmsg.ui.mail.MailHomeActivity;
import com.priberel.taskmsg.ui.mail.MailUtil;
import com.priberel.taskmsg.ui.map.PoiLocationMapActivity;
import com.priberel.taskmsg.ui.more.App;
import com.priberel.taskmsg.ui.netdisc.NetDiskHomeActivity;
import com.priberel.taskmsg.ui.netdisc.NetdiskActivity;
import com.priberel.taskmsg.ui.schedule.ScheduleActivity;
import com.priberel.taskmsg.ui.task.TaskDetailActivity;
import com.priberel.taskmsg.ui.task.TaskHomeActivity;
import com.priberel.taskmsg.ui.workReport.MyReport;
import com.priberel.taskmsg.ui.workcircle.WorkCircleActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.DeviceHelper;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.FileCacheHelper;
import com.priberel.taskmsg.util.FileHelper;
import com.priberel.taskmsg.util.LocationHelper;
import com.priberel.taskmsg.util.MediaHelper;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.priberel.taskmsg.util.WebHelper;
import com.photoselector.util.CommonUtils;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebJS 接口（供WebKit调用）
 *
 */
public class WebInterface {

	/**
	 * Host of the WebView. Most bridge methods cast it to Activity or BlankActivity, and a failed
	 * cast is caught only where the method wraps its body in try.
	 */
	Context context;
	/**
	 * Target of every script built from a callback name and its argument.
	 */
	WebView webView;
	/**
	 * Application object resolved from the context. It supplies the session, the current user, the
	 * map type token used for all JSON parsing, the app map and the list of open activities.
	 */
	MeansApplication app;
	/**
	 * Bound to the looper of the thread that runs the constructor. JavascriptInterface methods are
	 * called on a WebView background thread, so UI work in this class is posted through this
	 * handler.
	 */
	Handler handler;

	public WebInterface(Context c, WebView wv) {
		context = c;
		webView = wv;
		app = Utility.GetApplication(c);
		handler = new Handler();
	}

	/**
	 * 取消消息
	 * @param tag
	 * @param id
	 */
	@JavascriptInterface
	public void cancelNotification(String tag, int id) {
		// Forwards the notification tag and id unchanged to MessageHelper.
		MessageHelper.cancelNotification(context, tag, id);
	}

	/**
	 * 获取sessionId
	 * @return
	 */
	@JavascriptInterface
	public String getSessionId() {
		return app.getSessionId();
	}

	/**
	 * 获取用户目录
	 * @return
	 */
	@JavascriptInterface
	public String getUserDir() {
		// The current user's id is turned into a string and given to FileHelper.getCacheDir, so
		// the returned directory depends on which user is logged in.
		return FileHelper.getCacheDir(app.getCurrentUser(false).getUser_id()+"");
	}

	/**
	 * 选取用户
	 * @param args
	 */
	@JavascriptInterface
	public void showUserPicker(String args) {
		// Any failure, such as bad JSON, a non-numeric requestCode or a host that is not a
		// BlankActivity, is caught and only printed, so the page gets no callback.
		try {
			String title;
			String ids;
			String limitIds= null;
			boolean canSelectSelf;
			boolean isMutiSelect=false;
			String callbackFunction;
			int requestCode;

			// Keys read: title, defaultValue (preselected ids), range, canSelectSelf,
			// isMutiSelect, callback and requestCode. Each has a default when absent; range and
			// defaultValue stay null.
			@SuppressWarnings("unchecked")
			HashMap<String, Object> argsMap = Utility.CreateGson().fromJson(args, app.mapTypeToken);
			if(argsMap.containsKey("title")){
				title=argsMap.get("title").toString();
			}else{
				title="选择用户";
			}

			if(argsMap.containsKey("defaultValue")){
				ids=argsMap.get("defaultValue").toString();
			}else{
				ids=null;
			}

			if(argsMap.containsKey("range")){
				limitIds=argsMap.get("range").toString();
			}

			if(argsMap.containsKey("canSelectSelf")){
				canSelectSelf=Boolean.parseBoolean(argsMap.get("canSelectSelf").toString());
			}else{
				canSelectSelf=false;
			}

			if(argsMap.containsKey("isMutiSelect")){
				isMutiSelect=Boolean.parseBoolean(argsMap.get("isMutiSelect").toString());
			}

			if(argsMap.containsKey("callback")){
				callbackFunction=argsMap.get("callback").toString();
			}else{
				callbackFunction="onSelectUsers";
			}

			// The user, department and role pickers all default to request code 1000, so pickers
			// opened without distinct codes use the same resultProcessor key.
			if(argsMap.containsKey("requestCode")){
				requestCode=Integer.parseInt(argsMap.get("requestCode").toString());
			}else{
				requestCode=1000;
			}

			// The callback is stored under the request code before the selector starts, so the
			// entry is already present when the selector reports back with that code.
			BlankActivity bAct=(BlankActivity)context;
			bAct.resultProcessor.put(requestCode, callbackFunction);
			ApplicationHelper.openUserSelector(context, title, ids, limitIds,false,canSelectSelf, isMutiSelect, true, requestCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 部门选择器
	 * @param args
	 */
	@JavascriptInterface
	public void showDepPicker(String args) {
		try {
			String title;
			String ids;
			boolean isMutiSelect;
			String callbackFunction;
			int requestCode;

			// Follows the user picker's pattern without range or self-selection. Defaults are the
			// department title, single selection, onSelectDeps and request code 1000.
			@SuppressWarnings("unchecked")
			HashMap<String, Object> argsMap = Utility.CreateGson().fromJson(args, app.mapTypeToken);
			if(argsMap.containsKey("title")){
				title=argsMap.get("title").toString();
			}else{
				title="选择部门";
			}

			if(argsMap.containsKey("defaultValue")){
				ids=argsMap.get("defaultValue").toString();
			}else{
				ids=null;
			}

			if(argsMap.containsKey("isMutiSelect")){
				isMutiSelect=Boolean.parseBoolean(argsMap.get("isMutiSelect").toString());
			}else{
				isMutiSelect=false;
			}

			if(argsMap.containsKey("callback")){
				callbackFunction=argsMap.get("callback").toString();
			}else{
				callbackFunction="onSelectDeps";
			}

			if(argsMap.containsKey("requestCode")){
				requestCode=Integer.parseInt(argsMap.get("requestCode").toString());
			}else{
				requestCode=1000;
			}

			// The callback must be registered under the same requestCode that openDepSelector
			// receives.
			BlankActivity bAct=(BlankActivity)context;
			bAct.resultProcessor.put(requestCode, callbackFunction);
			ApplicationHelper.openDepSelector(context, title, ids, isMutiSelect, true, requestCode);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Role picker built like the department picker. Defaults are the role title, single selection,
	 * onSelectRoles and request code 1000; errors are caught and printed.
	 */
	@JavascriptInterface
	public void showRolePicker(String args) {
		try {
			String title;
			String ids;
			boolean isMutiSelect;
			String callbackFunction;
			int requestCode;

			@SuppressWarnings("unchecked")
			HashMap<String, Object> argsMap = Utility.CreateGson().fromJson(args, app.mapTypeToken);
			if(argsMap.containsKey("title")){
				title=argsMap.get("title").toString();
			}else{
				title="选择角色";
			}

			if(argsMap.containsKey("defaultValue")){
				ids=argsMap.get("defaultValue").toString();
			}else{
				ids=null;
			}

			if(argsMap.containsKey("isMutiSelect")){
				isMutiSelect=Boolean.parseBoolean(argsMap.get("isMutiSelect").toString());
			}else{
				isMutiSelect=false;
			}

			if(argsMap.containsKey("callback")){
				callbackFunction=argsMap.get("callback").toString();
			}else{
				callbackFunction="onSelectRoles";
			}

			if(argsMap.containsKey("requestCode")){
				requestCode=Integer.parseInt(argsMap.get("requestCode").toString());
			}else{
				requestCode=1000;
			}

			BlankActivity bAct=(BlankActivity)context;
			bAct.resultProcessor.put(requestCode, callbackFunction);
			ApplicationHelper.openRoleSelector(context, title, ids, isMutiSelect, true, requestCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * 日期时间选择器
	 * @param args
	 */
	@JavascriptInterface
	public void showDateTimePicker(String args){
		try{
			String callbackFunction;
			String dateType;
			String defaultValue;

			// dateType chooses the dialog: "date" opens a date picker and "time" a 24-hour time
			// picker. Any other value, including the default "datetime", goes to
			// DateTimePickDialogUtil.
			@SuppressWarnings("unchecked")
			HashMap<String, Object> argsMap = Utility.CreateGson().fromJson(args, app.mapTypeToken);
			if(argsMap.containsKey("callback")){
				callbackFunction=argsMap.get("callback").toString();
			}else{
				callbackFunction="onSelectDateTime";
			}
			if(argsMap.containsKey("dateType")){
				dateType=argsMap.get("dateType").toString();
			}else{
				dateType="datetime";
			}
			if(argsMap.containsKey("defaultValue")){
				defaultValue=argsMap.get("defaultValue").toString();
			}else{
				defaultValue=null;
			}
			// Final copy of the callback name so the anonymous button listeners can use it.
			final String s = callbackFunction;
			if (dateType.equals("date")) {// 只选择日期

				Calendar calendar =  Calendar.getInstance();
				if (!TextUtils.isEmpty(defaultValue)) {
					// A date defaultValue is split on "-" into year, month and day. Calendar
					// months start at 0, so a month part of 03 becomes 2. A value without three
					// numeric parts throws, the exception is caught below, and no dialog opens.
					String[] dStrs = defaultValue.split("-");
					calendar.set(Integer.valueOf(dStrs[0]), Integer.valueOf(dStrs[1]) - 1, Integer.valueOf(dStrs[2]));
				}

				// The date-set listener is null because the result is read from the picker itself
				// when the positive button is pressed.
				final DatePickerDialog mDialog = new DatePickerDialog(this.context, null,
						calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH));

				mDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, "完成",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								DatePicker datePicker = mDialog.getDatePicker();
								int year = datePicker.getYear();
								int month = datePicker.getMonth();
								int day = datePicker.getDayOfMonth();
								// Starts from the current instant and overwrites only year, month
								// and day. The "yyyy-MM-dd" format then drops the time of day.
								Calendar resultC = Calendar.getInstance();
								resultC.set(year, month, day);
								SimpleDateFormat sdf = new SimpleDateFormat(
										"yyyy-MM-dd");
								// The page receives callback('yyyy-MM-dd'), with the date inside
								// single quotes.
								WebHelper.CallJs(webView, s + "('"
										+ sdf.format(resultC.getTime()) + "')");
							}
						});

				// The negative button clears the value: the callback gets an empty string, as in
				// callback('').
				mDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, "清空",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								WebHelper.CallJs(webView, s + "('" + "')");
							}
						});

				mDialog.show();
			}
			else if (dateType.equals("time")) {// 只选择时间

				Calendar calendar =  Calendar.getInstance();
				if (!TextUtils.isEmpty(defaultValue)) {
					// A time defaultValue is "HH:mm". For "09:30" the calendar hour becomes 9 and
					// the minute 30, and the picker opens at that time.
					String[] dStrs = defaultValue.split(":");
					calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(dStrs[0]));
					calendar.set(Calendar.MINUTE, Integer.valueOf(dStrs[1]));
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
				final TimePicker timePicker = new TimePicker(this.context);
				timePicker.setIs24HourView(true);
				timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
				builder.setView(timePicker);
				builder.setPositiveButton("完成", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						int hour = timePicker.getCurrentHour();
						int minute = timePicker.getCurrentMinute();
						Calendar resultC = Calendar.getInstance();
						// Only hour and minute are used. The "HH:mm" format pads them, so hour 9
						// and minute 5 are sent as '09:05'.
						resultC.set(Calendar.HOUR_OF_DAY, hour);
						resultC.set(Calendar.MINUTE, minute);
						SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
						WebHelper.CallJs(webView, s + "('"
								+ sdf.format(resultC.getTime()) + "')");
					}
				});

				builder.setNegativeButton("清空", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						WebHelper.CallJs(webView, s + "('"+ "')");
					}
				});

				builder.show();
			}
			else {// 选择日期加时间
				// The context must be an Activity here. DateTimePickDialogUtil receives the
				// webView and the callback name so that it can deliver the result itself.
				DateTimePickDialogUtil dtpd = new DateTimePickDialogUtil((Activity) this.context, defaultValue);
				dtpd.dateTimePicKDialog(this.webView, s);
			}

		}catch(Exception ee){
			ee.printStackTrace();
		}

	}
	/**
	 * 扫一扫二维码插件
	 * @param args 插件初始化参数（json对象字符串）
	 * 	callback 回调函数 默认：onScanBarcode
	 * 	isMulti 是否可选择多个二维码 默认：false
	 * 	isRepetition 是否可以重复二维码 默认：false
	 * 	canAlbum 当在扫码界面时是否可以从相册读取二维码 默认：false
	 * 	codeType 要扫描的编码类型 默认：0
	 *
	 */
	@JavascriptInterface
	public void showBarcodeScanner(String args) {
		try {
			String callbackFunction;
			boolean isMulti;
			boolean isRepetition;
			boolean canAlbum;
			int codeType=0;
			@SuppressWarnings("unchecked")
			HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args, app.mapTypeToken);
			if(argsMap.containsKey("callback")){
				callbackFunction=argsMap.get("callback").toString();
			}else{
				callbackFunction="onScanBarcode";
			}
			if(argsMap.containsKey("isMulti")){
				isMulti=Boolean.parseBoolean(argsMap.get("isMulti").toString());
			}else{
				isMulti=false;
			}
			if(argsMap.containsKey("isRepetition")){
				isRepetition=Boolean.parseBoolean(argsMap.get("isRepetition").toString());
			}else{
				isRepetition=false;
			}
			if(argsMap.containsKey("canAlbum")){
				canAlbum=Boolean.parseBoolean(argsMap.get("canAlbum").toString());
			}else{
				canAlbum=false;
			}
			if(argsMap.containsKey("codeType")){
				codeType=Integer.parseInt(argsMap.get("codeType").toString());
			}
			BlankActivity bAct=(BlankActivity)context;
			// The callback goes under the BarScanner request code. showProductBarCodeScanner uses
			// the same code, so both scanners write to the same resultProcessor key.
			bAct.resultProcessor.put(MediaHelper.ActivityRequestCode.BarScanner.value(), callbackFunction);
			MediaHelper.BarcodeScanner(bAct,codeType,isMulti,isRepetition,canAlbum);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 商品条码扫描
	 * @param args
	 */
	@JavascriptInterface
	public void showProductBarCodeScanner(String args){
		try {
			String s;
			@SuppressWarnings("unchecked")
			HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args, app.mapTypeToken);
			if(argsMap.containsKey("callback")){
				s=argsMap.get("callback").toString();
			}else{
				s="onScanBarcode";
			}
			BlankActivity bAct=(BlankActivity)context;
			bAct.resultProcessor.put(MediaHelper.ActivityRequestCode.BarScanner.value(), s);
			if(argsMap.containsKey("list")){
				if (argsMap.get("list") != null) {
					// The "list" value is cast to an object array and serialized back to JSON for
					// the scanner. The scanner starts only when list is present and not null, but
					// the callback is registered either way.
					Object[] obs = (Object[]) argsMap.get("list");
					String json = Utility.CreateGson().toJson(obs);
					MediaHelper.BarcodeScanner(bAct, json);
				}
			}



		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 文件选择器
	 * @param args 插件初始化参数（json对象字符串）
	 * 	callback 回调函数 默认：onSelectFiles
	 * 	isMutiSelect 是否可选择多个文件 默认：false
	 *
	 */
	@JavascriptInterface
	public void showFilePicker(String args) {
		try {
			String s;
			boolean isMutiSelect=false;
			@SuppressWarnings("unchecked")
			HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args, app.mapTypeToken);
			if(argsMap.containsKey("callback")){
				s=argsMap.get("callback").toString();
			}else{
				s="onSelectFiles";
			}
			if(argsMap.containsKey("isMutiSelect")){
				isMutiSelect=Boolean.parseBoolean(argsMap.get("isMutiSelect").toString());
			}
			BlankActivity bAct=(BlankActivity)context;
			// The callback is keyed by the FilesSelector request code; the only option the page
			// controls is the multi-select flag.
			bAct.resultProcessor.put(MediaHelper.ActivityRequestCode.FilesSelector.value(), s);
			MediaHelper.SelectorAttachs((Activity)context, isMutiSelect, false);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 图片选择器
	 * @param args 插件初始化参数（json对象字符串）
	 * 	callback 回调函数 默认：onSelectImages
	 * 	isCompress 是否压缩图片 默认：true
	 * 	isMutiSelect 是否可选择多个图片 默认：true
	 * 	maxCount 允许最多上传几张图片 默认：9
	 *
	 */
	@JavascriptInterface
	public void showImagePicker(String args) {
		try {
			String callbackFunction;
			boolean isCompress;
			boolean isMutiSelect;
			int maxCount;

			@SuppressWarnings("unchecked")
			HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args, app.mapTypeToken);
			if(argsMap.containsKey("callback")){
				callbackFunction=argsMap.get("callback").toString();
			}else{
				callbackFunction="onSelectImages";
			}

			if(argsMap.containsKey("isCompress")){
				isCompress=Boolean.parseBoolean(argsMap.get("isCompress").toString());
			}else{
				isCompress=true;
			}

			if(argsMap.containsKey("maxCount")){
				maxCount=Integer.valueOf(argsMap.get("maxCount").toString());
			}else{
				maxCount=9;
			}

			if(argsMap.containsKey("isMutiSelect")){
				isMutiSelect=Boolean.parseBoolean(argsMap.get("isMutiSelect").toString());
			}else{
				isMutiSelect=true;
			}
			// Single selection overrides maxCount. For example,
			// {"isMutiSelect":false,"maxCount":5} ends with maxCount 1, which is what
			// SelectorPhoto receives.
			if(!isMutiSelect){
				maxCount=1;
			}
			BlankActivity bAct=(BlankActivity)context;
			bAct.resultProcessor.put(MediaHelper.ActivityRequestCode.PhotoSelector.value(), callbackFunction);
			MediaHelper.SelectorPhoto(bAct, maxCount, isCompress);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 拍照功能
	 * @param args 插件初始化参数（json对象字符串）
	 * 	callback 回调函数 默认：onTakePhoto
	 * 	isCompress 是否压缩图片 默认：true
	 * 	watermark 抓拍照片添加水印内容
	 */
	@JavascriptInterface
	public void takePhoto(String args) {
		try {
			String callbackFunction;
			boolean isCompress;
			String watermark;
			@SuppressWarnings("unchecked")
			HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args, app.mapTypeToken);
			if(argsMap.containsKey("callback")){
				callbackFunction=argsMap.get("callback").toString();
			}else{
				callbackFunction="onTakePhoto";
			}
			if(argsMap.containsKey("isCompress")){
				isCompress=Boolean.parseBoolean(argsMap.get("isCompress").toString());
			}else{
				isCompress=true;
			}
			if(argsMap.containsKey("watermark")){
				watermark=argsMap.get("watermark").toString();
			}else{
				watermark=null;
			}

			BlankActivity bAct=(BlankActivity)context;
			int i;
			// The request code records whether compression is on: ImageCaptureCompress when
			// compressing, ImageCapture otherwise. The callback is stored under whichever code
			// matches the capture that CatchPicture starts.
			if(isCompress){
				i=MediaHelper.ActivityRequestCode.ImageCaptureCompress.value();
			}else{
				i=MediaHelper.ActivityRequestCode.ImageCapture.value();
			}
			bAct.resultProcessor.put(i, callbackFunction);
			// The watermark text, which may be null, is kept in the same resultProcessor map under
			// the fixed key 1001, next to the callback entry.
			bAct.resultProcessor.put(1001, watermark);
			MediaHelper.CatchPicture(bAct, isCompress);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 获取当前位置
	 * @param args 插件初始化参数（json对象字符串）
	 * 	callback 回调函数 默认：onGetLocation
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void getLocation(String args) {
		final WebInterface that = this;
		// Parsing happens outside any try, so bad JSON is not caught here. The callback name
		// defaults to onGetLocation.
		HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args, app.mapTypeToken);
		final String callbackFunction;
		if(argsMap.containsKey("callback")){
			callbackFunction=argsMap.get("callback").toString();
		}else{
			callbackFunction="onGetLocation";
		}
		// The worker thread only posts to the handler, so the dialog and the location client are
		// created on the handler's thread.
		new Thread(new Runnable(){
			@Override
			public void run() {
				handler.post(new Runnable(){
					@Override
					public void run() {
						ProgressDialog pd=UIHelper.showLoadingDialog(context);
						LocationClient locationClient = LocationHelper.GetLocationClient(context, 0, false);
						// The loading dialog is handed to WebLocationListener along with the
						// client, webView, callback name and handler. The listener is registered
						// before start(), so it receives the results.
						WebLocationListener webLocationListener=new WebLocationListener(locationClient,webView,callbackFunction,handler,pd,context);
						locationClient.registerLocationListener(webLocationListener);// 注册监听函数
						locationClient.start();// 开始定位
						// In intranet mode an offline location request is also made after start().
						if (that.app.isIntranet()) {
							locationClient.requestOfflineLocation();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * 语音录制功能
	 * @param args 插件初始化参数（json对象字符串）
	 * 	callback 回调函数 默认：onAudioRecord
	 */
	@JavascriptInterface
	public void showAudioRecorder(String args){
		try {
			String s;
			@SuppressWarnings("unchecked")
			HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args, app.mapTypeToken);
			// The callback (default onAudioRecord) is registered under AudioRecorder before the
			// recorder opens; errors are only printed.
			if(argsMap.containsKey("callback")){
				s=argsMap.get("callback").toString();
			}else{
				s="onAudioRecord";
			}

			BlankActivity bAct=(BlankActivity)context;
			bAct.resultProcessor.put(MediaHelper.ActivityRequestCode.AudioRecorder.value(), s);
			MediaHelper.OpenAudioRecorder(bAct);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 视频拍摄功能
	 * @param args 插件初始化参数（json对象字符串）
	 * 	callback 回调函数 默认：onAudioRecord
	 */
	@JavascriptInterface
	public void showVideoRecorder(String args){
		try {
			String s;
			@SuppressWarnings("unchecked")
			HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args, app.mapTypeToken);
			// The default callback name is onAudioRecord, the same as the audio recorder's, but
			// the key used here is VideoRecord.
			if(argsMap.containsKey("callback")){
				s=argsMap.get("callback").toString();
			}else{
				s="onAudioRecord";
			}
			BlankActivity bAct=(BlankActivity)context;
			bAct.resultProcessor.put(MediaHelper.ActivityRequestCode.VideoRecord.value(), s);
			MediaHelper.VideoRecord(bAct);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 播放语音
	 * @param args
	 */
	@JavascriptInterface
	public void playAudio(String args){
		// Passes the raw argument string to the host BlankActivity without parsing.
		BlankActivity bAct=(BlankActivity)context;
		bAct.playAudio(args);
	}

	/**
	 * 显示图片
	 * @param args
	 */
	@JavascriptInterface
	public void showImage(String args){
		BlankActivity bAct=(BlankActivity)context;
		// Passes the raw argument string to BlankActivity.showImage.
		bAct.showImage(args);
	}

	/**
	 * 用适合的程序打开本地文件，例如：xlsx,word,jpg,png,gif,docx等
	 * @param args
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void openFile(String args){
		// filePath is required; a missing key throws before any intent is built. If
		// MediaHelper.openFile returns null, nothing happens. If no application handles the
		// intent, startActivity throws and a toast is shown.
		String filePath=((HashMap<String, Object>) Utility.CreateGson().fromJson(args, app.mapTypeToken)).get("filePath").toString();
		Intent intent=MediaHelper.openFile(context, filePath);
		if(intent!=null){
			try {
				context.startActivity(intent);
			} catch (Exception ex) {
				ex.printStackTrace();
				showToast("没有找到适合的程序打开该文件");
			}
		}
	}

	/**
	 * 打开网页
	 * @param args 插件初始化参数（json对象字符串）
	 * 	url 要加载的网址
	 * 	isRemotePath 是否是远程地址 默认：true
	 * 	openBySysBrowser 是否通过系统浏览器打开 默认：false
	 * 	title 页面标题 默认：null
	 * 	leftNavButtonTitle 左侧按钮的返回字样 默认：null
	 * 	callback 页面返回结果时的回调函数 默认：null
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void openWebPage(String args) {
		try {
			String url;
			boolean isRemotePath;
			boolean openBySysBrowser;
			String title;
			String leftNavButtonTitle;
			String callback;
			HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args, app.mapTypeToken);
			// url is required; a missing key is caught below and nothing opens. Defaults: remote
			// path, in-app window, no title, no left-button text, no callback, zoom off and no
			// screen mode.
			url=argsMap.get("url").toString();
			if(argsMap.containsKey("isRemotePath")){
				isRemotePath=Boolean.parseBoolean(argsMap.get("isRemotePath").toString());
			}else{
				isRemotePath=true;
			}
			if(argsMap.containsKey("openBySysBrowser")){
				openBySysBrowser=Boolean.parseBoolean(argsMap.get("openBySysBrowser").toString());
			}else{
				openBySysBrowser=false;
			}
			if(argsMap.containsKey("title")){
				title=argsMap.get("title").toString();
			}else{
				title=null;
			}
			if(argsMap.containsKey("leftNavButtonTitle")){
				leftNavButtonTitle=argsMap.get("leftNavButtonTitle").toString();
			}else{
				leftNavButtonTitle=null;
			}
			if(argsMap.containsKey("callback")){
				callback=argsMap.get("callback").toString();
			}else{
				callback=null;
			}
			boolean isZoom = false;
			String screenMode = null;
			if(argsMap.containsKey("enableZoom")){
				isZoom = Boolean.parseBoolean(argsMap.get("enableZoom").toString());
			}
			if(argsMap.containsKey("screenMode")){
				screenMode = argsMap.get("screenMode").toString();
			}
			// The system-browser path ignores every option except url.
			if(openBySysBrowser){
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse(url);
				intent.setData(content_url);
				context.startActivity(intent);
			}else{
				// Zoom and screen mode are not passed in the call. They are written to static
				// fields of ApplicationHelper just before the new window opens.
				ApplicationHelper.isZoom = isZoom;
				ApplicationHelper.screenMode = screenMode;
				// With a callback, the window opens for a result under requestCode (default 1000)
				// and receives the callback name. Without one, it opens plainly.
				if(TextUtils.isEmpty(callback)){
					ApplicationHelper.openBlankWindow(context, url, leftNavButtonTitle, title, isRemotePath);
				}else{
					int requestCode;
					if(argsMap.containsKey("requestCode")){
						requestCode=Integer.parseInt(argsMap.get("requestCode").toString());
					}else{
						requestCode=1000;
					}
					ApplicationHelper.openBlankWindowForResult(context, url, leftNavButtonTitle, title, isRemotePath,requestCode,callback);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 执行opener的js回调函数
	 * @param args
	 */
	@JavascriptInterface
	public void invokeOpenerCallbackFunc(String args){
		BlankActivity bAct=(BlankActivity)context;
		// Hands the raw argument string to BlankActivity.result.
		bAct.result(args);
	}

	/**
	 * 在opener页面中执行js脚本
	 * @param js js脚本内容
	 */
	@JavascriptInterface
	public void evalOpenerScript(String js){
		BlankActivity bAct=(BlankActivity)context;
		try {
			// Finds this activity in the application's activity list; the opener is the entry just
			// before it. An index of 0 (first entry) or -1 (not listed) runs nothing.
			int currentIndex=app.activities.indexOf(bAct);
			if(currentIndex>0){
				Activity openerActivity=app.activities.get(currentIndex - 1);
				// A BlankActivity opener runs the script in its own webView, and a TaskmsgActivity
				// opener runs it through its evalOpenerScript. Any other kind of opener is
				// skipped.
				if(openerActivity instanceof BlankActivity){
					WebHelper.CallJs(((BlankActivity)openerActivity).webView, js);
				}else if(openerActivity instanceof TaskmsgActivity){
					((TaskmsgActivity)openerActivity).evalOpenerScript(js);
				}
			}
		} catch (Exception ex) {
			Utility.DebugError(ex);
		}
	}

	/**
	 * 上传文件到指定appData
	 * @param args 插件初始化参数（json对象字符串）
	 * 	callback 回调函数 默认：onUploadFile
	 * 	filePath 文件全路径
	 * 	appCode 应用编码
	 * 	appDataId 业务数据Id
	 * 	retainExt 是否保留文件后缀名 默认：false
	 */
	@JavascriptInterface
	public void uploadAttach(String args) {
		try {
			String callbackFunction;
			String filePath;
			String appCode;
			int appDataId=0;
			String fileCode;
			boolean retainExt=false;

			@SuppressWarnings("unchecked")
			HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args, app.mapTypeToken);
			if(argsMap.containsKey("callback")){
				callbackFunction=argsMap.get("callback").toString();
			}else{
				callbackFunction="onUploadFile";
			}
			// filePath and appCode are required. callback defaults to onUploadFile, retainExt to
			// false and appDataId to 0.
			filePath=argsMap.get("filePath").toString();
			appCode=argsMap.get("appCode").toString();
			if(argsMap.containsKey("retainExt")){
				retainExt=Boolean.parseBoolean(argsMap.get("retainExt").toString());
			}
			if(argsMap.containsKey("appDataId")){
				appDataId=Integer.parseInt(argsMap.get("appDataId").toString());
			}

			BlankActivity bAct=(BlankActivity)context;
			// A new GUID is made on every call, so uploading the same file twice gives two
			// different file codes.
			fileCode=Utility.GetGUID();
			bAct.uploadAttach(fileCode, filePath, appCode, appDataId,retainExt,callbackFunction);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 将文件上传到自定义服务
	 * @param args 插件初始化参数（json对象字符串）
	 * 	url 服务接口地址 默认：null
	 * 	callback 回调函数 默认：onUploadToUrl
	 * 	filePath 文件全路径
	 *  isShowProgress 是否显示进度条 默认：true
	 */
	@JavascriptInterface
	public void uploadToUrl(String args){
		try {
			String url;
			String callbackFunction;
			String filePath;
			boolean isShowProgress;


			@SuppressWarnings("unchecked")
			HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args, app.mapTypeToken);
			// url stays null when absent and filePath is required. Progress display is on by
			// default.
			if(argsMap.containsKey("url")){
				url=argsMap.get("url").toString();
			}else{
				url=null;
			}

			if(argsMap.containsKey("callback")){
				callbackFunction=argsMap.get("callback").toString();
			}else{
				callbackFunction="onUploadToUrl";
			}

			filePath=argsMap.get("filePath").toString();
			if(argsMap.containsKey("isShowProgress")){
				isShowProgress=Boolean.parseBoolean(argsMap.get("isShowProgress").toString());
			}else{
				isShowProgress=true;
			}
			BlankActivity bAct=(BlankActivity)context;
			// A fresh GUID serves as the file code, as in uploadAttach.
			String fileCode=Utility.GetGUID();
			bAct.uploadToUrl(url, fileCode, filePath, isShowProgress,callbackFunction);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 批量上传文件附件
	 * @param args 插件初始化参数（json对象字符串）
	 * 	callback 回调函数 默认：onUploadFiles
	 *  isShowProgress 是否显示进度条
	 *  files []
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void uploadAttachs(String args) {
		try {
			String s;
			boolean isShowProgress;
			Object[] files;

			HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args, app.mapTypeToken);
			if(argsMap.containsKey("callback")){
				s=argsMap.get("callback").toString();
			}else{
				s="onUploadFiles";
			}
			// isShowProgress has no default: if the key is missing, toString throws, the exception
			// is caught, and the upload never starts. files is taken as an object array.
			isShowProgress=Boolean.parseBoolean(argsMap.get("isShowProgress").toString());
			files=(Object[])argsMap.get("files");

			BlankActivity bAct=(BlankActivity)context;
			bAct.uploadAttachs(s, files,isShowProgress);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取已下载的文件本地路径
	 * @param args
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public String getAttachPath(String args){
		HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args, app.mapTypeToken);
		String fileCode=argsMap.get("fileCode").toString();
		String fileName=argsMap.get("fileName").toString();
		// The path is cacheDir + "attach/" + fileCode + "/" + fileName, with nothing inserted
		// after getCacheDir(). For fileCode "abc" and fileName "a.pdf" it ends in
		// "attach/abc/a.pdf".
		String filePath = app.getCurrentUser(false).getCacheDir()+ "attach/" + fileCode + "/" + fileName;
		File file = new File(filePath);
		if (!file.exists()) {
			// An empty string, not null, tells the page the file has not been downloaded.
			return "";
		}
		return filePath;
	}

	/**
	 * 下载附件到本地
	 * @param args 插件初始化参数（json对象字符串）
	 * 	callback 回调函数 默认：onDownFile
	 * 	fileName 文件名
	 * 	fileCode 文件编码
	 * 	appCode 应用编码
	 * 	appDataId 业务数据Id 默认：0
	 * 	progressCallback 进度回调函数 默认：null
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void downAttach(String args) {
		try {
			String s;
			String fileCode;
			String fileName;
			String appCode;
			String progressCallback;
			int appDataId=0;
			HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args, app.mapTypeToken);
			if(argsMap.containsKey("callback")){
				s=argsMap.get("callback").toString();
			}else{
				s="onDownFile";
			}
			// fileName is required. fileCode and appCode may be null, and appDataId defaults to 0.
			fileName=argsMap.get("fileName").toString();
			if(argsMap.containsKey("fileCode")){
				fileCode=argsMap.get("fileCode").toString();
			}else{
				fileCode=null;
			}
			if(argsMap.containsKey("appCode")){
				appCode=argsMap.get("appCode").toString();
			}else{
				appCode=null;
			}
			if(argsMap.containsKey("appDataId")){
				appDataId=Integer.parseInt(argsMap.get("appDataId").toString());
			}
			if(argsMap.containsKey("progressCallback")){
				progressCallback=argsMap.get("progressCallback").toString();
			}else{
				progressCallback=null;
			}
			BlankActivity bAct=(BlankActivity)context;
			// The callback goes under DownloadAttach before the download starts; downloadAttach
			// itself receives no callback name.
			bAct.resultProcessor.put(MediaHelper.ActivityRequestCode.DownloadAttach.value(), s);
			bAct.downloadAttach(fileCode, fileName, appCode, appDataId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 下载文件到自定义目录
	 * @param args 插件初始化参数（json对象字符串）
	 *  url 文件路径
	 *  fileCode 文件编码（可不传）
	 *  fileName 文件名
	 *  isShowProgress 是否显示进度条
	 *  callback 回调函数 默认：onDownFromUrl
	 *
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void downFromUrl(String args){
		try {
			String s;
			String fileCode;
			String fileName;
			String appCode = null;
			int appDataId = 0;
			String url;
			boolean isShowProgress;

			HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args, app.mapTypeToken);
			if(argsMap.containsKey("url")){
				url=argsMap.get("url").toString();
			}else{
				url=null;
			}
			if(argsMap.containsKey("callback")){
				s=argsMap.get("callback").toString();
			}else{
				s="onDownFromUrl";
			}
			if(argsMap.containsKey("fileCode")){
				fileCode=argsMap.get("fileCode").toString();
			}else{
				fileCode=null;
			}
			// fileName is required. appDataId is always 0 here and appCode is optional.
			fileName=argsMap.get("fileName").toString();
			if(argsMap.containsKey("appCode")){
				appCode=argsMap.get("appCode").toString();
			}
			if(argsMap.containsKey("isShowProgress")){
				isShowProgress=Boolean.parseBoolean(argsMap.get("isShowProgress").toString());
			}else{
				isShowProgress=true;
			}

			BlankActivity bAct=(BlankActivity)context;
			// Unlike downAttach, the callback name is passed directly to downloadFromUrl and
			// nothing is put into resultProcessor.
			bAct.downloadFromUrl(url, fileCode, fileName, appCode, appDataId, isShowProgress,s);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 在线阅读pdf
	 * @param args 插件初始化参数（json对象字符串）
	 */
	@JavascriptInterface
	public void showPdf(String args) {
		BlankActivity bAct=(BlankActivity)context;
		// Forwards the raw arguments to BlankActivity.showPdf.
		bAct.showPdf(args);
	}

	/**
	 * 添加应用消息到本地消息
	 * @param args
	 */
	@SuppressWarnings({ "unchecked"})
	@JavascriptInterface
	public void addAppMsg(String args){
		try {
			Date sendtime;
			int appDataId;
			String appDataType;
			String appCode;
			String title;
			String detail;
			String receiversId;//接收人Id，用逗号分割

			HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args, app.mapTypeToken);
			// receiversId, appCode, title and detail are required. If any is missing, the
			// exception is caught and nothing is stored or broadcast.
			receiversId=argsMap.get("receiversId").toString();
			appCode=argsMap.get("appCode").toString();
			title=argsMap.get("title").toString();
			detail=argsMap.get("detail").toString();

			if (!argsMap.containsKey("appDataId") ||  argsMap.get("appDataId") == null) {
				appDataId = 0;
			} else {
				appDataId = Integer.parseInt(argsMap.get("appDataId").toString());
			}
			if (!argsMap.containsKey("appDataType") || argsMap.get("appDataType") == null) {
				appDataType=null;
			} else {
				appDataType = argsMap.get("appDataType").toString();
			}
			// sendtime starts as the current time, so a sendtime that fails to parse as
			// "yyyy-MM-dd HH:mm:ss" keeps that value.
			sendtime=new Date();
			if (!argsMap.containsKey("sendtime") ||  argsMap.get("sendtime") == null) {
				sendtime=new Date();
			} else {
				try {
					sendtime=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(argsMap.get("sendtime").toString());
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			AppMsg appMsg = new AppMsg();
			appMsg.setAppCode(appCode);
			appMsg.setAppDataId(appDataId);
			appMsg.setAppDataType(appDataType);
			appMsg.setMessage(detail);
			appMsg.setContent(title);
			appMsg.setReceiversId(receiversId);
			appMsg.setSendtime(sendtime);

			// An unknown app code starts a background sync of the app list; this method does not
			// wait for it to finish.
			if (!app.appMap.containsKey(appMsg.getAppCode())) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						app.syncApps();
					}
				}).start();
			}

			// Only a non-empty detail is stored. A message with an empty detail is not stored,
			// grouped or broadcast.
			if (!TextUtils.isEmpty(appMsg.getMessage())) {
				DaoSession session = DBHelper.getSession(app.getApplicationContext(), true);
				MsgDao msgDao = session.getMsgDao();
				Msg msg = new Msg();
				msg.setContent(appMsg.getMessage());
				msg.setContent_type("text");
				msg.setCreate_time(new Date());
				// The stored row is an incoming app message, with the current user as both sender
				// and receiver. It is marked viewed (1) with transfer status 2, and its record id
				// is the app data id.
				msg.setDirectiond("in");
				msg.setId(Utility.GetGUID());
				msg.setMsg_time(appMsg.getSendtime());
				msg.setOrg_id(app.getCurrentUser(false).getOrg_id());
				msg.setReceiver_id(app.getCurrentUser(false).getUser_id());
				msg.setServer_id(appMsg.getId());
				msg.setSender_id(app.getCurrentUser(false).getUser_id());
				msg.setType("app_msg");
				msg.setUser_id(app.getCurrentUser(false).getUser_id());
				msg.setTransfer_status(2);
				msg.setView_status(1);
				msg.setApp_code(appMsg.getAppCode());
				msg.setRecord_id(appMsg.getAppDataId());
				// For the "taskmsg" app, the title becomes the group name and template 1 is set.
				// The matching saveMsgGroup call below also passes the record id and the title.
				if (msg.getApp_code().equals("taskmsg")) {
					msg.setTemplateId(1);
					msg.setGroup_name(appMsg.getContent());
				}

				msg.setPlay_status(0);
				msgDao.insert(msg);
				if (msg.getApp_code().equals("taskmsg")) {
					MessageHelper.saveMsgGroup("app_msg", msg.getApp_code(), false, msg.getRecord_id(), null, null,
							appMsg.getContent(), msg.getReceiver_id(), app);
				} else {
					MessageHelper.saveMsgGroup("app_msg", msg.getApp_code(), null, null, null, null, app);
				}
				// After the insert, the row is serialized with Gson and sent as a native broadcast
				// on "com.taskmsg.appMsg".
				BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.taskmsg.appMsg", Utility.CreateGson().toJson(msg));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送应用未读数变化广播，刷新应用角标
	 * @param args
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void refreshAppBadge(String args){
		String appCode=((HashMap<String, Object>) Utility.CreateGson().fromJson(args, app.mapTypeToken)).get("appCode").toString();
		BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.taskmsg.appUnreadCountChange", appCode);
	}

	/**
	 * 发送聊天消息
	 * @param args
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void sendTextChatMsg(String args){
		HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args, app.mapTypeToken);
		String msgGroupType;
		String msgGroupId;
		String content;
		String title;

		if(argsMap.containsKey("msgGroupType")){
			msgGroupType=argsMap.get("msgGroupType").toString();
		}else{
			msgGroupType=null;
		}
		// msgGroupId and content are required and read on the bridge thread, so a missing one
		// throws here before the worker thread starts.
		msgGroupId=argsMap.get("msgGroupId").toString();
		content=argsMap.get("content").toString();
		if(argsMap.containsKey("title")){
			title=argsMap.get("title").toString();
		}else{
			title=null;
		}
		final String s1=msgGroupType;
		final String s2=msgGroupId;
		final String s3=content;
		final String s4=title;
		// Building, storing and sending the message runs on a new thread. Its errors, such as a
		// non-numeric msgGroupId, are only printed.
		new Thread(new Runnable(){

			@Override
			public void run() {
				try {
					Local_user currentUser = app.getCurrentUser(false);
					// A non-empty msgGroupType makes a group message, using the parsed group id
					// and the title as the group name. Otherwise msgGroupId is taken as the
					// receiving user's id.
					Msg msg = new Msg();
					//群聊
					if(!TextUtils.isEmpty(s1)){
						msg.setGroup_type(s1);
						msg.setGroup_id(Integer.valueOf(s2));
						msg.setGroup_name(s4);
					}
					//个人
					else {
						msg.setReceiver_id(Integer.valueOf(s2));
					}
					msg.setCreate_time(new Date());
					msg.setDirectiond("out");
					msg.setId(Utility.GetGUID());
					// The message time comes from ServerHelper.GetServerTime rather than the
					// device clock.
					msg.setMsg_time(ServerHelper.GetServerTime(app));
					msg.setOrg_id(currentUser.getOrg_id());
					msg.setSender_id(currentUser.getUser_id());
					msg.setTransfer_status(MessageHelper.Transfer_status_working);
					msg.setUser_id(currentUser.getUser_id());
					msg.setView_status(1);
					msg.setPlay_status(2);
					msg.setType("im_msg");
					msg.setContent(s3);
					msg.setContent_type("text");
					DaoSession session = DBHelper.getSession(context, true);
					MsgDao msgDao = session.getMsgDao();
					// The row is inserted with the working transfer status before sendChatMsg
					// runs, so it is already in the database while sending.
					msgDao.insert(msg);
					MessageHelper.sendChatMsg(app, msg);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}).start();
	}

	/**
	 * 根据经纬度显示地图
	 * @param longitude 经度
	 * @param latitude 纬度
	 */
	@JavascriptInterface
	public void showLocation(double longitude,double latitude){
			// The coordinates go through LocationHelper.convertLocation, with null as the third
			// argument, and the map opens at the converted values.
			LatLng ll=LocationHelper.convertLocation(longitude, latitude, null);
			ApplicationHelper.openMap(context, ll.longitude, ll.latitude);
	}

	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void showLocation(String args){
		try {
			String callbackFunction;
			String longitude=null;
			String latitude=null;

			HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args, app.mapTypeToken);
			if(argsMap.containsKey("callback")){
				callbackFunction=argsMap.get("callback").toString();
			}else{
				callbackFunction=null;
			}
			// Without a callback, this only shows a map for the given longitude and latitude, and
			// a toast asks for them if either is missing. With a callback, a location picker opens
			// for a result.
			if(TextUtils.isEmpty(callbackFunction)){
				if(argsMap.containsKey("longitude")){
					longitude=argsMap.get("longitude").toString();
				}
				if(argsMap.containsKey("latitude")){
					latitude=argsMap.get("latitude").toString();
				}
				if(TextUtils.isEmpty(longitude)||TextUtils.isEmpty(latitude)){
					showToast("请提供经纬度");
				}else{
					LatLng ll;
					ll = LocationHelper.convertLocation(Double.parseDouble(longitude), Double.parseDouble(latitude), null);
					ApplicationHelper.openMap(context, ll.longitude, ll.latitude);
				}
			}else{//拿回坐标
				BlankActivity bAct=(BlankActivity)context;
				bAct.resultProcessor.put(MediaHelper.ActivityRequestCode.LocationMap.value(), callbackFunction);
				Intent intent = new Intent(context, PoiLocationMapActivity.class);
				// tolerance is passed to the picker as an int extra named "radius".
				if(argsMap.containsKey("tolerance")){
					intent.putExtra("radius", Integer.parseInt(argsMap.get("tolerance").toString()));
				}
				CommonUtils.launchActivityForResult(bAct, intent, MediaHelper.ActivityRequestCode.LocationMap
						.value());
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	/**
	 * 查看用户信息
	 * @param args
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void showUserInfo(String args){
		try {
			// userId is required and must parse as an int; errors are only printed.
			int userId=Integer.parseInt(((HashMap<String, Object>)Utility.CreateGson().fromJson(args, app.mapTypeToken)).get("userId").toString());
			ApplicationHelper.viewUser(context, userId);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}
	/**
	 * 开启会话界面
	 * @param args
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void showChatView(String args){
		String msgGroupType;
		String msgGroupId;
		String title;
		// Parsing is outside the try, so bad JSON or a missing msgGroupId is not caught here.
		HashMap<String, Object> argsMap=(HashMap<String, Object>) Utility.CreateGson().fromJson(args, app.mapTypeToken);
		if(argsMap.containsKey("msgGroupType")){
			msgGroupType=argsMap.get("msgGroupType").toString();
		}else{
			msgGroupType=null;
		}
		msgGroupId=argsMap.get("msgGroupId").toString();
		if(argsMap.containsKey("title")){
			title=argsMap.get("title").toString();
		}else{
			title=null;
		}
		try{
			// Integer.valueOf only checks that msgGroupId is numeric; the chat still receives the
			// id as a string, in two argument positions. A non-numeric id instead shows an alert
			// posted to the handler's thread.
			Integer.valueOf(msgGroupId);
			ApplicationHelper.openChat(context, msgGroupId, msgGroupType, msgGroupId, title,null,null);
		}catch(Exception ee){
			handler.post(new Runnable(){
				@Override
				public void run() {
					ApplicationHelper.Alert(context, "参数格式不正确："+msgGroupId);
				}
			});
		}
	}

	/**
	 * Finishes the host activity; the context must be an Activity.
	 */
	@JavascriptInterface
	public void close(){
		((Activity)context).finish();
	}

	/**
	 * Clears the host's enableBack flag. A host that is not a BlankActivity is left unchanged.
	 */
	@JavascriptInterface
	public void disableGoBack(){
		if(context instanceof BlankActivity){
			BlankActivity act = (BlankActivity)context;
			act.enableBack = false;
		}
	}

	/**
	 * Sets enableBack back to true, with the same BlankActivity check.
	 */
	@JavascriptInterface
	public void enableGoBack(){
		if(context instanceof BlankActivity){
			BlankActivity act = (BlankActivity)context;
			act.enableBack = true;
		}
	}

	/**
	 * Stores the JavaScript function name in the host's backKeyJsListener, assigned from a new
	 * worker thread.
	 */
	@JavascriptInterface
	public void setBackKeyOnClickCallback(final String callback){
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(context instanceof BlankActivity){
					BlankActivity act = (BlankActivity)context;
					act.backKeyJsListener = callback;
				}
			}
		}).start();
	}

	/**
	 * The worker thread only posts to the handler, where the title changes if the host is a
	 * BaseActivity.
	 */
	@JavascriptInterface
	public void setTitle(final String title){
		new Thread(new Runnable(){

			@Override
			public void run() {
				handler.post(new Runnable(){
					@Override
					public void run() {
						Activity activity = (Activity) context;
						if (activity instanceof BaseActivity) {
							BaseActivity act = (BaseActivity) activity;
							act.changeTitle(title);
						}
					}
				});
			}

		}).start();
	}

	/**
	 * Expects a JSON array of objects with "img", "text" and "jsStatement". The list is built on a
	 * worker thread and handed to createMoreMenu on the handler's thread.
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void setMoreMenu(final String menusJson) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONArray arr = new JSONArray(menusJson);
					ArrayList<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
					for (int i = 0; i < arr.length(); i++) {
						JSONObject temp = (JSONObject) arr.get(i);
						Map<String, Object> map = new HashMap<String, Object>();
						Integer icon = null;
						try {
							// img is looked up in Utility.IconLibrary. Any failure, including a
							// missing key, leaves the icon null instead of stopping the loop.
							icon = Utility.IconLibrary.get(temp.getString("img"));
						} catch (Exception ee) {}
						map.put("img", icon);
						map.put("text", temp.getString("text"));

						// text and jsStatement are required. A missing one raises JSONException,
						// which abandons the whole menu and shows a format toast.
						final String jsStatement = temp.getString("jsStatement");

						map.put("onClick", new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Each item runs its own jsStatement in the page through a
								// "javascript:" URL.
								webView.loadUrl("javascript:"+jsStatement);
							}
						});
						moreMenuList.add(map);
					}

					final ArrayList<Map<String, Object>> finalMoreMenuList = moreMenuList;
					handler.post(new Runnable() {
						@Override
						public void run() {
							Activity activity = (Activity) context;
							if (activity instanceof BaseActivity) {
								BaseActivity act = (BaseActivity) activity;
								act.createMoreMenu(finalMoreMenuList);
							}
						}
					});
				} catch (JSONException e) {
					showToast("参数格式不正确");
					Utility.DebugError(e);
				}
			}
		}).start();
	}

	/**
	 * Waits 200 ms on a worker thread, then asks the input method to show the keyboard for the
	 * view that has focus inside the webView.
	 */
	@JavascriptInterface
	public void showKeyboard() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.currentThread().sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				InputMethodManager mgr = (InputMethodManager) ((Activity) context)
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(webView.findFocus(), InputMethodManager.SHOW_IMPLICIT);
			}
		}).start();
	}

	@JavascriptInterface
	public void hideKeyboard(){
		// Delegates to UIHelper with the context, webView and handler.
		UIHelper.HideKeyboard(this.context,this.webView,this.handler);
	}

	@JavascriptInterface
	public String getOperatorName(String callback){
		String operatorName=DeviceHelper.GetOperatorName(this.context);
		// The operator name is both sent to callback('value') and returned. getNetState and
		// getDeviceId follow the same two-way pattern.
		WebHelper.CallJs(this.webView, callback+"('"+operatorName+"');");
		return operatorName;
	}

	@JavascriptInterface
	public String getNetState(String callback){
		String netState=DeviceHelper.GetNetState(this.context);
		WebHelper.CallJs(this.webView, callback+"('"+netState+"');");
		return netState;
	}

	@JavascriptInterface
	public String getDeviceId(String callback){
		String deviceId=DeviceHelper.GetDeviceId(this.context);
		WebHelper.CallJs(this.webView, callback+"('"+deviceId+"');");
		return deviceId;
	}

	@JavascriptInterface
	public void getWifiInfo(boolean inUse,String callback){
		BlankActivity bAct = (BlankActivity) context;
		// Forwards the flag and the callback name to BlankActivity.getWifiInfo.
		bAct.getWifiInfo(inUse,callback);
	}

	@JavascriptInterface
	public void getCurUserInfo(String callback){
		final String finalCallback=callback;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The user is read on a worker thread. The callback then runs on the handler's
					// thread with a JavaScript object literal whose name and code are escaped with
					// BlankActivity.escapeJs; for user id 7 it looks like
					// callback({id:7,name:'...',code:'...',sex:...}).
					Local_user cu = app.getCurrentUser(false);
					String msg="";
					String callbackFunction=finalCallback;
					if(cu!=null){
						msg="{id:"+cu.getUser_id()+",name:'"+BlankActivity.escapeJs(cu.getName())+"',code:'"+BlankActivity.escapeJs(cu.getUser_code())+"',sex:"+cu.getSex()+"}";
					}else{
						// With no current user, the page's alert function receives the failure
						// text instead of the callback.
						msg="'获取当前用户失败'";
						callbackFunction="alert";
					}
					final String finalMsg=msg;
					final String finalCallbackFunction=callbackFunction;
					handler.post(new Runnable() {
						@Override
						public void run() {
							WebHelper.CallJs(webView, finalCallbackFunction+"("+finalMsg+");");
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@JavascriptInterface
	public void getOrgInfo(String callback){
		final String finalCallback=callback;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// getOrgStruct(true) runs on a worker thread, and its text is inserted
					// unquoted as the callback argument, so it must be a valid JavaScript
					// expression. An empty structure sends a message to alert instead.
					String orgStruct=app.getOrgStruct(true);
					String msg="";
					String callbackFunction=finalCallback;
					if(TextUtils.isEmpty(orgStruct)){
						msg="'组织结构为空'";
						callbackFunction="alert";
					}else{
						msg=orgStruct;
					}
					final String finalMsg=msg;
					final String finalCallbackFunction=callbackFunction;
					handler.post(new Runnable() {
						@Override
						public void run() {
							WebHelper.CallJs(webView, finalCallbackFunction+"("+finalMsg+");");
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@JavascriptInterface
	public String getLocalImageBase64Str(String imagePath){
		// The image is reduced by BitmapHelper.compressBitmap to 500 by 500, written as JPEG at
		// quality 100, and returned as a data URI. Base64.DEFAULT wraps the encoded text into
		// lines.
		Bitmap bitmap = BitmapHelper.compressBitmap(imagePath, 500, 500);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
		String imageStr = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
		return "data:image/jpg;base64,"+ imageStr;
	}

	@JavascriptInterface
	public String getUserHeadBase64Str(int userId){
		String imageStr = null;
		// Encodes the user's avatar the same way at 96 by 96. Returns null when UserHelper gives
		// no bitmap.
		Bitmap bitmap = UserHelper.getUserHeader(userId, app, 96, 96);
		if(bitmap == null){
			imageStr = null;
		}else{
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
			String str = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
			imageStr = "data:image/jpg;base64,"+ str;
		}
		return imageStr;
	}

	@JavascriptInterface
	public void copyToClipBoard(String str){
		// Delegates to Utility.CopyText with the host context.
		Utility.CopyText(str, this.context);
	}

	/**
	 * 禁用标题栏按钮
	 */
	@JavascriptInterface
	public void disableTitleButton(){
		((BlankActivity)this.context).setTitleButtonEnable(false);
	}

	/**
	 * 启用标题栏按钮
	 */
	@JavascriptInterface
	public void enableTitleButton(){
		((BlankActivity)this.context).setTitleButtonEnable(true);
	}

	/**
	 * 查看附件列表
	 * @param args
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void showAttachList(String args){
		try {
			String appCode;
			String appDataId;

			HashMap<String, Object> argsMap=(HashMap<String, Object>)Utility.CreateGson().fromJson(args, app.mapTypeToken);
			// appCode may be null. appDataId defaults to "0" and is parsed to an int; a
			// non-numeric value is caught and nothing opens.
			if(argsMap.containsKey("appCode")){
				appCode=argsMap.get("appCode").toString();
			}else{
				appCode=null;
			}
			if(argsMap.containsKey("appDataId")){
				appDataId=argsMap.get("appDataId").toString();
			}else{
				appDataId="0";
			}
			Intent intent = new Intent(context, AttachmentListActivity.class);
			intent.putExtra("appCode", appCode);
			if (!TextUtils.isEmpty(appDataId)) {
				intent.putExtra("appDataId", Integer.parseInt(appDataId));
			}
			// The attachment list opens without a transition animation.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			context.startActivity(intent);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	/**
	 * The toast is made on the handler's thread. Other methods here, such as openFile and
	 * setMoreMenu, also rely on this method.
	 */
	@JavascriptInterface
	public void showToast(final String msg){
		new Thread(new Runnable(){

			@Override
			public void run() {
				handler.post(new Runnable(){

					@Override
					public void run() {
						Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					}
				});
			}

		}).start();
	}

	/**
	 * 显示多功能输入工具栏
	 * @param args json:{"entityId":9999,"callback":"callback js method name"}
	 */
	@JavascriptInterface
	public void showMultiFuncsInputBar(String args){
		BlankActivity bAct=(BlankActivity)context;
		// Forwards the raw JSON, shaped like {"entityId":...,"callback":...}, to BlankActivity.
		bAct.showMultiFuncsInputBar(args);
	}

	/**
	 * 注册摇晃事件
	 * @param args json:{"callback":"callback js method name"}
	 */
	@JavascriptInterface
	public void registerShakeCallback(String args){
		BlankActivity bAct=(BlankActivity)context;
		// Forwards the raw JSON holding the callback name to BlankActivity.registerShakeCallback.
		bAct.registerShakeCallback(args);
	}

	/**
	 * 设置应用消息已阅读
	 * @param args
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void setMsgHaveRead(String args){
		Utility.DebugMsg("-------haveread-------"+args);
		try {
			String appCode;
			int appDataId;
			String appDataType;
			// appCode and appDataId are required. A missing one, or an appDataId that is not an
			// int, is caught and logged.
			HashMap<String, Object> appMsgRet=(HashMap<String, Object>)Utility.CreateGson().fromJson(args, app.mapTypeToken);
			appCode=appMsgRet.get("appCode").toString();
			appDataId=Integer.parseInt(appMsgRet.get("appDataId").toString());
			appDataType=null;
			if (appMsgRet.containsKey("appDataType")) {
				appDataType = appMsgRet.get("appDataType").toString();
			}
			DaoSession daoSession =DBHelper.getSession(this.app.getApplicationContext(), false);
			MsgDao msgDao = daoSession.getMsgDao();
			QueryBuilder<Msg> qb = msgDao.queryBuilder();
			// The query matches the record id and view status 0 and returns at most one row;
			// appCode is not part of it.
			Msg msg = qb.where(MsgDao.Properties.Record_id.eq(appDataId), MsgDao.Properties.View_status.eq(0)).limit(1).unique();
			if (msg != null) {
				if (msg.getView_status().intValue() == 0) {
					msg.setView_status(1);
					msgDao.update(msg);
					// Unlike addAppMsg, an unknown app code syncs the app list on this thread
					// before the lookup in appMap.
					if (!this.app.appMap.containsKey(appCode)) {
						this.app.syncApps();
					}
					App theApp= app.appMap.get(appCode);
					// Only a known app updates its message group, using the stored group name, and
					// sends "com.taskmsg.chatMsgView". The row is marked read either way.
					if (theApp != null) {
						String title = msg.getGroup_name();
						MessageHelper.saveMsgGroup("app_msg", theApp
								.getApp_code(), true, Integer.valueOf(appDataId), appDataType,null,null,title,null,app);
						BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.taskmsg.chatMsgView", "");
					}
				}
			}
		} catch (Exception ee) {
			Utility.DebugError(ee);
		}
	}

	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void showTreePicker(String args){
		boolean isMutiSelect;
		boolean isSelectAll = false;
		String callbackFunction;
		String title;
		String ids;

		try{
			// callback is required. isMutiSelect and isSelectAll default to false, title to "" and
			// defaultValue to null.
			HashMap<String, Object> resMap = Utility.CreateGson().fromJson(args, app.mapTypeToken);
			if(resMap.containsKey("isMutiSelect")){
				isMutiSelect=Boolean.parseBoolean(resMap.get("isMutiSelect").toString());
			}else{
				isMutiSelect=false;
			}
			if(resMap.containsKey("isSelectAll")){
				isSelectAll=Boolean.parseBoolean(resMap.get("isSelectAll").toString());
			}
			if(resMap.containsKey("title")){
				title=resMap.get("title").toString();
			}else{
				title="";
			}
			if(resMap.containsKey("defaultValue")){
				ids=resMap.get("defaultValue").toString();
			}else{
				ids=null;
			}
			callbackFunction=resMap.get("callback").toString();
			Object dep = resMap.get("dep");
			// The picker opens only when the arguments include a non-null "dep". The whole parsed
			// map is passed to TreeDataActivity as the "data" extra.
			if(dep != null){
				BlankActivity bAct=(BlankActivity)context;
				bAct.resultProcessor.put(MediaHelper.ActivityRequestCode.TreeData.value(),callbackFunction);
				Intent intent = new Intent(context, TreeDataActivity.class);
				intent.putExtra("data", resMap);
				intent.putExtra("title", title);
				intent.putExtra("ids", ids);
				intent.putExtra("isMutiSelect", isMutiSelect);
				intent.putExtra("isSelectAll", isSelectAll);
				CommonUtils.launchActivityForResult(bAct,intent,MediaHelper.ActivityRequestCode
						.TreeData.value());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void setLocalSource(String key, String source){
		// Saves source under key in a FileCacheHelper group named "treedata_" followed by the
		// current user id, so each user's values are kept separate; write errors are only printed.
		String userId = Utility.GetApplication(context).getCurrentUser(false).getUser_id().toString();
		FileCacheHelper treeHelper = new FileCacheHelper(context);
		// 将数据存入文件
		try {
			treeHelper.save("treedata_" + userId, key, source);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void getLocalSource(String args, String callback){
		// Reads from the same per-user group. A missing key or a read error leaves the result
		// empty, and the callback receives the value inside single quotes.
		String userId = Utility.GetApplication(context).getCurrentUser(false).getUser_id().toString();
		String result = "";
		FileCacheHelper treeHelper = new FileCacheHelper(context);
		//文件存在，则获得数据
		try {
			if (treeHelper.isExist("treedata_" + userId,
					args)) {
				result = treeHelper.get("treedata_" + userId
						, args);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		WebHelper.CallJs(this.webView, callback
				+ "('" + result + "');");
	}

	/** 查看任务详情
	 * @param taskid 任务id
	 * @param canLookAll 为1时传给任务详情页
	 */
	@JavascriptInterface
	public void showTaskDetail(int taskid,int canLookAll){
		try {
			// The task id is sent to TaskDetailActivity as a string extra; canLookAll is added
			// only when it equals 1.
			Intent intent = new Intent(context, TaskDetailActivity.class);
			intent.putExtra("taskId", taskid + "");
			if(canLookAll == 1){
				intent.putExtra("canLookAll", canLookAll);
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			context.startActivity(intent);
		}catch(Exception ee){
			ee.printStackTrace();
		}
	}

	/**微信支付接口(手机端付款)
	 * @param args
	 */
	@JavascriptInterface
	public void showWxPayByMobile(String args){
		BlankActivity bAct=(BlankActivity)context;
		// Forwards the raw arguments to BlankActivity for the mobile-side payment flow.
		bAct.showWxPayByMobile(args);
	}

	/**微信支付接口(服务器付款)
	 * @param args
	 */
	@JavascriptInterface
	public void showWxPayByServer(String args){
		BlankActivity bAct=(BlankActivity)context;
		// Forwards the raw arguments to BlankActivity for the server-side payment flow.
		bAct.showWxPayByServer(args);
	}

	@JavascriptInterface
	public void showScreenRotation(){
		// Forwards to BlankActivity.showScreenRotation.
		BlankActivity bAct = (BlankActivity)context;
		bAct.showScreenRotation();
	}

	@JavascriptInterface
	public void openNativeSysBrowse(String args){
		// The argument itself is the URI to view. If no app handles it, the error is only printed.
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri content_url = Uri.parse(args);
		intent.setData(content_url);
		try {
			this.context.startActivity(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@JavascriptInterface
	public void openNativeApp(String appCode){
		// Maps an app code to a native screen; an unknown code starts nothing.
		Intent intent = null;
		if(appCode.equals("schedule")){
			intent = new Intent(context,ScheduleActivity.class);
		}else if(appCode.equals("netdisk")){
			intent = new Intent(context,NetDiskHomeActivity.class);
		}else if(appCode.equals("report")){
			intent = new Intent(context, MyReport.class);
		}else if(appCode.equals("mail")){
			intent = new Intent(context, MailHomeActivity.class);
			// For "mail", saved data under "<userId>_mail" opens MailActivity directly; otherwise
			// MailHomeActivity opens.
			MailBean bean = MailUtil.getData(context, app.getCurrentUser(false).getUser_id() + "_mail");
			if (bean != null) {
				intent = new Intent(context,MailActivity.class);
			}
		}else if(appCode.equals("workcircle")){
			intent = new Intent(context,WorkCircleActivity.class);
		}else if(appCode.equals("task")){
			intent = new Intent(context,TaskHomeActivity.class);
		}
		if(intent!=null){
			this.context.startActivity(intent);
		}
	}

	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void openNetDisk(String args) {
		// title and type are required. type is sent as the "LOOK" extra and title as "TITLE".
		HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args, this.app.mapTypeToken);
		String title = argsMap.get("title").toString();
		int type = Integer.parseInt(argsMap.get("type").toString());
		Intent intent = new Intent(this.context, NetdiskActivity.class);
		intent.putExtra("LOOK", type);
		intent.putExtra("TITLE",title);
		this.context.startActivity(intent);
	}

	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void playVideo(String args) {
		HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args, this.app.mapTypeToken);
		String videoPath = argsMap.get("url").toString();
		// With an "english" key, the user chooses between two tracks: position 0 plays url, and
		// any other position plays the english path.
		if (argsMap.containsKey("english")) {
			String english = argsMap.get("english").toString();
			DialogHelper dialogHelper = new DialogHelper(this.context);
			dialogHelper.showDialogList(new String[] { "中文", "English" }, new DialogHelper.OnChoiceDialogListener() {
				@Override
				public void onClick(int position) {
					if (position == 0) {
						play(videoPath);
					} else {
						play(english);
					}
				}
			});
		} else {
			play(videoPath);
		}
	}

	private void play(String url) {
		String s = app.getServerUrl() + url;
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri content_url = Uri.parse(s);
		intent.setDataAndType(content_url, "video/*");
		this.context.startActivity(intent);
	}

	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void changeScreenMode(String args){
		HashMap<String, Object> argsMap = (HashMap<String, Object>)Utility.CreateGson().fromJson(args,app.mapTypeToken);
		String screenMode=null;
		if(argsMap.containsKey("screenMode")){
			screenMode = argsMap.get("screenMode").toString();
		}
		// An empty or missing screenMode does nothing.
		if(!TextUtils.isEmpty(screenMode)){
			BlankActivity bAct = (BlankActivity)context;
			bAct.changeScreenMode(screenMode);
		}
	}

	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void weixinShare(String args) {
		HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args, this.app.mapTypeToken);
		String url = argsMap.get("url").toString();
		String subject = "";
		// Shares url as plain text with an empty subject through the system chooser;
		// FLAG_ACTIVITY_NEW_TASK is set on the inner intent.
		Intent intent = new Intent("android.intent.action.SEND");
		intent.setType("text/plain");
		intent.putExtra("android.intent.extra.SUBJECT", subject);
		intent.putExtra("android.intent.extra.TEXT", url);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.context.startActivity(Intent.createChooser(intent, "分享到"));
	}

	@JavascriptInterface
	public void getSign(String args){
		try {
			String s;
			@SuppressWarnings("unchecked")
			HashMap<String, Object> argsMap = (HashMap<String, Object>) Utility.CreateGson().fromJson(args, app.mapTypeToken);
			if(argsMap.containsKey("callback")){
				s = argsMap.get("callback").toString();
			}else{
				s = "onHandSign";
			}

			BlankActivity bAct=(BlankActivity)context;
			// The callback (default onHandSign) is registered under HandSign before the signature
			// screen starts.
			bAct.resultProcessor.put(MediaHelper.ActivityRequestCode.HandSign.value(),s);
			MediaHelper.HandSign(bAct);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 离线缓存同步
	 * @param args {"type":"read/write","filename":"name","content":"aaa"}
	 */
	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void offlineData(String args){
		String type;
		String fileName;
		String callbackFunction;
		String content="";
		try {
			Gson gson = Utility.CreateGson();
			// type and filename are required; callback defaults to onOfflineData.
			HashMap<String, Object> argsMap = (HashMap<String, Object>) gson.fromJson(args, app.mapTypeToken);
			if(argsMap.containsKey("callback")){
				callbackFunction = argsMap.get("callback").toString();
			}else{
				callbackFunction = "onOfflineData";
			}

			type = argsMap.get("type").toString();
			fileName = argsMap.get("filename").toString();

			FileCacheHelper helper = new FileCacheHelper(context);
			if(type.equals("write")){
				// Structured content is turned back into text: a map or an object array goes
				// through Gson, and anything else through toString. A page object is therefore
				// stored as JSON text.
				if(argsMap.get("content") instanceof HashMap){
					HashMap<String, Object> conMap = (HashMap<String, Object>) argsMap.get("content");
					content = gson.toJson(conMap);
				}else if(argsMap.get("content") instanceof Object[]){
					Object[] lists = (Object[])argsMap.get("content");
					content = gson.toJson(lists);
				}else{
					content = argsMap.get("content").toString();
				}
				Utility.DebugMsg("数据保存："+content);
				// Content is written under a fixed group name with filename as the key, and the
				// callback is then called with no argument.
				helper.save("离线数据", fileName, content);
				WebHelper.CallJs(this.webView, callbackFunction + "();");
			}else if(type.equals("read")){
				// A read sends "" inside single quotes when nothing is stored. A type other than
				// "write" or "read" does nothing.
				if(helper.isExist("离线数据", fileName)){
					content = helper.get("离线数据", fileName);
				}
				Utility.DebugMsg("数据读取："+content);
				WebHelper.CallJs(this.webView, callbackFunction + "('" + content + "');");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any error is printed, and its message is shown as a toast.
			Toast.makeText(context,e.getMessage().toString(), Toast.LENGTH_SHORT).show();
		}
	}
}

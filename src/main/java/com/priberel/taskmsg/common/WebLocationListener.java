/*
 * Handles one Baidu location fix for a WebView page. If the owning Activity is finishing, it just
 * stops the client. Otherwise it dismisses the loading dialog on the given handler, rejects an
 * empty fix, and for GPS, network, offline or cache fixes sends the location as JSON to the page's
 * callback function. Any failure is shown to the page as a JavaScript alert. The finally block
 * stops the location client in each path past the first check, so one start handles a single fix.
 */
package com.priberel.taskmsg.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.google.gson.Gson;
import com.priberel.taskmsg.bean.Location;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;
import com.priberel.taskmsg.util.WebHelper;

/**
 * 适用于WebView的 百度地图位置获取监听器
 *
 */
public class WebLocationListener implements BDLocationListener {
	private WebView webView;
	private String callbackFunction;
	private Handler handler;
	private ProgressDialog pd;
	private LocationClient locationClient;
	private Context context;

	public WebLocationListener(LocationClient _locationClient, WebView _webView,
			String _callbackFunction, Handler _handler, ProgressDialog _pd, Context _context) {
		this.webView = _webView;
		this.callbackFunction = _callbackFunction;
		this.handler = _handler;
		this.pd = _pd;
		this.locationClient = _locationClient;
		this.context = _context;
	}

	@Override
	public void onReceiveLocation(final BDLocation _bdLocation) {
		boolean shouldContinue = true;
		// Only an Activity context can stop the flow here; any other context always continues.
		if (context instanceof Activity) {
			// 如果activity为null或者finish了，就不进行相关操作
			if (context == null || ((Activity) context).isFinishing()) {
				shouldContinue = false;
			}
		}
		if (shouldContinue == false) {
			try {
				locationClient.stop();
			} catch (Exception es) {
				Utility.DebugError(es);
			}
			return;
		}
		try {
			if (pd != null) {
				// The dismiss is posted to the handler so it runs on that handler's thread rather
				// than the location callback's.
				handler.post(new Runnable() {
					@Override
					public void run() {
						UIHelper.dismissLoadingDialog(pd, context);
					}
				});
			}
			// A fix with both coordinates equal to Double.MIN_VALUE, or both zero, counts as no
			// position. The exception leads to the catch, which alerts its message.
			if ((_bdLocation.getLatitude() == Double.MIN_VALUE && _bdLocation
					.getLongitude() == Double.MIN_VALUE)
					|| (_bdLocation.getLatitude() == 0 && _bdLocation
							.getLongitude() == 0)) {
				throw new Exception("获取位置失败，请检查定位设置");
			}
			int iLocType = _bdLocation.getLocType();
			if (iLocType == BDLocation.TypeGpsLocation
					|| iLocType == BDLocation.TypeNetWorkLocation
					|| iLocType == BDLocation.TypeOffLineLocation
					|| iLocType == BDLocation.TypeCacheLocation) {
				Location location = new Location();
				location.initFromBDLocation(_bdLocation);
				Gson iGson = Utility.CreateGson();
				String locationJson = iGson.toJson(location);
				// With a callback named "onLoc" this runs "onLoc({...});" with the location JSON
				// as the argument.
				WebHelper.CallJs(webView, callbackFunction + "(" + locationJson
						+ ");");
			} else {
				WebHelper.CallJs(webView, "alert('"
						+ "获取位置失败" + "');");
				// The catch then shows a second alert with this same text.
				throw new Exception("获取位置失败");
			}
		} catch (Exception ex) {
			Utility.DebugError(ex);
			try {
				// The exception message is placed between single quotes in the alert call.
				WebHelper.CallJs(webView, "alert('"
						+ ex.getMessage() + "');");
			} catch (Exception es) {
				Utility.DebugError(es);
			}
		} finally {
			try {
				locationClient.stop();
			} catch (Exception es) {
				Utility.DebugError(es);
			}
		}
	}
}

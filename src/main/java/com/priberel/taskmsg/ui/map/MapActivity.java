/*
 * Shows one marker on a Baidu map at coordinates passed in the launching Intent. Depending on the
 * app's intranet flag, it then either loads offline map packages or lets the user hand off to an
 * external navigation app. onCreate reads the longitude, latitude and optional address extras,
 * converts the point when an isGCJ02 extra is present, centres the map at zoom 15 and adds the
 * marker. The route button opens a chooser that builds a direction URI for the picked app. The
 * MapView's resume, pause and destroy calls follow the activity lifecycle.
 */
package com.priberel.taskmsg.ui.map;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.baidu.mapapi.model.LatLng;
import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.LocationHelper;
import com.priberel.taskmsg.util.Utility;
import com.photoselector.util.CommonUtils;

/**
 * @ClassName: MapActivity
 * @Description: 地图显示
 * 
 */
public class MapActivity extends BaseActivity {
	MeansApplication app;
	Handler handler = null;
	MapView mMapView = null;
	BaiduMap mBaiduMap = null;
	/**
	 * Stays null unless the app is on the intranet, so importFromSDCard may only run after the
	 * intranet setup in onCreate.
	 */
	MKOfflineMap mOffline = null;

	// 经纬度
	private double longitude, latitude;
	private String address;
	/**
	 * The displayed point; the Baidu navigation URI reads it, while the Amap URI uses the raw
	 * latitude and longitude fields.
	 */
	private LatLng curLatLng;
	private Button btnRoute;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = Utility.GetApplication(this);

		setContentView(R.layout.activity_map);
		handler = new Handler();

		Intent intent = getIntent();
		// Missing extras default to 0, so a launch without coordinates centres on (0, 0).
		longitude = intent.getDoubleExtra("longitude", 0);
		latitude = intent.getDoubleExtra("latitude", 0);
		curLatLng = new LatLng(latitude, longitude);
		if (intent.hasExtra("address")) {
			address = intent.getStringExtra("address");
		}

		if (intent.hasExtra("isGCJ02")) {
			// Only the presence of the extra is checked, never its value, and the converted point
			// replaces the one built above.
			curLatLng = LocationHelper.convertLocation(longitude, latitude, null);
		}

		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.showZoomControls(true);
		btnRoute = (Button) findViewById(R.id.btn_more1);
		
		Button buttonMore = (Button) findViewById(R.id.btn_more);
		// On the intranet the route button is hidden even when isGCJ02 is present; off the
		// intranet it only becomes visible, labelled for navigation, when isGCJ02 is present.
		if (app.isIntranet()) {
			buttonMore.setVisibility(View.VISIBLE);
			btnRoute.setVisibility(View.GONE);
		} else if (intent.hasExtra("isGCJ02")) {
			btnRoute.setText("导航");
			btnRoute.setVisibility(View.VISIBLE);
		}

		Utility.DebugMsg("-------------" + latitude + "------" + longitude);
		mBaiduMap = mMapView.getMap();

		BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_marka);
		// The starting zoom of 15 lies inside the 11 to 20 range set next.
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(curLatLng).zoom(15).build()));
		mBaiduMap.setMaxAndMinZoomLevel(20, 11);
		OverlayOptions option = new MarkerOptions().position(curLatLng).icon(bitmap);
		mBaiduMap.addOverlay(option);

		if (app.isIntranet()) {
			// 内网环境下加载离线地图
			mOffline = new MKOfflineMap();
			// Type 0 passes the state value to getUpdateInfo; types 4 and 6 only log, and every
			// other type is ignored.
			mOffline.init(new MKOfflineMapListener() {
				@Override
				public void onGetOfflineMapState(int type, int state) {
					switch (type) {
					case 0:
						// 下载进度更新
						mOffline.getUpdateInfo(state);
						break;
					case 4:
						// 版本更新提示
						Log.d("OfflineDemo", String.format("new offlinemap ver"));
						break;
					case 6:
						// 有新离线地图安装
						Utility.DebugMsg(String.format("成功导入 %d 个离线包，可以在下载管理查看", state));
						break;
					default:
						break;
					}
				}
			});
			// Runs right after init, because the import goes through the initialised mOffline.
			this.importFromSDCard();
		}
	}

	public void importFromSDCard() {
		int num = mOffline.importOfflineData();
		Utility.DebugMsg(String.format("成功导入 %d 个离线包，可以在下载管理查看", num));
	}

	@Override
	public void onBackKey() {
		goBack();
	}

	private void goBack() {
		finish();
	}

	/**
	 * 顶部工具按钮点击处理事件
	 * 
	 * @param v
	 */
	public void onToolButtonClick(View v) {
		// Two separate checks rather than else-if; since each id is distinct, at most one branch
		// fires per click.
		if (v.getId() == R.id.btn_back) {
			// 返回
			goBack();
		}
		if (v.getId() == R.id.btn_more) {
			CommonUtils.launchActivity(this, OffLineMapActivity.class);
		}else if(v.getId() == R.id.btn_more1)
		{
			onNavigation();
		}

	}

	/**
	 * 表头中间显示
	 */
	@Override
	public void changeTitle(String title) {
		TextView txtTitle = (TextView) findViewById(R.id.txt_title);
		// The title passes through Utility.ToLength with 16 as its limit before it is shown.
		txtTitle.setText(Utility.ToLength(title, 16));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The map view's own lifecycle calls mirror the activity's, here and in onResume and
		// onPause.
		mMapView.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	private void onNavigation() {
		DialogHelper helper = new DialogHelper(this);

		// List positions 0 and 1 select the Baidu and Amap branches in the listener below.
		String[] listMenu = new String[] { "百度地图", "高德地图" };

		helper.showDialogList(listMenu, new DialogHelper.OnChoiceDialogListener() {
			@Override
			public void onClick(int index) {
				if (index == 0) {
					// 跳唤起百度地图APP
					if (isInstallApp("com.baidu.BaiduMap")) {
						Intent intentIn = new Intent();
						// The destination is written as "lat,lng", so a point at 39.9, 116.4
						// yields destination=39.9,116.4.
						String end = curLatLng.latitude + "," + curLatLng.longitude;
						intentIn.setData(Uri.parse("baidumap://map/direction?destination=" + end));
						startActivity(intentIn);
					} else {
						Toast.makeText(MapActivity.this, "您尚未安装百度地图或地图版本过低", Toast.LENGTH_SHORT).show();
					}
				} else if (index == 1) {
					// 高德地图
					if (isInstallApp("com.autonavi.minimap")) {
						Intent intentIn = new Intent();
						intentIn.setAction(Intent.ACTION_VIEW);
						intentIn.addCategory(Intent.CATEGORY_DEFAULT);
						String addressStr="";
						if (!TextUtils.isEmpty(address)) {
							// The dname parameter is added only for a non-empty address; with
							// none, the URI ends "&dlon=116.4&dev=0&t=0" for longitude 116.4.
							addressStr = "&dname=" + address;
						}
						Uri uri = Uri.parse("amapuri://route/plan/?sourceApplication=appname&dlat=" + latitude + "&dlon=" + longitude
								+ addressStr + "&dev=0&t=0");
						intentIn.setData(uri);
						// Limiting the Intent to the Amap package stops any other app from
						// handling the amapuri scheme.
						intentIn.setPackage("com.autonavi.minimap");
						startActivity(intentIn);
					} else {
						Toast.makeText(MapActivity.this, "您尚未安装高德地图或地图版本过低", Toast.LENGTH_SHORT).show();
					}
				}else if (index == 2) {
					//腾讯地图
					if (!isInstallApp("com.autonavi.minimap")) {
						Intent intentIn = new Intent();
						intentIn.setAction(Intent.ACTION_VIEW);
						intentIn.addCategory(Intent.CATEGORY_DEFAULT);
						Uri uri = Uri.parse("qqmap://map/routeplan?type=drive&tocoord=" + latitude + "," + longitude);
						intentIn.setData(uri);
					} else {
						Toast.makeText(MapActivity.this, "您尚未安装腾讯地图或地图版本过低", Toast.LENGTH_SHORT).show();
					}
				}

			}
		});
	}

	/**
	 * 指定包名的程序是否已安装
	 * 
	 * @param pkgName
	 * 
	 * @return true则安装，否则没有安装
	 */
	private boolean isInstallApp(String pkgName) {
		PackageInfo packageInfo;
		try {
			// Throws when the package is absent; the catch turns any exception into a null result,
			// so the method returns false.
			packageInfo = getPackageManager().getPackageInfo(pkgName, 0);
		} catch (Exception e) {
			packageInfo = null;
			e.printStackTrace();
		}

		return packageInfo != null;
	}
}

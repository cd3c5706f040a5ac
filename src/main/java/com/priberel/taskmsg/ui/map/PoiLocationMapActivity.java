/*
 * Lets the user pick a location on a Baidu map and returns it to the caller as JSON. onCreate
 * builds the views and starts a one-shot location request. MapLocation handles the first fix: it
 * centres the map, places the markers and inserts the device's own position as entry 0 of pois,
 * then starts a nearby POI search whose results onGetPoiResult appends to pois. List taps move the
 * selection and the marker, typed text filters pois into searchLists, and the OK button serialises
 * the selected entry as the activity result.
 */
package com.priberel.taskmsg.ui.map;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.LocationHelper;
import com.priberel.taskmsg.util.PositionUtil;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own POI search listener and as the text watcher of et_search; the watcher is
 * attached only once a location fix has arrived.
 */
public class PoiLocationMapActivity extends BaseActivity implements OnGetPoiSearchResultListener,TextWatcher{

	private Handler handler = null;
	private BaiduMap mBaiduMap = null;
	private MapView mMapView = null;
	private MKOfflineMap mOffline = null;
	/**
	 * Backs listview_pos; index 0 is always the "我的位置" entry for the device itself, because it is
	 * added before any search result is appended.
	 */
	private List<PoiBean> pois;
	private MapLocationAdapter adapter;
	private ListView listview_pos;
	private ListView listview_search;
	private Button btn_ok;
	private LinearLayout ll_pos;
	private LinearLayout ll_ss;
	private EditText et_search;
	private List<PoiBean> searchLists;
	private MapLocationAdapter searchAdapter;
	private PoiSearch poiSearch;
	private ImageView icon_delete;
	/**
	 * Created only in onReceiveLocation; the list click handlers move it, so they rely on a fix
	 * having arrived first.
	 */
	Marker markerA;
	/**
	 * Map-coordinate centre from the fix, reused for entry 0 instead of that entry's raw latitude
	 * and longitude.
	 */
	private LatLng llcent;
	private ProgressBar progress;
	/**
	 * Index into pois of the entry the OK button returns; it starts at 0, the device's own
	 * position.
	 */
	private int poiPosition = 0;
	private int searchPosition = 0;

	private final String keyword = "房子";
	private final int pageCapacity = 50;
	/**
	 * Page 0 is the first page of nearby results, holding at most pageCapacity (50) entries.
	 */
	private final int pageNum = 0;
	/**
	 * Stays 0 unless the caller passes a "radius" extra; with 0 the search area is hidden and the
	 * progress bar is not shown.
	 */
	private int radius = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poi_location_activity);
		Intent intent = getIntent();
		if(intent.hasExtra("radius"))
			radius = intent.getIntExtra("radius", 1000);
		handler = new Handler();
		pois = new ArrayList<PoiBean>();
		searchLists = new ArrayList<PoiBean>();
		mMapView = (MapView) findViewById(R.id.mapView);
		mMapView.showZoomControls(true);		
		btn_ok = (Button)findViewById(R.id.btn_ok);
		et_search =(EditText)findViewById(R.id.et_search);
		ll_pos = (LinearLayout)findViewById(R.id.ll_pos);
		ll_ss = (LinearLayout)findViewById(R.id.ll_ss);
		progress = (ProgressBar)findViewById(R.id.progress);
		icon_delete = (ImageView)findViewById(R.id.icon_delete);
		listview_pos = (ListView) findViewById(R.id.listview_pos);
		listview_search = (ListView) findViewById(R.id.listview_search);
		if(radius ==0){
			ll_ss.setVisibility(View.GONE);
		}
		adapter = new MapLocationAdapter(this,pois);
		listview_pos.setAdapter(adapter);
		searchAdapter = new MapLocationAdapter(this, searchLists);
		listview_search.setAdapter(searchAdapter);
		onClicklistener();
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMapStatus(MapStatusUpdateFactory
				.newMapStatus(new MapStatus.Builder().zoom(15).build()));
		// Initial zoom 15 sits inside the allowed range of 11 to 20.
		mBaiduMap.setMaxAndMinZoomLevel(20f, 11f);
		// The listener stops the client after its first callback, so each start yields a single
		// fix.
		LocationClient client = LocationHelper.GetLocationClient(this, 0,
				true);
		MapLocation cll = new MapLocation(client,
				UIHelper.showLoadingDialog(this, "正在获取位置，请稍候...."));
		client.registerLocationListener(cll);
		client.start();
		// Offline map data is imported only in intranet mode; the listener asks for update info on
		// type 0, logs on type 4 and ignores other types.
		if (app.isIntranet()) {
			mOffline = new MKOfflineMap();
			mOffline.init(new MKOfflineMapListener() {
				public void onGetOfflineMapState(int type, int state) {
					switch (type) {
					case 0: {
						mOffline.getUpdateInfo(state);
					}
						break;
					case 4:
						Log.d("OfflineDemo",
								String.format("new offlinemap ver"));
						break;
					default:
						break;
					}
				}
			});
			importFromSDCard();
		}
	}

	/**
	 * 导入已下载到本地的离线地图数据
	 * 
	 */
	public void importFromSDCard() {
		mOffline.importOfflineData();
		
	}
	/***
	 * 监听
	 */
	private void onClicklistener() {
		listview_pos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int postion, long arg3) {
				// Only one entry may be checked at a time, so all checks are cleared before the
				// tapped one is set.
				for (PoiBean pb : pois) {
					if (pb.isChecked()) {
						pb.setChecked(false);
					}
				}
				poiPosition = postion;
				pois.get(postion).setChecked(true);
				adapter.notifyDataSetChanged();
				LatLng ll = llcent;
				// Row 0 is the device's own position, which uses the converted centre rather than
				// its stored raw coordinates.
				if(postion!=0){
					ll = new LatLng(pois.get(postion).getLatitude(),
							pois.get(postion).getLongitude());
				}
				MapStatusUpdate u = MapStatusUpdateFactory
						.newLatLng(ll);
				mBaiduMap.animateMapStatus(u);
				markerA.setPosition(ll);
			}
		});

		listview_search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View view,
					int postion, long arg3) {
				// Selects every pois entry whose name equals the tapped search row; with duplicate
				// names poiPosition ends on the last match.
				for(int i=0;i<pois.size();i++){
					PoiBean pb = pois.get(i);
					if (searchLists.get(postion).getName().equals(pb.getName())) {
						pb.setChecked(true);
						poiPosition = i;
						LatLng ll = llcent;
						if(!pb.getName().equals("我的位置")){
							ll = new LatLng(pb.getLatitude(),
									pb.getLongitude());
						}
						MapStatusUpdate u = MapStatusUpdateFactory
								.newLatLng(ll);
						mBaiduMap.animateMapStatus(u);
						markerA.setPosition(ll);
					} else {
						pb.setChecked(false);
					}
				}
				icon_delete.setVisibility(View.GONE);
				listview_pos.smoothScrollToPosition(poiPosition);
				// Clearing the text fires afterTextChanged, which hides the search list and shows
				// the main list again.
				et_search.setText("");
			}
		});

		icon_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				et_search.setText("");
			}
		});
	}

	/**
	 * 按关键字筛选已加载的位置
	 */
	private void searchNeayBy(String key) {
		// Matching is a case-sensitive substring test on address or name; an empty key restores
		// the full list and empties the results.
		if(!TextUtils.isEmpty(key)){
			ll_pos.setVisibility(View.GONE);
			listview_search.setVisibility(View.VISIBLE);
			searchLists.clear();
			// Filters the in-memory list only; no new network search is made.
			List<PoiBean> lists = pois;
			for(PoiBean bean:lists){
				if(bean.getAddrStr().contains(key)||bean.getName().contains(key)){
					searchLists.add(bean);
				}
			}
			searchAdapter.notifyDataSetChanged();
		}else{
			ll_pos.setVisibility(View.VISIBLE);
			listview_search.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
			searchLists.clear();
			searchAdapter.notifyDataSetChanged();
		}
	}
	
	class MapLocation implements BDLocationListener {

		LocationClient client;
		private ProgressDialog pd;

		public MapLocation(LocationClient client, ProgressDialog pd) {
			this.client = client;
			this.pd = pd;
		}

		@Override
		public void onReceiveLocation(BDLocation bdLocation) {
			try {
				// The dialog is dismissed through the handler, whether or not the fix is valid.
				if (pd != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd,
									PoiLocationMapActivity.this);
						}
					});
				}
				// A fix of (Double.MIN_VALUE, Double.MIN_VALUE) or (0, 0) is treated as invalid;
				// the exception ends in the catch, which shows its message as a toast.
				if ((bdLocation.getLatitude() == Double.MIN_VALUE && bdLocation
						.getLongitude() == Double.MIN_VALUE)
						|| (bdLocation.getLatitude() == 0 && bdLocation
								.getLongitude() == 0)) {
					throw new Exception("0,位置返回结果无效");
				}
				int locType = bdLocation.getLocType();
				// Only GPS, network, cache and offline fixes are used; other types skip the map
				// update, but the client is still stopped in finally.
				if (locType == BDLocation.TypeGpsLocation
						|| locType == BDLocation.TypeNetWorkLocation
						|| locType == BDLocation.TypeCacheLocation
						|| locType == BDLocation.TypeOffLineLocation) {
					LatLng cenpt = LocationHelper.convertLocation(
							bdLocation.getLongitude(),
							bdLocation.getLatitude(), null);
					MapStatus mMapStatus = new MapStatus.Builder()
							.target(cenpt).zoom(15).build();
					// 定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
					MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
							.newMapStatus(mMapStatus);
					// 改变地图状态
					mBaiduMap.setMapStatus(mMapStatusUpdate);
					// Clearing removes overlays from any earlier fix before the two markers are
					// added again.
					mBaiduMap.clear();
					// 构建Marker图标
					BitmapDescriptor bitmap = BitmapDescriptorFactory
							.fromResource(R.drawable.point);
					// 构建MarkerOption，用于在地图上添加Marker
					OverlayOptions option = new MarkerOptions()
							.position(cenpt).icon(bitmap);
					// 在地图上添加Marker，并显示
					mBaiduMap.addOverlay(option);
					OverlayOptions ooA = new MarkerOptions()
					.position(cenpt).icon(
							BitmapDescriptorFactory
									.fromResource(R.drawable.icon_marka));
					markerA = (Marker) (mBaiduMap.addOverlay(ooA));
					llcent = cenpt;
					// Registered here so filtering can only begin once pois holds the own-location
					// entry.
					et_search.addTextChangedListener(PoiLocationMapActivity.this);
					PoiBean bean = new PoiBean();
					bean.setAddrStr(bdLocation.getAddrStr());
					bean.setName("我的位置");
					bean.setChecked(true);
					bean.setLongitude(bdLocation.getLongitude());
					bean.setLatitude(bdLocation.getLatitude());
					// Stores the raw fix coordinates; onToolButtonClick skips conversion for this
					// entry by its name.
					pois.add(bean);
					// The search starts only after this entry is added, so results always follow
					// it at index 1 and later.
					handler.post(new Runnable() {
						@Override
						public void run() {
							btn_ok.setVisibility(View.VISIBLE);
							adapter.notifyDataSetChanged();
							if(radius != 0)
								progress.setVisibility(View.VISIBLE);
							// 搜索附近的房子
							poiSearch = PoiSearch.newInstance();
							poiSearch.setOnGetPoiSearchResultListener(PoiLocationMapActivity.this);
							PoiNearbySearchOption poiNearbySearchOption = new PoiNearbySearchOption();
							poiNearbySearchOption.keyword(keyword);
							poiNearbySearchOption.location(llcent);
							poiNearbySearchOption.radius(radius);
							poiNearbySearchOption.pageCapacity(pageCapacity);
							poiNearbySearchOption.pageNum(pageNum);
							poiSearch.searchNearby(poiNearbySearchOption);
						}
					});
				}
			} catch (Exception e) {
				try {
					ApplicationHelper.toastLong(PoiLocationMapActivity.this,
							"获取位置信息失败：" + e.getMessage());
				} catch (Exception e2) {
					Utility.DebugError(e2);
				}
			} finally {
				// Runs on success and on failure, which makes the listener one-shot; errors from
				// stop are ignored.
				try {
					client.stop();
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public void onGetPoiResult(PoiResult result) {
		progress.setVisibility(View.GONE);
		// A null result or RESULT_NOT_FOUND hides the search area; any other error code besides
		// NO_ERROR only hides the progress bar.
		if(result == null || result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND){
			//未找到数据
			ll_ss.setVisibility(View.GONE);
            return;
        }
        if(result.error == SearchResult.ERRORNO.NO_ERROR){
        	if((result != null)&&(result.getAllPoi() != null)&&(result.getAllPoi().size()>0)){
        		// Results are appended on the handler's thread unchecked, so the existing
        		// selection and poiPosition stay valid.
        		handler.post(new Runnable() {
					@Override
					public void run() {
						List<PoiInfo> poiInfos = result.getAllPoi();
						for(PoiInfo info : poiInfos){
							PoiBean bean = new PoiBean();
							bean.setAddrStr(info.address);
							bean.setName(info.name);
							bean.setChecked(false);
							bean.setLatitude(info.location.latitude);
							bean.setLongitude(info.location.longitude);
							pois.add(bean);
						}
						adapter.notifyDataSetChanged();
					}
				});
        	}
            return;
        }
		
	}

	@Override
	public void onGetPoiDetailResult(PoiDetailResult result) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// 在本地已加载的数据中查找
		if(et_search.getText().toString().trim().equals("")){
			icon_delete.setVisibility(View.GONE);
			searchNeayBy("");
		}else{
			icon_delete.setVisibility(View.VISIBLE);
			searchNeayBy(et_search.getText().toString());
		}
	}

	@Override
	public void onBackKey() {
		goBack();
	}

	private void goBack() {
		finish();
	}

	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
		} else if (v.getId() == R.id.btn_ok) {
			// pois is empty only before a valid fix, in which case a toast is shown instead of
			// returning.
			if (pois.size() > 0) {
				PoiBean bean = pois.get(poiPosition);
				// Search results are converted from BD-09 to GCJ-02 and written back into the bean
				// before serialising; the own-location entry keeps its raw fix coordinates.
				if(!bean.getName().equals("我的位置")){
					Gps gps  = PositionUtil.bd09_To_Gcj02(bean.getLatitude(),bean.getLongitude());
					bean.setLongitude(gps.getWgLon());
					bean.setLatitude(gps.getWgLat());
				}
				// The caller receives the whole PoiBean as JSON under the "location" extra with
				// RESULT_OK.
				String locationJson = Utility.CreateGson().toJson(bean);
				Intent intent = new Intent();
				intent.putExtra("location", locationJson);
				setResult(Activity.RESULT_OK, intent);
				goBack();
			} else {
				Toast.makeText(this, "未找到定位信息", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The MapView lifecycle calls follow the activity's own onDestroy, onResume and onPause.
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
}

/*
 * Shows a map, asks for one location fix and hands it back to the calling screen. onCreate starts
 * the location client with a loading dialog, then sets the map to zoom 15 within levels 11 to 20.
 * When the app is on an intranet, it also imports offline map data. When a fix arrives,
 * MapLocation closes the dialog and rejects empty coordinates. For a fix of an accepted type it
 * centers the map on the converted point with a single marker, stores the location as JSON and
 * shows the address and OK button. The client is stopped after the first callback whatever the
 * result, and OK returns the JSON under the "location" extra with RESULT_OK.
 */
package com.priberel.taskmsg.ui.map;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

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
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.bean.Location;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.LocationHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;

public class ActivityLocationMap extends BaseActivity {
    /**
     * Created in onCreate and used to post the dialog dismissal and view updates from the location
     * callback onto the thread that created it.
     */
    Handler handler = null;
    MapView mMapView = null;
    BaiduMap mBaiduMap = null;
    MeansApplication app;
    private Button btn_ok;
    private TextView tv_addr;
    MKOfflineMap mOffline = null;

    /**
     * Stays null until a fix of an accepted type has been converted and serialized.
     */
    private String locationJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocationClient locationClient = LocationHelper.GetLocationClient(this, 0, true);
        MapLocation cll = new MapLocation(locationClient, UIHelper.showLoadingDialog(this, "正在获取位置，请稍候...."));
        // The listener is registered before start so the first reported fix reaches it.
        locationClient.registerLocationListener(cll);
        locationClient.start();


        this.app = Utility.GetApplication(this);

        setContentView(R.layout.activity_location_map);


        this.handler = new Handler();

        this.mMapView = (MapView) findViewById(R.id.bmapView);
        this.mMapView.showZoomControls(true);

        this.btn_ok = (Button) findViewById(R.id.btn_ok);
        this.tv_addr = (TextView) findViewById(R.id.tv_addr);

        this.mBaiduMap = this.mMapView.getMap();
        this.mBaiduMap.setMapStatus(MapStatusUpdateFactory
                .newMapStatus(new MapStatus.Builder().zoom(15.0F).build()));
        // Zoom is limited to levels 11 through 20; both the initial view and the centered view use
        // 15.
        this.mBaiduMap.setMaxAndMinZoomLevel(20.0F, 11F);

        // Offline map data is set up and imported only when the application reports an intranet
        // setup.
        if (this.app.isIntranet()) {
            this.mOffline = new MKOfflineMap();
            this.mOffline.init(new MKOfflineMapListener() {
                @Override
                public void onGetOfflineMapState(int type, int state) {
                    switch (type) {
                        case 0:
                            mOffline.getUpdateInfo(state);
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
     * Relies on mOffline, which exists only after the intranet branch of onCreate has run.
     */
    public void importFromSDCard() {
        this.mOffline.importOfflineData();
    }

    @Override
    public void onBackKey() {
        goBack();
    }

    private void goBack() {
        finish();
    }

    /**
     * The two checks are independent. Back finishes without setting a result, so the caller
     * receives the default cancelled result.
     */
    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        }
        // Returns whatever locationJson holds at the moment OK is pressed.
        if (v.getId() == R.id.btn_ok) {
            Intent intent = new Intent();
            intent.putExtra("location", this.locationJson);
            setResult(RESULT_OK, intent);
            goBack();
        }
    }

    @Override
    public void changeTitle(String title) {
        TextView txtTitle = (TextView) findViewById(R.id.txt_title);
        txtTitle.setText(Utility.ToLength(title, 16));
    }

    /**
     * The MapView is given the activity's destroy, resume and pause calls so its rendering follows
     * the activity's lifecycle.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.mMapView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.mMapView.onPause();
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

            // Dismissal is posted first, so the dialog closes even when the fix is then rejected.
            try {
                if (pd != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, ActivityLocationMap.this);
                        }
                    });
                }

                // A fix whose latitude and longitude are both Double.MIN_VALUE, or both zero, is
                // treated as invalid. The exception's message is shown in the toast below.
                if ((bdLocation.getLatitude() == Double.MIN_VALUE
                        && bdLocation.getLongitude() == Double.MIN_VALUE)
                        || (bdLocation.getLatitude() == 0.0f
                        && bdLocation.getLongitude() == 0.0f)) {
                    throw new Exception("0,位置返回结果无效");
                }

                int locType = bdLocation.getLocType();

                // Only GPS, network, cache and offline fix types update the map. Any other type
                // leaves it unchanged, and the finally block still stops the client, so no further
                // fix is requested.
                if ((locType == BDLocation.TypeGpsLocation)
                        || (locType == BDLocation.TypeNetWorkLocation)
                        || (locType == BDLocation.TypeCacheLocation)
                        || (locType == BDLocation.TypeOffLineLocation)) {


                    // ---------------------坐标转换----------------------
                    LatLng cenpt = LocationHelper.convertLocation(bdLocation.getLongitude(), bdLocation.getLatitude(), null);
                    // ---------------------地图中心点设置----------------------
                    MapStatus mMapStatus = new MapStatus.Builder().target(cenpt).zoom(15).build();
                    // //定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
                    MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
                    ActivityLocationMap.this.mBaiduMap.setMapStatus(mMapStatusUpdate);
                    // Clearing after moving the map removes earlier overlays, so exactly one
                    // marker is shown.
                    ActivityLocationMap.this.mBaiduMap.clear();
                    BitmapDescriptor bitmap = BitmapDescriptorFactory
                            .fromResource(R.drawable.icon_marka);
                    // 构建MarkerOption，用于在地图上添加Marker
                    OverlayOptions option = new MarkerOptions().position(cenpt)
                            .icon(bitmap);
                    // 在地图上添加Marker，并显示
                    ActivityLocationMap.this.mBaiduMap.addOverlay(option);

                    // The app's own Location bean is filled from the fix and serialized; this JSON
                    // is what OK returns.
                    Location location = new Location();
                    location.initFromBDLocation(bdLocation);
                    Gson gson = Utility.CreateGson();
                    locationJson = gson.toJson(location);

                    // The address and the OK button appear only after a fix has been accepted.
                    ActivityLocationMap.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            tv_addr.setText(bdLocation.getAddrStr());
                            btn_ok.setVisibility(View.VISIBLE);
                        }
                    });


                }
            } catch (Exception ex) {
                // Showing the toast is itself guarded, and its failure is only logged.
                try {
                    ApplicationHelper.toastLong(ActivityLocationMap.this , "获取位置信息失败：" + ex.getMessage());
                } catch (Exception e) {
                    Utility.DebugError(e);
                }
            } finally {
                // Stopping in finally makes the listener one-shot whatever the outcome, and any
                // error from stop is ignored.
                try {
                    client.stop();
                } catch (Exception ex) {

                }
            }
        }

    }

}

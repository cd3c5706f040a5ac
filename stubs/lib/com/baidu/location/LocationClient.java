/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves. The location device and Baidu's
 * positioning service are not rebuilt. start() and requestOfflineLocation() answer every registered listener on the
 * main thread with:
 *  - the location given by the setting "baidu.location" (a Java system property "lat|lon[|address]", in GCJ-02 as the
 *    SDK reports it; loc type TypeCacheLocation), or else
 *  - the last fix the platform's LocationManager holds (gps: TypeGpsLocation, network: TypeNetWorkLocation, converted
 *    from WGS-84 to GCJ-02 like the SDK's default coordinates), or else
 *  - a failure (TypeCriteriaException, latitude and longitude Double.MIN_VALUE, as the SDK answers).
 * With a scan span of 1000 ms or more it answers again every span until stop().
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable locate = new Runnable() {
        @Override
        public void run() {
            BDLocation loc = locate();
            for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) l.onReceiveLocation(loc);
            if (started && option.scanSpan >= 1000) handler.postDelayed(this, option.scanSpan);
        }
    };

    public LocationClient(Context context) {
        this.context = context;
    }

    public void setLocOption(LocationClientOption option) {
        if (option != null) this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void start() {
        if (started) return;
        started = true;
        handler.post(locate);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(locate);
    }

    public int requestOfflineLocation() {
        if (!started) return 1;
        handler.post(new Runnable() {
            @Override
            public void run() {
                BDLocation loc = locate();
                for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) l.onReceiveLocation(loc);
            }
        });
        return 0;
    }

    private BDLocation locate() {
        BDLocation res = new BDLocation();
        String set = System.getProperty("baidu.location");
        if (set != null && !set.trim().isEmpty()) {
            String[] p = set.split("\\|");
            try {
                res.setLatitude(Double.parseDouble(p[0].trim()));
                res.setLongitude(Double.parseDouble(p[1].trim()));
                res.setLocType(BDLocation.TypeCacheLocation);
                if (option.needAddress && p.length > 2) res.setAddrStr(p[2]);
                return res;
            } catch (RuntimeException e) {
                // a malformed setting counts as no setting
            }
        }
        Location fix = null;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (option.mode != LocationClientOption.LocationMode.Battery_Saving)
                fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (fix == null) fix = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (RuntimeException e) {
            fix = null; // no permission or no location service
        }
        if (fix == null) {
            res.setLatitude(Double.MIN_VALUE);
            res.setLongitude(Double.MIN_VALUE);
            res.setLocType(BDLocation.TypeCriteriaException);
            return res;
        }
        LatLng gcj = CoordinateConverter.wgs84ToGcj02(new LatLng(fix.getLatitude(), fix.getLongitude()));
        res.setLatitude(gcj.latitude);
        res.setLongitude(gcj.longitude);
        res.setLocType(LocationManager.GPS_PROVIDER.equals(fix.getProvider()) ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation);
        return res;
    }
}

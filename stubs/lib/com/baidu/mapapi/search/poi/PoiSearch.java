/*
 * Stand-in for the Baidu search SDK (com.baidu.mapapi.search), which no registry serves. Baidu's place database is
 * not rebuilt: a nearby search answers, on the main thread, from the places given by the setting "baidu.poi" (a Java
 * system property, entries separated by ';', each "name|address|latitude|longitude" in BD-09 as the SDK reports
 * them). The places within the radius of the search centre (a radius of 0 or less: all), nearest first, paged by
 * pageNum/pageCapacity, are the answer; the keyword is not interpreted (the configured places stand for Baidu's
 * category index). No place found: RESULT_NOT_FOUND.
 */
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoiSearch {
    private OnGetPoiSearchResultListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private PoiSearch() {
    }

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    public boolean searchNearby(PoiNearbySearchOption option) {
        if (option == null || option.location == null || option.pageCapacity <= 0 || option.pageNum < 0) return false;
        final LatLng c = option.location;
        final List<PoiInfo> found = new ArrayList<PoiInfo>();
        String set = System.getProperty("baidu.poi", "");
        for (String entry : set.split(";")) {
            String[] p = entry.split("\\|");
            if (p.length < 4) continue;
            try {
                PoiInfo info = new PoiInfo();
                info.name = p[0].trim();
                info.address = p[1].trim();
                info.location = new LatLng(Double.parseDouble(p[2].trim()), Double.parseDouble(p[3].trim()));
                if (option.radius <= 0 || distance(c, info.location) <= option.radius) found.add(info);
            } catch (NumberFormatException e) {
                // skip a malformed entry
            }
        }
        Collections.sort(found, new Comparator<PoiInfo>() {
            @Override
            public int compare(PoiInfo a, PoiInfo b) {
                return Double.compare(distance(c, a.location), distance(c, b.location));
            }
        });
        int from = Math.min(found.size(), option.pageNum * option.pageCapacity);
        final List<PoiInfo> page = new ArrayList<PoiInfo>(found.subList(from, Math.min(found.size(), from + option.pageCapacity)));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onGetPoiResult(new PoiResult(page.isEmpty()
                        ? SearchResult.ERRORNO.RESULT_NOT_FOUND : SearchResult.ERRORNO.NO_ERROR, page.isEmpty() ? null : page));
            }
        });
        return true;
    }

    /** Great-circle distance in metres. */
    private static double distance(LatLng a, LatLng b) {
        double la1 = Math.toRadians(a.latitude), la2 = Math.toRadians(b.latitude);
        double dLa = la2 - la1, dLo = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLa / 2) * Math.sin(dLa / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
        return 2 * 6378137.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}

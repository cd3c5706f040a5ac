/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves. Map rendering (tiles, vector data) is
 * not rebuilt: the view is an empty area holding its BaiduMap (status and overlays are kept, nothing is drawn).
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final BaiduMap map = new BaiduMap();
    private boolean zoomControls = true;
    private boolean paused, destroyed;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showZoomControls(boolean show) {
        zoomControls = show;
    }

    public BaiduMap getMap() {
        return map;
    }

    public void onResume() {
        paused = false;
    }

    public void onPause() {
        paused = true;
    }

    public void onDestroy() {
        destroyed = true;
        map.clear();
    }
}

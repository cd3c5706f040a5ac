/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves: the map model behind a MapView. It
 * keeps the map status (centre, zoom within the allowed levels) and the overlays; nothing is drawn.
 */
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    private MapStatus status = new MapStatus(null, 12f);
    private float maxZoom = 21f, minZoom = 3f;
    private final List<Overlay> overlays = new ArrayList<Overlay>();

    BaiduMap() {
    }

    public void setMapStatus(MapStatusUpdate update) {
        if (update == null) return;
        MapStatus s = update.apply(status);
        status = new MapStatus(s.target, Math.max(minZoom, Math.min(maxZoom, s.zoom)));
    }

    public void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    public void setMaxAndMinZoomLevel(float max, float min) {
        if (max < min) return;
        maxZoom = max;
        minZoom = min;
        status = new MapStatus(status.target, Math.max(minZoom, Math.min(maxZoom, status.zoom)));
    }

    public void clear() {
        for (Overlay o : overlays) o.removed = true;
        overlays.clear();
    }

    public Overlay addOverlay(OverlayOptions options) {
        if (options == null) return null;
        Overlay o = options.create();
        overlays.add(o);
        return o;
    }
}

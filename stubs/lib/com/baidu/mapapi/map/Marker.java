/* Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves: a marker overlay (position and icon). */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
    LatLng position;
    final BitmapDescriptor icon;

    Marker(LatLng position, BitmapDescriptor icon) {
        this.position = position;
        this.icon = icon;
    }

    public void setPosition(LatLng position) {
        if (position == null) throw new IllegalArgumentException("position can not be null");
        this.position = position;
    }
}

/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves. Offline map data (Baidu's city
 * packages) is not rebuilt: there is no package, so getUpdateInfo finds none and importOfflineData imports none.
 */
package com.baidu.mapapi.map.offline;

public class MKOfflineMap {
    private MKOfflineMapListener listener;

    public MKOfflineMap() {
    }

    public boolean init(MKOfflineMapListener listener) {
        this.listener = listener;
        return true;
    }

    public MKOLUpdateElement getUpdateInfo(int cityId) {
        return null;
    }

    public int importOfflineData() {
        return 0;
    }
}

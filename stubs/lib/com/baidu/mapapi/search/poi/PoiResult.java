/* Stand-in for the Baidu search SDK (com.baidu.mapapi.search), which no registry serves: the places a search found. */
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class PoiResult extends SearchResult {
    private final List<PoiInfo> pois;

    PoiResult(ERRORNO error, List<PoiInfo> pois) {
        this.error = error;
        this.pois = pois;
    }

    public List<PoiInfo> getAllPoi() {
        return pois;
    }
}

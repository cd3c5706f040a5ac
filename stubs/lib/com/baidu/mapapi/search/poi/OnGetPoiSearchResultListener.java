/* Stand-in for the Baidu search SDK (com.baidu.mapapi.search), which no registry serves: the search callbacks. */
package com.baidu.mapapi.search.poi;

public interface OnGetPoiSearchResultListener {
    void onGetPoiResult(PoiResult result);

    void onGetPoiDetailResult(PoiDetailResult result);
}

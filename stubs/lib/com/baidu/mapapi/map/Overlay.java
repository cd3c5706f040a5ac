/* Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves: something added to a BaiduMap. */
package com.baidu.mapapi.map;

public class Overlay {
    boolean removed;

    Overlay() {
    }
}

/* Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves: the state of one offline-map package. */
package com.baidu.mapapi.map.offline;

public class MKOLUpdateElement {
    MKOLUpdateElement() {
    }
}

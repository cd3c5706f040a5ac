/*
 * Baidu location listener whose callback does nothing with each delivered location.
 */
package com.priberel.taskmsg.util;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;

public class BlankLocationListener implements BDLocationListener {

    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
    }
}

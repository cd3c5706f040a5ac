/* Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves: the options of a LocationClient. */
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy, Battery_Saving }

    LocationMode mode = LocationMode.Hight_Accuracy;
    boolean ignoreCacheException = true;
    int scanSpan;
    boolean needAddress;

    public LocationClientOption() {
    }

    public void setLocationMode(LocationMode mode) {
        this.mode = mode;
    }

    public void SetIgnoreCacheException(boolean ignore) {
        this.ignoreCacheException = ignore;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }
}

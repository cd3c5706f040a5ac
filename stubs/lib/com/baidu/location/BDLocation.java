/*
 * Stand-in for the Baidu location SDK (com.baidu.location.BDLocation), which no registry serves.
 * A plain data holder for one located position: whoever produces the location (the LocationClient stand-in,
 * from a setting or the caller) fills it with the setters; the app reads it with the getters.
 * Only the members the app calls.
 */
package com.baidu.location;

public class BDLocation {
    /** 定位结果类型：GPS定位 */
    public static final int TypeGpsLocation = 61;
    /** 定位结果类型：定位条件不满足（无定位权限、定位服务关闭等），无法定位 */
    public static final int TypeCriteriaException = 62;
    /** 定位结果类型：缓存定位 */
    public static final int TypeCacheLocation = 65;
    /** 定位结果类型：离线定位 */
    public static final int TypeOffLineLocation = 66;
    /** 定位结果类型：网络定位 */
    public static final int TypeNetWorkLocation = 161;

    private double latitude = Double.MIN_VALUE;
    private double longitude = Double.MIN_VALUE;
    private String addrStr;
    private int locType;

    public BDLocation() {
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public void setAddrStr(String addrStr) {
        this.addrStr = addrStr;
    }

    public int getLocType() {
        return locType;
    }

    public void setLocType(int locType) {
        this.locType = locType;
    }
}

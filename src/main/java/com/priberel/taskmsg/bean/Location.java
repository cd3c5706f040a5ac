package com.priberel.taskmsg.bean;

import com.baidu.location.BDLocation;

/**
 * 位置信息（传给网页、地图和聊天的位置消息）
 */
public class Location {
    // 纬度
    private double latitude;
    // 经度
    private double longitude;
    // 地址
    private String addrStr;
    // 位置名称
    private String name;

    /**
     * 从百度定位结果初始化
     */
    public void initFromBDLocation(BDLocation bdLocation) {
        this.latitude = bdLocation.getLatitude();
        this.longitude = bdLocation.getLongitude();
        this.addrStr = bdLocation.getAddrStr();
        this.name = "我的位置";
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

package com.priberel.taskmsg.util;

import com.priberel.taskmsg.ui.map.Gps;

/**
 * 坐标系转换
 */
public class PositionUtil {
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    /**
     * 百度坐标(BD-09) 转为 火星坐标(GCJ-02)
     * @param bdLat 百度纬度
     * @param bdLon 百度经度
     * @return 火星坐标
     */
    public static Gps bd09_To_Gcj02(double bdLat, double bdLon) {
        double x = bdLon - 0.0065;
        double y = bdLat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        double ggLon = z * Math.cos(theta);
        double ggLat = z * Math.sin(theta);
        return new Gps(ggLat, ggLon);
    }
}

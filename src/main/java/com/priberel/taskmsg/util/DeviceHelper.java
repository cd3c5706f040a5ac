package com.priberel.taskmsg.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * 设备及网络信息
 */
public class DeviceHelper {

    /**
     * 设备唯一标识（IMEI，取不到时用 ANDROID_ID）
     */
    public static String GetDeviceId(Context context) {
        String id = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                id = tm.getDeviceId();
            }
        } catch (Exception e) {
            //无权限或系统不允许读取
            Utility.DebugError(e);
        }
        if (TextUtils.isEmpty(id)) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return id == null ? "" : id;
    }

    /**
     * 设备厂商，如 Xiaomi、HUAWEI、Meizu
     */
    public static String GetDeviceManufacturer() {
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
    }

    /**
     * 设备型号
     */
    public static String GetDeviceModel() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    /**
     * 系统版本，如 7.1.1
     */
    public static String GetSystemVersion() {
        return Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
    }

    /**
     * 本机IPv4地址（非回环），取不到时为空串
     */
    public static String GetIPAddress(Context context) {
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            while (nis != null && nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();
                Enumeration<InetAddress> addrs = ni.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Utility.DebugError(e);
        }
        return "";
    }

    /**
     * 当前网络类型：no（无网络）、wifi、mobile 或其它网络类型名
     */
    public static String GetNetState(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected()) {
            return "no";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return "mobile";
        }
        return info.getTypeName() == null ? "other" : info.getTypeName().toLowerCase();
    }

    /**
     * 运营商名称
     */
    public static String GetOperatorName(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String name = tm.getNetworkOperatorName();
                if (TextUtils.isEmpty(name)) {
                    name = tm.getSimOperatorName();
                }
                return name == null ? "" : name;
            }
        } catch (Exception e) {
            Utility.DebugError(e);
        }
        return "";
    }

    /**
     * 网络是否可用
     */
    public static boolean isNetworkOk(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * 是否WIFI网络
     */
    public static boolean isWifiNet(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 是否处于锁屏（或屏幕关闭）状态
     */
    public static boolean isLockScreenOn(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean locked = km != null && km.inKeyguardRestrictedInputMode();
        boolean screenOff = pm != null && !pm.isScreenOn();
        return locked || screenOff;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}

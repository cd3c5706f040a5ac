/*
 * Helpers for Baidu location and map work plus a weather lookup. GetLocationClient builds a
 * LocationClient that is not yet started; its mode and address option depend on whether the
 * application is on an intranet. GetCityCode maps a city name to a code from the bundled city XML,
 * and GetWeatherFromServer puts such a code into its request URL. convertLocation turns raw
 * coordinates into Baidu map coordinates.
 */
package com.priberel.taskmsg.util;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.priberel.taskmsg.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 地图及定位相关组件
 */
public class LocationHelper {

    /**
     * 得到百度client
     * @param context
     * @param scanSpan 定位请求间隔，大于0时生效
     * @param useGps 是否使用高精度定位
     * @return
     */
    public static LocationClient GetLocationClient(Context context, int scanSpan, boolean useGps) {
        // Using the application context keeps the client from holding on to a short-lived
        // Activity.
        LocationClient client = new LocationClient(context.getApplicationContext());
        LocationClientOption option = new LocationClientOption();

        // 如果是内网或调用的是高精度方法，则使用高精度定位模式
        if(useGps || Utility.GetApplication(context).isIntranet()){
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式
        } else{
            // 否则使用省电模式
            option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
        }
        option.SetIgnoreCacheException(false);//缓存异常处理
        // A scanSpan of 0 or less leaves the span option untouched.
        if(scanSpan > 0) {
            option.setScanSpan(scanSpan);//设置发起定位请求的间隔时间
        }
        // Address details are not asked for when the application is on an intranet.
        if(!Utility.GetApplication(context).isIntranet()){
            option.setIsNeedAddress(true);//返回的定位结果包含地址信息
        }
        // The client is returned without start() being called, so the caller must start it.
        client.setLocOption(option);
        return client;
    }

    /**
     * 从天气网站提取天气数据
     * @param cityCode
     * @return
     * @throws IOException
     */
    public static String GetWeatherFromServer(String cityCode) throws IOException {
        URL url = null;
        try {
            url = new URL("http://m.weather.com.cn/atad/" + cityCode + ".html");
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setDoInput(true);
            con.setRequestMethod("GET");
            con.setUseCaches(false);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestProperty("Charset", "utf-8");
            con.setConnectTimeout(30 * 1000);
            con.setReadTimeout(30 * 1000);
            con.connect();
            try{
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String readline = "";
                String ret = "";
                // Lines are joined with no separator, so line breaks in the reply are lost; the
                // reader uses the default charset whatever the Charset header says.
                while ((readline = br.readLine()) != null) {
                    ret += readline;
                }
                br.close();
                return ret;
            } finally{
                // finally disconnects even when reading throws; the IOException then reaches the
                // caller unchanged through the rethrow below.
                con.disconnect();
            }
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * 根据城市名获得代码
     * @param context
     * @param cityName
     * @return
     */
    public static String GetCityCode(Context context, String cityName){
        String id = null;
        XmlResourceParser xmlp = context.getResources().getXml(R.xml.city);
        try {
            while (xmlp.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (xmlp.getEventType() == XmlPullParser.START_TAG) {
                    // Each "d" element carries the code in d1 and the city name in d2; the first
                    // element whose d2 equals cityName wins.
                    if (xmlp.getName().equals("d")) {
                        id = xmlp.getAttributeValue(null, "d1");
                        String city = xmlp.getAttributeValue(null, "d2");
                        if (cityName.equals(city)) {
                            return id;
                        }
                    }
                }
                xmlp.next();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        // Reached when no name matched or parsing failed; id may hold the last code seen, but it
        // is not returned.
        return null;
    }

    /**
     * 转换GPS坐标至百度坐标
     * @param longitude
     * @return
     */
    public static LatLng convertLocation(double longitude, double latitude, String from){
        // Arguments arrive longitude first, but LatLng takes latitude first, hence the swap.
        LatLng sourceLatLng = new LatLng(latitude, longitude);
        CoordinateConverter converter  = new CoordinateConverter();
        // An empty source or "android" is treated as COMMON coordinates; any other value, for
        // example "ios", is treated as raw GPS.
        if(TextUtils.isEmpty(from) || from.equals("android")){
            converter.from(CoordinateConverter.CoordType.COMMON);
        } else{
            converter.from(CoordinateConverter.CoordType.GPS);
        }
        // sourceLatLng待转换坐标
        converter.coord(sourceLatLng);
        LatLng desLatLng = converter.convert();
        return desLatLng;
    }
}

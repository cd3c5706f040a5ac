package com.priberel.taskmsg.wxapi;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Xml;

import org.apache.http.NameValuePair;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 微信支付工具：签名、随机串、时间戳、XML报文与HTTP请求
 */
public class WxUtil {
    //微信开放平台应用ID、商户号、商户API密钥（部署时配置）
    public static final String APP_ID = "YOUR_WX_APP_ID";
    public static final String MCH_ID = "YOUR_WX_MCH_ID";
    public static final String API_KEY = "YOUR_WX_API_KEY";

    private static final SecureRandom random = new SecureRandom();

    /** 时间戳（秒） */
    public static long genTimeStamp() {
        return System.currentTimeMillis() / 1000;
    }

    /** 32位随机串 */
    public static String getNonceStr() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return hex(b, false);
    }

    /** 签名：参数按名称ASCII排序（空值与sign不参与），拼接key=商户密钥后MD5，转大写 */
    public static String getSign(List<NameValuePair> params) {
        List<NameValuePair> list = new ArrayList<NameValuePair>(params);
        Collections.sort(list, new Comparator<NameValuePair>() {
            @Override
            public int compare(NameValuePair a, NameValuePair b) {
                return a.getName().compareTo(b.getName());
            }
        });
        StringBuilder sb = new StringBuilder();
        for (NameValuePair p : list) {
            if (p.getValue() == null || p.getValue().isEmpty() || p.getName().equals("sign")) continue;
            sb.append(p.getName()).append('=').append(p.getValue()).append('&');
        }
        sb.append("key=").append(API_KEY);
        try {
            return hex(MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8")), true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** 本机IP：WiFi地址，否则第一个非回环的IPv4地址 */
    public static String getLocalIpAddress(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm == null || !wm.isWifiEnabled() ? null : wm.getConnectionInfo();
            int ip = info == null ? 0 : info.getIpAddress();
            if (ip != 0) {
                return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
            }
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en != null && en.hasMoreElements(); ) {
                for (Enumeration<InetAddress> addrs = en.nextElement().getInetAddresses(); addrs.hasMoreElements(); ) {
                    InetAddress a = addrs.nextElement();
                    if (!a.isLoopbackAddress() && a instanceof Inet4Address) return a.getHostAddress();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "127.0.0.1";
    }

    /** 参数转为微信支付的XML报文 */
    public static String toXml(List<NameValuePair> params) {
        StringBuilder sb = new StringBuilder("<xml>");
        for (NameValuePair p : params) {
            String v = p.getValue() == null ? "" : p.getValue();
            if (v.contains("<") || v.contains("&")) v = "<![CDATA[" + v.replace("]]>", "]]]]><![CDATA[>") + "]]>";
            sb.append('<').append(p.getName()).append('>').append(v).append("</").append(p.getName()).append('>');
        }
        return sb.append("</xml>").toString();
    }

    /** POST请求，返回响应内容；body的每个字符为一个字节（ISO-8859-1） */
    public static byte[] httpPost(String url, String body) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setConnectTimeout(15 * 1000);
            con.setReadTimeout(30 * 1000);
            con.setRequestProperty("Content-Type", "text/xml");
            OutputStream os = con.getOutputStream();
            os.write(body.getBytes("ISO-8859-1"));
            os.close();
            int code = con.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + con.getResponseMessage());
            }
            InputStream is = con.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = is.read(buf)) > 0; ) bos.write(buf, 0, n);
            is.close();
            return bos.toByteArray();
        } finally {
            con.disconnect();
        }
    }

    /** 解析微信支付返回的XML报文 */
    public static Map<String, String> decodeXml(String content) {
        Map<String, String> map = new HashMap<String, String>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(content));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && !"xml".equals(parser.getName())) {
                    String name = parser.getName();
                    map.put(name, parser.nextText());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    private static String hex(byte[] b, boolean upper) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format(upper ? "%02X" : "%02x", x & 0xff));
        return sb.toString();
    }
}

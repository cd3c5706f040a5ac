package com.priberel.taskmsg.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.db.Local_user;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelberia.exfilepicker.FileUtils;

//通用工具
public class Utility {
    private static final String TAG = "TaskMsg";
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final Type MAP_TYPE = new TypeToken<HashMap<String, Object>>() {}.getType();
    private static long lastClickTime = 0;
    private static Gson gson, lenientGson;

    //网页菜单可用的图标：名称 -> 图标资源
    public static HashMap<String, Integer> IconLibrary = new HashMap<String, Integer>();
    static {
        IconLibrary.put("add", android.R.drawable.ic_menu_add);
        IconLibrary.put("delete", android.R.drawable.ic_menu_delete);
        IconLibrary.put("edit", android.R.drawable.ic_menu_edit);
        IconLibrary.put("search", android.R.drawable.ic_menu_search);
        IconLibrary.put("share", android.R.drawable.ic_menu_share);
        IconLibrary.put("send", android.R.drawable.ic_menu_send);
        IconLibrary.put("save", android.R.drawable.ic_menu_save);
        IconLibrary.put("refresh", android.R.drawable.ic_menu_rotate);
        IconLibrary.put("camera", android.R.drawable.ic_menu_camera);
        IconLibrary.put("picture", android.R.drawable.ic_menu_gallery);
        IconLibrary.put("upload", android.R.drawable.ic_menu_upload);
        IconLibrary.put("info", android.R.drawable.ic_menu_info_details);
        IconLibrary.put("more", android.R.drawable.ic_menu_more);
        IconLibrary.put("close", android.R.drawable.ic_menu_close_clear_cancel);
        IconLibrary.put("location", android.R.drawable.ic_menu_mylocation);
        IconLibrary.put("call", android.R.drawable.ic_menu_call);
        IconLibrary.put("set", android.R.drawable.ic_menu_preferences);
    }

    public static MeansApplication GetApplication(Context ctx) {
        return (MeansApplication) ctx.getApplicationContext();
    }

    public static Gson CreateGson() {
        return CreateGson(false);
    }

    /**
     * 创建Gson：JSON对象读为HashMap<String,Object>，数组读为Object[]，整数读为Integer（过大时Long），其他数字读为Double
     * @param lenientDate 日期同时接受毫秒数及"yyyy-MM-dd HH:mm"、"yyyy-MM-dd"格式（登录结果等服务端对象）
     */
    public static synchronized Gson CreateGson(boolean lenientDate) {
        if (lenientDate ? lenientGson != null : gson != null)
            return lenientDate ? lenientGson : gson;
        JsonDeserializer<HashMap<String, Object>> mapReader = new JsonDeserializer<HashMap<String, Object>>() {
            @Override
            public HashMap<String, Object> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                return json.isJsonObject() ? toMap(json.getAsJsonObject()) : null;
            }
        };
        GsonBuilder builder = new GsonBuilder()
                .setDateFormat(DATE_FORMAT)
                .registerTypeAdapter(MAP_TYPE, mapReader)
                .registerTypeAdapter(HashMap.class, mapReader);
        if (lenientDate) {
            builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                @Override
                public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                    JsonPrimitive p = json.getAsJsonPrimitive();
                    if (p.isNumber())
                        return new Date(p.getAsLong());
                    String s = p.getAsString();
                    for (String f : new String[]{DATE_FORMAT, "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
                        try {
                            return new SimpleDateFormat(f).parse(s);
                        } catch (ParseException e) {
                            //试下一种格式
                        }
                    }
                    throw new JsonParseException("无法识别的日期：" + s);
                }
            });
        }
        if (lenientDate)
            return lenientGson = builder.create();
        return gson = builder.create();
    }

    private static HashMap<String, Object> toMap(JsonObject obj) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
            map.put(e.getKey(), toValue(e.getValue()));
        }
        return map;
    }

    private static Object toValue(JsonElement el) {
        if (el == null || el.isJsonNull())
            return null;
        if (el.isJsonObject())
            return toMap(el.getAsJsonObject());
        if (el.isJsonArray()) {
            JsonArray arr = el.getAsJsonArray();
            Object[] items = new Object[arr.size()];
            for (int i = 0; i < items.length; i++)
                items[i] = toValue(arr.get(i));
            return items;
        }
        JsonPrimitive p = el.getAsJsonPrimitive();
        if (p.isBoolean())
            return p.getAsBoolean();
        if (p.isNumber()) {
            BigDecimal d = new BigDecimal(p.getAsString());
            if (d.signum() == 0 || d.stripTrailingZeros().scale() <= 0) {
                try {
                    long l = d.longValueExact();
                    if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE)
                        return (int) l;
                    return l;
                } catch (ArithmeticException e) {
                    //超出Long范围，按Double处理
                }
            }
            return d.doubleValue();
        }
        return p.getAsString();
    }

    public static void DebugMsg(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void DebugError(Throwable e) {
        Log.e(TAG, String.valueOf(e == null ? null : e.getMessage()), e);
    }

    public static String GetGUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    //复制文本到剪贴板
    public static void CopyText(String text, Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    //根据文件名返回文件图标
    public static int showFileIcon(String fileName) {
        return FileUtils.showFileIcon(fileName == null ? "" : fileName);
    }

    //格式校验
    public static boolean isCheck(String type, String value) {
        if (value == null)
            return false;
        String regex;
        if (type.equals("email"))
            regex = "^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$";
        else if (type.equals("mobile"))
            regex = "^1\\d{10}$";
        else if (type.equals("number"))
            regex = "^-?\\d+(\\.\\d+)?$";
        else if (type.equals("money"))
            regex = "^-?\\d+(\\.\\d{1,2})?$";
        else if (type.equals("tel"))
            regex = "^(\\d{3,4}-?)?\\d{7,8}(-\\d{1,6})?$|^1\\d{10}$";
        else if (type.equals("postCode"))
            regex = "^\\d{6}$";
        else if (type.equals("idCard"))
            regex = "^\\d{15}$|^\\d{17}[\\dXx]$";
        else
            return true;
        return value.matches(regex);
    }

    //文件类别
    public static String getFileType(String fileName) {
        String ext = FileHelper.getExtensionName(fileName == null ? "" : fileName).toLowerCase();
        if (ext.matches("bmp|jpg|jpeg|png|gif|webp|timg"))
            return "图片";
        if (ext.matches("avi|mp4|3gp|mov|wmv|asf|mpeg|mkv|rmvb|flv"))
            return "视频";
        if (ext.matches("amr|mp3|wav|aac|m4a|ogg"))
            return "音频";
        if (ext.matches("doc|docx|xls|xlsx|ppt|pptx|pdf|txt|wps|et|dps"))
            return "文档";
        if (ext.matches("rar|zip|7z|gz|tar"))
            return "压缩包";
        return "其他";
    }

    //截取到指定长度
    public static String ToLength(String str, int maxLen) {
        if (str == null)
            return "";
        return str.length() > maxLen ? str.substring(0, maxLen) + "..." : str;
    }

    public static int[] toIntArray(String[] items) {
        int count = 0;
        int[] tmp = new int[items.length];
        for (String s : items) {
            if (!TextUtils.isEmpty(s) && !TextUtils.isEmpty(s.trim()))
                tmp[count++] = Integer.parseInt(s.trim());
        }
        int[] res = new int[count];
        System.arraycopy(tmp, 0, res, 0, count);
        return res;
    }

    //是否可使用邮件
    public static boolean isShowMail(MeansApplication app) {
        Local_user user = app.getCurrentUser(false);
        if (user != null && user.getBottom_mail() != null && user.getBottom_mail() == 1)
            return true;
        return app.appMap.containsKey("mail");
    }

    //某年某月(1-12)的天数
    public static int totalDays(int year, int month) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    //数组转逗号分隔的字符串，排除指定ID
    public static String arrayToString(Object[] ids, Integer excludeId) {
        StringBuilder sb = new StringBuilder();
        for (Object id : ids) {
            if (id == null || TextUtils.isEmpty(id.toString().trim()))
                continue;
            String s = id.toString().trim();
            if (excludeId != null && s.equals(excludeId.toString()))
                continue;
            if (sb.length() > 0)
                sb.append(",");
            sb.append(s);
        }
        return sb.toString();
    }

    //将文本中的网址替换为链接
    public static String repalceUrl(String content) {
        if (content == null)
            return null;
        Matcher m = Pattern.compile("(https?://|www\\.)[\\w\\-.~:/?#\\[\\]@!$&'()*+,;=%]+").matcher(content);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String url = m.group();
            String href = url.startsWith("www.") ? "http://" + url : url;
            m.appendReplacement(sb, Matcher.quoteReplacement("<a href=\"" + href + "\">" + url + "</a>"));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    //两次点击间隔超过1秒时返回true
    public static synchronized boolean isFastClick() {
        long now = System.currentTimeMillis();
        boolean ok = now - lastClickTime >= 1000;
        if (ok)
            lastClickTime = now;
        return ok;
    }

    //解析网址中的参数
    public static Map<String, String> URLRequest(String url) {
        Map<String, String> params = new HashMap<String, String>();
        if (url == null || url.indexOf('?') < 0)
            return params;
        String query = url.substring(url.indexOf('?') + 1);
        if (query.indexOf('#') >= 0)
            query = query.substring(0, query.indexOf('#'));
        for (String pair : query.split("&")) {
            if (TextUtils.isEmpty(pair))
                continue;
            int i = pair.indexOf('=');
            if (i < 0)
                params.put(pair, "");
            else
                params.put(pair.substring(0, i), pair.substring(i + 1));
        }
        return params;
    }
}

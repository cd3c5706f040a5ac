package com.priberel.taskmsg.keyboard.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.priberel.taskmsg.keyboard.view.EmoticonsEditText;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 把文本中的表情码（"[...]"）替换成表情图片
 */
public class EmoticonsRexgexUtils {

    private static final Pattern FACE_PATTERN = Pattern.compile("\\[[^\\[\\]]+\\]");
    private static HashMap<String, String> faceMap;// 表情内容 -> 图标

    private static synchronized HashMap<String, String> getFaceMap() {
        if (faceMap == null) {
            faceMap = new HashMap<String, String>();
            for (String phiz : DefEmoticons.getPhizArray()) {
                int i = phiz.indexOf(',');
                faceMap.put(phiz.substring(i + 1), phiz.substring(0, i));
            }
        }
        return faceMap;
    }

    /**
     * @param spannable 与 content 文本相同的 Spannable（通常是 SpannableStringBuilder），表情以 ImageSpan 设置在上面
     * @param width     图片宽：>0 像素；EmoticonsEditText.WRAP_FONT 跟随字号；其它（WRAP_DRAWABLE/WRAP_CONTENT）图片原始大小
     * @return 是否替换了表情
     */
    public static boolean setTextFace(Context context, TextView tv, String content, Object spannable, int width, int height) {
        if (content == null || !(spannable instanceof Spannable)) return false;
        Spannable span = (Spannable) spannable;
        boolean found = false;
        Matcher m = FACE_PATTERN.matcher(content);
        while (m.find()) {
            if (m.end() > span.length()) break;
            String icon = getFaceMap().get(m.group());
            int resId = Utils.getDrawableId(context, icon);
            if (resId == 0) continue;
            Drawable drawable = context.getResources().getDrawable(resId);
            int fontSize = (int) (tv != null ? tv.getTextSize() * 1.2f : Utils.dip2px(context, 20));
            int w = width > 0 ? width : drawable.getIntrinsicWidth();
            int h = height > 0 ? height : drawable.getIntrinsicHeight();
            if (width == EmoticonsEditText.WRAP_FONT || w <= 0) w = fontSize;
            if (height == EmoticonsEditText.WRAP_FONT || h <= 0) h = fontSize;
            drawable.setBounds(0, 0, w, h);
            span.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            found = true;
        }
        return found;
    }
}

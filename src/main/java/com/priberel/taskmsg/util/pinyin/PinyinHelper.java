package com.priberel.taskmsg.util.pinyin;

import android.content.Context;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/**
 * 汉字转拼音（基于 pinyin4j，多音字取第一个读音；非汉字原样保留）
 * 用于通讯录搜索的全拼（fc）与简拼（cc）
 */
public class PinyinHelper {

    /**
     * 转为拼音串，如 ("张三", "", WITHOUT_TONE) → "zhangsan"
     * @param str 源字符串
     * @param separator 各汉字拼音之间的分隔符
     * @param format 拼音格式
     * @param context 上下文（字典随 pinyin4j 包加载）
     */
    public static String convertToPinyinString(String str, String separator, PinyinFormat format, Context context) {
        if (str == null) {
            return "";
        }
        if (separator == null) {
            separator = "";
        }
        HanyuPinyinOutputFormat outputFormat = createFormat(format);
        StringBuilder sb = new StringBuilder();
        boolean lastIsPinyin = false;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            String pinyin = toPinyin(c, outputFormat);
            if (pinyin != null) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(pinyin);
                lastIsPinyin = true;
            } else {
                if (lastIsPinyin) {
                    sb.append(separator);
                }
                sb.append(c);
                lastIsPinyin = false;
            }
        }
        return sb.toString();
    }

    /**
     * 取简拼（各汉字拼音首字母），如 "张三" → "zs"
     * @param str 源字符串
     * @param context 上下文
     */
    public static String getShortPinyin(String str, Context context) {
        if (str == null) {
            return "";
        }
        HanyuPinyinOutputFormat outputFormat = createFormat(PinyinFormat.WITHOUT_TONE);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            String pinyin = toPinyin(c, outputFormat);
            sb.append(pinyin != null ? pinyin.charAt(0) : c);
        }
        return sb.toString();
    }

    private static HanyuPinyinOutputFormat createFormat(PinyinFormat format) {
        HanyuPinyinOutputFormat outputFormat = new HanyuPinyinOutputFormat();
        outputFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        outputFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
        if (format == PinyinFormat.WITHOUT_TONE) {
            outputFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        }
        return outputFormat;
    }

    /**
     * 单个汉字的拼音，非汉字返回null
     */
    private static String toPinyin(char c, HanyuPinyinOutputFormat outputFormat) {
        if (c < 0x4E00 || c > 0x9FA5) {
            return null;
        }
        try {
            String[] pinyins = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(c, outputFormat);
            if (pinyins != null && pinyins.length > 0 && pinyins[0].length() > 0) {
                return pinyins[0];
            }
        } catch (Exception e) {
            // BadHanyuPinyinOutputFormatCombination：格式组合不合法
        }
        return null;
    }
}

package com.priberel.taskmsg.util.pinyin;

/**
 * 拼音输出格式
 */
public enum PinyinFormat {
    /** 不带声调，如 zhang */
    WITHOUT_TONE
}

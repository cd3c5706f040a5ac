package com.priberel.taskmsg.util;

import android.content.Context;

/**
 * 屏幕密度换算
 */
public class DensityHelper {

    /**
     * dp 转为像素
     * @param context 上下文
     * @param dpValue dp值
     * @return 像素值
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}

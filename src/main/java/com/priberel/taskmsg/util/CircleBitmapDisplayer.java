package com.priberel.taskmsg.util;

import android.graphics.Color;

/**
 * 圆形头像显示器（ImageLoader 用）
 */
public class CircleBitmapDisplayer extends com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer {

    /**
     * @param withBorder 是否画白色描边
     */
    public CircleBitmapDisplayer(boolean withBorder) {
        super(withBorder ? Integer.valueOf(Color.WHITE) : null, withBorder ? 2f : 0f);
    }
}

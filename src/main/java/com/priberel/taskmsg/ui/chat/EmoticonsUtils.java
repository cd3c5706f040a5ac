package com.priberel.taskmsg.ui.chat;

import android.content.Context;

import com.priberel.taskmsg.keyboard.bean.EmoticonBean;
import com.priberel.taskmsg.keyboard.bean.EmoticonSetBean;
import com.priberel.taskmsg.keyboard.utils.DefEmoticons;
import com.priberel.taskmsg.keyboard.utils.EmoticonsKeyboardBuilder;

import java.util.ArrayList;

/**
 * 表情键盘数据：默认表情组（DefEmoticons，3行7列，带删除键）
 */
public class EmoticonsUtils {

    private static EmoticonsKeyboardBuilder builder;

    public static synchronized EmoticonsKeyboardBuilder getBuilder(Context context) {
        if (builder == null) {
            ArrayList<EmoticonBean> beans = new ArrayList<EmoticonBean>();
            for (String phiz : DefEmoticons.getPhizArray()) {
                int i = phiz.indexOf(',');
                beans.add(new EmoticonBean(EmoticonBean.FACE_TYPE_NOMAL, phiz.substring(0, i), phiz.substring(i + 1)));
            }
            ArrayList<EmoticonSetBean> sets = new ArrayList<EmoticonSetBean>();
            sets.add(new EmoticonSetBean("default", 3, 7, beans.get(0).getIconUri(), true, beans));
            builder = new EmoticonsKeyboardBuilder.Builder().setEmoticonSetBeanList(sets).build();
        }
        return builder;
    }
}

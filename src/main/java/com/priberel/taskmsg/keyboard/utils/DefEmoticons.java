/*
 * Builds 105 emoticon entries, each an image file name and the result of
 * EmoticonBean.fromCodePoint for the same index, joined by a comma.
 */
package com.priberel.taskmsg.keyboard.utils;

import com.priberel.taskmsg.keyboard.bean.EmoticonBean;

public class DefEmoticons {
    public static String[] getPhizArray(){
        String[] phiz = new String[105];
        for(int i=0;i<105;i++){
            // Index 3, for example, gives "phiz_3.png," followed by fromCodePoint(3), so a comma
            // splits each entry into image name and text.
            phiz[i]="phiz_"+i+".png"+","+ EmoticonBean.fromCodePoint(i);
        }
        return phiz;
    }

}

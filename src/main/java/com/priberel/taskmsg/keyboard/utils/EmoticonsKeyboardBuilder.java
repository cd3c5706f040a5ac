package com.priberel.taskmsg.keyboard.utils;

import com.priberel.taskmsg.keyboard.bean.EmoticonSetBean;

import java.util.ArrayList;

/**
 * 表情键盘的数据（表情组列表）
 */
public class EmoticonsKeyboardBuilder {

    public Builder builder;

    public EmoticonsKeyboardBuilder(Builder builder) {
        this.builder = builder;
    }

    public static class Builder {
        private ArrayList<EmoticonSetBean> emoticonSetBeanList = new ArrayList<EmoticonSetBean>();

        public Builder setEmoticonSetBeanList(ArrayList<EmoticonSetBean> emoticonSetBeanList) {
            this.emoticonSetBeanList = emoticonSetBeanList;
            return this;
        }

        public ArrayList<EmoticonSetBean> getEmoticonSetBeanList() {
            return emoticonSetBeanList;
        }

        public EmoticonsKeyboardBuilder build() {
            return new EmoticonsKeyboardBuilder(this);
        }
    }
}

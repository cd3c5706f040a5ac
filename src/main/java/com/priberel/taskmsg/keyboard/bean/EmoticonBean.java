package com.priberel.taskmsg.keyboard.bean;

/**
 * 单个表情：图标（drawable 资源名）与插入文本中的内容
 */
public class EmoticonBean {
    public final static int FACE_TYPE_NOMAL = 0;
    public final static int FACE_TYPE_DEL = 1;
    public final static int FACE_TYPE_USERDEF = 2;

    private long eventType;
    private String iconUri;
    private String content;

    public EmoticonBean(long eventType, String iconUri, String content) {
        this.eventType = eventType;
        this.iconUri = iconUri;
        this.content = content;
    }

    public long getEventType() { return eventType; }
    public String getIconUri() { return iconUri; }
    public String getContent() { return content; }

    /**
     * 表情编号对应的文本码，形如 "[phiz_12]"（显示时由 EmoticonsRexgexUtils 按 "[...]" 替换为图片）
     */
    public static String fromCodePoint(int codePoint) {
        return "[phiz_" + codePoint + "]";
    }
}

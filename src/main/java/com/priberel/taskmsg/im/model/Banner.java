package com.priberel.taskmsg.im.model;

/**
 * 应用中心横幅
 */
public class Banner {
    // 横幅图片的附件编码
    public String code;
    // 点击横幅打开的地址
    public String url;

    public String getCode() {
        return code;
    }
    public void setCode(String code) {
        this.code = code;
    }
    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }
}

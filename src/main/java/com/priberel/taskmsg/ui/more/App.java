package com.priberel.taskmsg.ui.more;

import android.view.View;

/**
 * 应用中心的一个应用（或应用分组）；以JSON缓存
 */
public class App {
    private int id;
    private int app_id;
    private int category_id;
    private int parent_id;
    private int icon_id;
    private int unreadCount;
    private String app_code;
    private String app_name;
    private String deploy;//"客户端"：本地应用，否则为服务器应用
    private String group_apps;//"1"：应用分组
    private String icon_path;
    private String url;
    private String detailUrl;
    private String get_badge_service;
    private boolean msgGroup = true;//是否按应用对消息分组
    private transient View.OnClickListener onClickListener;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getApp_id() {
        return app_id;
    }

    public void setApp_id(int app_id) {
        this.app_id = app_id;
    }

    public int getCategory_id() {
        return category_id;
    }

    public void setCategory_id(int category_id) {
        this.category_id = category_id;
    }

    public int getParent_id() {
        return parent_id;
    }

    public void setParent_id(int parent_id) {
        this.parent_id = parent_id;
    }

    public int getIcon_id() {
        return icon_id;
    }

    public void setIcon_id(int icon_id) {
        this.icon_id = icon_id;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public String getApp_code() {
        return app_code;
    }

    public void setApp_code(String app_code) {
        this.app_code = app_code;
    }

    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public String getDeploy() {
        return deploy;
    }

    public void setDeploy(String deploy) {
        this.deploy = deploy;
    }

    public String getGroup_apps() {
        return group_apps;
    }

    public void setGroup_apps(String group_apps) {
        this.group_apps = group_apps;
    }

    public String getIcon_path() {
        return icon_path;
    }

    public void setIcon_path(String icon_path) {
        this.icon_path = icon_path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    public String getGet_badge_service() {
        return get_badge_service;
    }

    public void setGet_badge_service(String get_badge_service) {
        this.get_badge_service = get_badge_service;
    }

    public boolean isMsgGroup() {
        return msgGroup;
    }

    public void setMsgGroup(boolean msgGroup) {
        this.msgGroup = msgGroup;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}

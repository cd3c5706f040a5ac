/*
 * Holds one organization's settings as a mutable data holder: identity, two modification
 * timestamps, branding images and colors, titles and a URL, and numeric switches for client
 * features. Values go in and out by direct field access or by plain get/set pairs that store and
 * return references with no checks or conversion. No method depends on another, so calls may come
 * in any order. Nothing is synchronized, so an instance shared across threads needs outside
 * coordination.
 */
package com.priberel.taskmsg.im.model;

import java.util.Date;

/**
 * The fields declared public at the top can be read or written directly, bypassing the accessors.
 * The fields at the bottom are private and reachable only through their get/set pairs.
 */
public class Org {
    // 企业信息的最后修改时间
    public Date lastUpdateTime;
    /**
     * A second timestamp kept apart from lastUpdateTime. Nothing in this class ties the two
     * together, so setting one leaves the other unchanged.
     */
    public Date appsLastUpdate;
    // 企业id
    public int id;
    // 企业代码
    public String code;
    // 企业名称
    public String name;
    // 是否禁止聊天功能
    public int disable_chat;
    // 是否仅开放应用中心
    public int only_app_center;
    // 企业LOGO图片
    public String logo_image;
    // 企业启动图片
    public String launch_image;
    // 是否允许员工手动添加好友
    public Integer allow_add_friend;
    /**
     * Accessors follow JavaBeans naming, so introspection derives the property name from the
     * method name. For example, getDisable_chat yields the property "disable_chat", matching the
     * field name.
     */
    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }
    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
    public Date getAppsLastUpdate() {
        return appsLastUpdate;
    }
    public void setAppsLastUpdate(Date appsLastUpdate) {
        this.appsLastUpdate = appsLastUpdate;
    }
    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public String getCode() {
        return code;
    }
    public void setCode(String code) {
        this.code = code;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public int getDisable_chat() {
        return disable_chat;
    }
    public void setDisable_chat(int disable_chat) {
        this.disable_chat = disable_chat;
    }
    public int getOnly_app_center() {
        return only_app_center;
    }
    public void setOnly_app_center(int only_app_center) {
        this.only_app_center = only_app_center;
    }
    public String getLogo_image() {
        return logo_image;
    }
    public void setLogo_image(String logo_image) {
        this.logo_image = logo_image;
    }
    public String getLaunch_image() {
        return launch_image;
    }
    public void setLaunch_image(String launch_image) {
        this.launch_image = launch_image;
    }
    /**
     * May return null. Assigning the result to an int unboxes it and throws NullPointerException,
     * so callers should check for null first.
     */
    public Integer getAllow_add_friend() {
        return allow_add_friend;
    }
    public void setAllow_add_friend(Integer allow_add_friend) {
        this.allow_add_friend = allow_add_friend;
    }
    /**
     * These accessors use private fields declared further down. Java allows a member to be used
     * before its textual declaration, so the order of declarations has no effect here.
     */
    public String getUser_cell_left_info() {
        return user_cell_left_info;
    }
    public void setUser_cell_left_info(String user_cell_left_info) {
        this.user_cell_left_info = user_cell_left_info;
    }
    public String getUser_cell_right_info() {
        return user_cell_right_info;
    }
    public void setUser_cell_right_info(String user_cell_right_info) {
        this.user_cell_right_info = user_cell_right_info;
    }
    public String getUser_cell_bottom_info() {
        return user_cell_bottom_info;
    }
    public void setUser_cell_bottom_info(String user_cell_bottom_info) {
        this.user_cell_bottom_info = user_cell_bottom_info;
    }
    /**
     * The Integer-typed getters from here on can all return null. Each one needs the same null
     * check before unboxing as getAllow_add_friend.
     */
    public Integer getShow_type_in_role_list() {
        return show_type_in_role_list;
    }
    public void setShow_type_in_role_list(Integer show_type_in_role_list) {
        this.show_type_in_role_list = show_type_in_role_list;
    }
    public Integer getShow_description_in_role_list() {
        return show_description_in_role_list;
    }
    public void setShow_description_in_role_list(Integer show_description_in_role_list) {
        this.show_description_in_role_list = show_description_in_role_list;
    }
    public Integer getDisable_work_circle() {
        return disable_work_circle;
    }
    public void setDisable_work_circle(Integer disable_work_circle) {
        this.disable_work_circle = disable_work_circle;
    }
    public Integer getDisable_address_book() {
        return disable_address_book;
    }
    public void setDisable_address_book(Integer disable_address_book) {
        this.disable_address_book = disable_address_book;
    }
    public String getApp_center_title() {
        return app_center_title;
    }
    public void setApp_center_title(String app_center_title) {
        this.app_center_title = app_center_title;
    }
    /**
     * Returns the stored string exactly as set, with no validation that it is a well-formed URL.
     */
    public String getApp_center_url() {
        return app_center_url;
    }
    public void setApp_center_url(String app_center_url) {
        this.app_center_url = app_center_url;
    }
    /**
     * The color strings are passed through unparsed, so any format checking happens wherever they
     * are consumed.
     */
    public String getClient_view_title_bgcolor() {
        return client_view_title_bgcolor;
    }
    public void setClient_view_title_bgcolor(String client_view_title_bgcolor) {
        this.client_view_title_bgcolor = client_view_title_bgcolor;
    }
    public String getClient_button_bgcolor() {
        return client_button_bgcolor;
    }
    public void setClient_button_bgcolor(String client_button_bgcolor) {
        this.client_button_bgcolor = client_button_bgcolor;
    }
    public String getWork_circle_title() {
        return work_circle_title;
    }
    public void setWork_circle_title(String work_circle_title) {
        this.work_circle_title = work_circle_title;
    }
    /**
     * An int switch, unlike the Integer switches around it, so an unset value reads as 0 rather
     * than null.
     */
    public int getShow_app_center_banner() {
        return show_app_center_banner;
    }
    public void setShow_app_center_banner(int show_app_center_banner) {
        this.show_app_center_banner = show_app_center_banner;
    }
    /**
     * A plain int with no range check, so negative or zero heights are stored as given.
     */
    public int getApp_center_banner_height() {
        return app_center_banner_height;
    }
    public void setApp_center_banner_height(int app_center_banner_height) {
        this.app_center_banner_height = app_center_banner_height;
    }
    public Integer getDisable_app_center() {
        return disable_app_center;
    }
    public void setDisable_app_center(Integer disable_app_center) {
        this.disable_app_center = disable_app_center;
    }
    public Integer getDisable_taskmsg() {
        return disable_taskmsg;
    }
    public void setDisable_taskmsg(Integer disable_taskmsg) {
        this.disable_taskmsg = disable_taskmsg;
    }
    public int getHide_about() {
        return hide_about;
    }
    public void setHide_about(int hide_about) {
        this.hide_about = hide_about;
    }
    public int getDisable_msg_center() {
        return disable_msg_center;
    }
    public void setDisable_msg_center(int disable_msg_center) {
        this.disable_msg_center = disable_msg_center;
    }
    public int getAppcenter_netdisk() {
        return appcenter_netdisk;
    }
    public void setAppcenter_netdisk(int appcenter_netdisk) {
        this.appcenter_netdisk = appcenter_netdisk;
    }
    public int getBottom_mail() {
        return bottom_mail;
    }
    public void setBottom_mail(int bottom_mail) {
        this.bottom_mail = bottom_mail;
    }
    /**
     * Like the other int flags, this reads 0 until a setter or direct assignment changes it.
     */
    public int getClient_not_cache_org() {
        return client_not_cache_org;
    }
    public void setClient_not_cache_org(int client_not_cache_org) {
        this.client_not_cache_org = client_not_cache_org;
    }
    // 个人信息右侧的描述
    private String user_cell_right_info;
    // 个人信息下方的描述
    private String user_cell_bottom_info;
    // 个人信息左侧的描述
    private String user_cell_left_info;
    // 角色列表中是否显示类型
    public Integer show_type_in_role_list;
    // 角色列表中是否显示描述
    public Integer show_description_in_role_list;
    // 禁用工作圈
    public Integer disable_work_circle;
    // 禁用通讯录
    private Integer disable_address_book;
    // 应用中心标题
    private String app_center_title;
    // 应用中心自定义PAGE
    private String app_center_url;
    // 标题栏背景色
    private String client_view_title_bgcolor;
    // 按钮背景色
    private String client_button_bgcolor;
    // 工作圈标题
    private String work_circle_title;
    // 是否显示应用中心横幅
    private int show_app_center_banner;
    // 应用中心横幅高度
    private int app_center_banner_height;
    // 禁用应用中心
    private Integer disable_app_center;
    // 禁用任务消息
    private Integer disable_taskmsg;
    // 隐藏关于页面
    private int hide_about;
    // 禁用消息中心
    private int disable_msg_center;
    //企业网盘
    private int appcenter_netdisk;
    // 底部邮箱
    private int bottom_mail;
    // 客户端不在本地缓存企业信息
    private int client_not_cache_org;

}

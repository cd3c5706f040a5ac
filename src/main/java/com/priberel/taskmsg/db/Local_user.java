/*
 * Holds one user record as a plain mutable object: identity, login details, organisation data,
 * many Integer flags and texts, and some extra runtime values. It is registered with Local_userDao
 * in DaoSession. The long constructor fills only the fields from id through appslastupdate. The
 * int, long, array, map and later String fields are set only through setters or, for the four
 * public fields, by direct assignment. No method checks, copies or changes a value: each getter
 * returns the stored reference, and each setter replaces it.
 */
package com.priberel.taskmsg.db;

import com.priberel.taskmsg.im.model.Group;

import java.util.Date;
import java.util.HashMap;

public class Local_user {

    /**
     * The only field that the one-argument constructor sets. It is a String, so an unset key reads
     * as null, not 0.
     */
    private String id;
    /**
     * Boxed Integer fields can hold null, which no constructor or setter here stops.
     */
    private Integer user_id;
    private String name;
    private String user_code;
    private String loginname;
    private String password;
    private String mobile;
    private String loginmode;
    private String email;
    private String motto;
    private Integer sex;
    private Integer head_id;
    private Integer org_id;
    private String org_code;
    private String org_name;
    private Integer status;
    private Integer autologin;
    /**
     * Date is mutable, and the getter returns this same instance. A caller that calls setTime on
     * it changes the stored value without any setter being called.
     */
    private Date lastlogintime;
    private Date org_lastupdatetime;
    private Integer disable_chat;
    private Integer only_app_center;
    private String logo_image;
    private String launch_image;
    private Integer allow_add_friend;
    private String user_cell_left_info;
    private String user_cell_right_info;
    private String user_cell_bottom_info;
    private Integer show_type_in_role_list;
    private Integer show_description_in_role_list;
    private Integer disable_work_circle;
    private String work_circle_title;
    private Integer disable_address_book;
    private Integer disable_app_center;
    private Integer disable_taskmsg;
    private String app_center_title;
    private String app_center_url;
    private String client_view_title_bgcolor;
    private String client_button_bgcolor;
    private Integer show_app_center_banner;
    private Integer app_center_banner_height;
    private Integer newTaskMsgCount;
    private String banners;
    private Integer disable_chpwd;
    private Integer hide_about;
    private Integer disable_msg_center;
    private Integer appcenter_netdisk;
    private Integer bottom_mail;
    private Date appslastupdate;
    /**
     * Primitive ints, so they can never be null. No constructor here sets them, so a new object
     * reads 0 until the matching setter runs.
     */
    private int create_group;
    private int look_all;
    private int look_self_bureau;
    private int look_self_dep;
    private int look_leader;
    private int look_under;
    private String cacheDir;
    /**
     * A primitive long that defaults to 0 until setTimeDiff is called; no constructor touches it.
     */
    private long timeDiff;
    private int client_not_cache_org;

    /**
     * No constructor sets these arrays, so they start as null. A caller must check for null before
     * reading their length or any element.
     */
    private int[] leader;
    private int[] under;
    /**
     * Public, unlike the other fields, so code can read or replace them directly, with no setter
     * involved. The getters and setters further down reach these same fields.
     */
    public int[] muteRoles;
    public int[] muteGroups;
    public HashMap<String, Group> groups;
    /**
     * No getter or setter for this map appears in this class, so it is read and written only
     * through the public field, and it starts as null.
     */
    public HashMap<String, Local_setting> settings;
    /**
     * These three Strings are not set by any constructor and start as null. Nothing in this class
     * derives encryptPassword from password, or the other way round.
     */
    private String serverUrl;
    private String sessionId;
    private String encryptPassword;

    /**
     * Leaves every reference field null and every primitive field 0.
     */
    public Local_user() {
    }

    /**
     * Sets only id. All Integer, String and Date fields stay null, and the primitives stay 0.
     */
    public Local_user(String id) {
        this.id = id;
    }

    /**
     * Parameters are matched by position, so swapping two arguments of the same type, such as two
     * Integers or two Strings, compiles and silently stores the values in the wrong fields. Fields
     * declared after appslastupdate are not parameters and keep their defaults.
     */
    public Local_user(String id, Integer user_id, String name, String user_code, String loginname, String password, String mobile, String loginmode, String email, String motto, Integer sex, Integer head_id, Integer org_id, String org_code, String org_name, Integer status, Integer autologin, Date lastlogintime, Date org_lastupdatetime, Integer disable_chat, Integer only_app_center, String logo_image, String launch_image, Integer allow_add_friend, String user_cell_left_info, String user_cell_right_info, String user_cell_bottom_info, Integer show_type_in_role_list, Integer show_description_in_role_list, Integer disable_work_circle, String work_circle_title, Integer disable_address_book, Integer disable_app_center, Integer disable_taskmsg, String app_center_title, String app_center_url, String client_view_title_bgcolor, String client_button_bgcolor, Integer show_app_center_banner, Integer app_center_banner_height, Integer newTaskMsgCount, String banners, Integer disable_chpwd, Integer hide_about, Integer disable_msg_center, Integer appcenter_netdisk, Integer bottom_mail, Date appslastupdate) {
        this.id = id;
        this.user_id = user_id;
        this.name = name;
        this.user_code = user_code;
        this.loginname = loginname;
        // Stored exactly as given, and independent of encryptPassword.
        this.password = password;
        this.mobile = mobile;
        this.loginmode = loginmode;
        this.email = email;
        this.motto = motto;
        this.sex = sex;
        this.head_id = head_id;
        this.org_id = org_id;
        this.org_code = org_code;
        this.org_name = org_name;
        this.status = status;
        this.autologin = autologin;
        this.lastlogintime = lastlogintime;
        this.org_lastupdatetime = org_lastupdatetime;
        this.disable_chat = disable_chat;
        this.only_app_center = only_app_center;
        this.logo_image = logo_image;
        this.launch_image = launch_image;
        this.allow_add_friend = allow_add_friend;
        this.user_cell_left_info = user_cell_left_info;
        this.user_cell_right_info = user_cell_right_info;
        this.user_cell_bottom_info = user_cell_bottom_info;
        this.show_type_in_role_list = show_type_in_role_list;
        this.show_description_in_role_list = show_description_in_role_list;
        this.disable_work_circle = disable_work_circle;
        this.work_circle_title = work_circle_title;
        this.disable_address_book = disable_address_book;
        this.disable_app_center = disable_app_center;
        this.disable_taskmsg = disable_taskmsg;
        this.app_center_title = app_center_title;
        this.app_center_url = app_center_url;
        this.client_view_title_bgcolor = client_view_title_bgcolor;
        this.client_button_bgcolor = client_button_bgcolor;
        this.show_app_center_banner = show_app_center_banner;
        this.app_center_banner_height = app_center_banner_height;
        this.newTaskMsgCount = newTaskMsgCount;
        this.banners = banners;
        this.disable_chpwd = disable_chpwd;
        this.hide_about = hide_about;
        this.disable_msg_center = disable_msg_center;
        this.appcenter_netdisk = appcenter_netdisk;
        this.bottom_mail = bottom_mail;
        this.appslastupdate = appslastupdate;
    }

    /**
     * Returns the String key as stored, which is null if it was never set.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the boxed value. Assigning it to an int when it is null throws NullPointerException.
     */
    public Integer getUser_id() {
        return user_id;
    }

    public void setUser_id(Integer user_id) {
        this.user_id = user_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUser_code() {
        return user_code;
    }

    public void setUser_code(String user_code) {
        this.user_code = user_code;
    }

    public String getLoginname() {
        return loginname;
    }

    public void setLoginname(String loginname) {
        this.loginname = loginname;
    }

    /**
     * Returns the value that setPassword or the long constructor stored, unchanged.
     */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getLoginmode() {
        return loginmode;
    }

    public void setLoginmode(String loginmode) {
        this.loginmode = loginmode;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMotto() {
        return motto;
    }

    public void setMotto(String motto) {
        this.motto = motto;
    }

    public Integer getSex() {
        return sex;
    }

    public void setSex(Integer sex) {
        this.sex = sex;
    }

    public Integer getHead_id() {
        return head_id;
    }

    public void setHead_id(Integer head_id) {
        this.head_id = head_id;
    }

    public Integer getOrg_id() {
        return org_id;
    }

    public void setOrg_id(Integer org_id) {
        this.org_id = org_id;
    }

    public String getOrg_code() {
        return org_code;
    }

    public void setOrg_code(String org_code) {
        this.org_code = org_code;
    }

    public String getOrg_name() {
        return org_name;
    }

    public void setOrg_name(String org_name) {
        this.org_name = org_name;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getAutologin() {
        return autologin;
    }

    public void setAutologin(Integer autologin) {
        this.autologin = autologin;
    }

    /**
     * Returns the stored Date reference itself, so later changes made through it alter this
     * object.
     */
    public Date getLastlogintime() {
        return lastlogintime;
    }

    public void setLastlogintime(Date lastlogintime) {
        this.lastlogintime = lastlogintime;
    }

    public Date getOrg_lastupdatetime() {
        return org_lastupdatetime;
    }

    public void setOrg_lastupdatetime(Date org_lastupdatetime) {
        this.org_lastupdatetime = org_lastupdatetime;
    }

    /**
     * Comparing with a literal unboxes the value: if disable_chat is null, getDisable_chat() == 1
     * throws NullPointerException instead of evaluating to false. Call sites should check for null
     * first, as with the other Integer getters.
     */
    public Integer getDisable_chat() {
        return disable_chat;
    }

    public void setDisable_chat(Integer disable_chat) {
        this.disable_chat = disable_chat;
    }

    public Integer getOnly_app_center() {
        return only_app_center;
    }

    public void setOnly_app_center(Integer only_app_center) {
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

    public Integer getAllow_add_friend() {
        return allow_add_friend;
    }

    public void setAllow_add_friend(Integer allow_add_friend) {
        this.allow_add_friend = allow_add_friend;
    }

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

    public String getWork_circle_title() {
        return work_circle_title;
    }

    public void setWork_circle_title(String work_circle_title) {
        this.work_circle_title = work_circle_title;
    }

    public Integer getDisable_address_book() {
        return disable_address_book;
    }

    public void setDisable_address_book(Integer disable_address_book) {
        this.disable_address_book = disable_address_book;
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

    public String getApp_center_title() {
        return app_center_title;
    }

    public void setApp_center_title(String app_center_title) {
        this.app_center_title = app_center_title;
    }

    public String getApp_center_url() {
        return app_center_url;
    }

    public void setApp_center_url(String app_center_url) {
        this.app_center_url = app_center_url;
    }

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

    public Integer getShow_app_center_banner() {
        return show_app_center_banner;
    }

    public void setShow_app_center_banner(Integer show_app_center_banner) {
        this.show_app_center_banner = show_app_center_banner;
    }

    public Integer getApp_center_banner_height() {
        return app_center_banner_height;
    }

    public void setApp_center_banner_height(Integer app_center_banner_height) {
        this.app_center_banner_height = app_center_banner_height;
    }

    /**
     * Boxed, so null here is not the same as 0, and callers adding to it must handle null before
     * unboxing.
     */
    public Integer getNewTaskMsgCount() {
        return newTaskMsgCount;
    }

    public void setNewTaskMsgCount(Integer newTaskMsgCount) {
        this.newTaskMsgCount = newTaskMsgCount;
    }

    public String getBanners() {
        return banners;
    }

    public void setBanners(String banners) {
        this.banners = banners;
    }

    public Integer getDisable_chpwd() {
        return disable_chpwd;
    }

    public void setDisable_chpwd(Integer disable_chpwd) {
        this.disable_chpwd = disable_chpwd;
    }

    public Integer getHide_about() {
        return hide_about;
    }

    public void setHide_about(Integer hide_about) {
        this.hide_about = hide_about;
    }

    public Integer getDisable_msg_center() {
        return disable_msg_center;
    }

    public void setDisable_msg_center(Integer disable_msg_center) {
        this.disable_msg_center = disable_msg_center;
    }

    public Integer getAppcenter_netdisk() {
        return appcenter_netdisk;
    }

    public void setAppcenter_netdisk(Integer appcenter_netdisk) {
        this.appcenter_netdisk = appcenter_netdisk;
    }

    public Integer getBottom_mail() {
        return bottom_mail;
    }

    public void setBottom_mail(Integer bottom_mail) {
        this.bottom_mail = bottom_mail;
    }

    /**
     * Another mutable Date that is returned by reference, like lastlogintime and
     * org_lastupdatetime.
     */
    public Date getAppslastupdate() {
        return appslastupdate;
    }

    public void setAppslastupdate(Date appslastupdate) {
        this.appslastupdate = appslastupdate;
    }

    /**
     * Returns a primitive, so unlike the Integer getters it never yields null; an unset value
     * reads as 0.
     */
    public int getCreate_group() {
        return create_group;
    }

    public void setCreate_group(int create_group) {
        this.create_group = create_group;
    }

    /**
     * A primitive field that reads 0 until it is set, as do the other fields from look_self_bureau
     * to look_under.
     */
    public int getLook_all() {
        return look_all;
    }

    public void setLook_all(int look_all) {
        this.look_all = look_all;
    }

    public int getLook_self_bureau() {
        return look_self_bureau;
    }

    public void setLook_self_bureau(int look_self_bureau) {
        this.look_self_bureau = look_self_bureau;
    }

    public int getLook_self_dep() {
        return look_self_dep;
    }

    public void setLook_self_dep(int look_self_dep) {
        this.look_self_dep = look_self_dep;
    }

    public int getLook_leader() {
        return look_leader;
    }

    public void setLook_leader(int look_leader) {
        this.look_leader = look_leader;
    }

    public int getLook_under() {
        return look_under;
    }

    public void setLook_under(int look_under) {
        this.look_under = look_under;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    public void setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    /**
     * Returns 0 when never set, since the field is a primitive long.
     */
    public long getTimeDiff() {
        return timeDiff;
    }

    public void setTimeDiff(long timeDiff) {
        this.timeDiff = timeDiff;
    }

    /**
     * A primitive int, so it can never be null and reads 0 until it is set.
     */
    public int getClient_not_cache_org() {
        return client_not_cache_org;
    }

    public void setClient_not_cache_org(int client_not_cache_org) {
        this.client_not_cache_org = client_not_cache_org;
    }

    /**
     * Returns the array itself, not a copy. Writing leader[i] through the result changes this
     * object, and the result is null if the array was never set.
     */
    public int[] getLeader() {
        return leader;
    }

    /**
     * Stores the caller's array by reference, so later changes the caller makes to that array show
     * up here too.
     */
    public void setLeader(int[] leader) {
        this.leader = leader;
    }

    /**
     * Same sharing as getLeader: it returns the stored array, or null.
     */
    public int[] getUnder() {
        return under;
    }

    public void setUnder(int[] under) {
        this.under = under;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Returns only what setEncryptPassword stored; nothing here computes it.
     */
    public String getEncryptPassword() {
        return encryptPassword;
    }

    public void setEncryptPassword(String encryptPassword) {
        this.encryptPassword = encryptPassword;
    }

    /**
     * Returns the live map, so entries a caller adds or removes change this object. The result is
     * null until the map is set, either here or through the public field.
     */
    public HashMap<String, Group> getGroups(){
        return groups;
    }

    /**
     * Replaces the reference and does not copy the map; it has the same effect as assigning the
     * public groups field.
     */
    public void setGroups(HashMap<String, Group> groups) {
        this.groups = groups;
    }

    /**
     * Returns the same array as the public muteRoles field, so both ways of reading it see the
     * same elements.
     */
    public int[] getMuteRoles() {
        return muteRoles;
    }

    /**
     * Has the same effect as assigning muteRoles directly.
     */
    public void setMuteRoles(int[] muteRoles) {
        this.muteRoles = muteRoles;
    }

    /**
     * Returns the public muteGroups array by reference, or null if it was never set.
     */
    public int[] getMuteGroups(){
        return muteGroups;
    }

    /**
     * Stores the caller's array without copying it, so changes the caller makes later are shared.
     */
    public void setMuteGroups(int[] muteGroups) {
        this.muteGroups = muteGroups;
    }

}

package com.priberel.taskmsg.im.model;

import java.util.HashMap;

/**
 * 登录返回的当前用户信息（loginRet.user），登录后写入 Local_user
 */
public class User {
    // 用户ID
    public Integer id;
    // 用户编码
    public String code;
    // 姓名
    public String name;
    // 登录名
    public String loginname;
    public String mobile;
    public String email;
    // 个性签名
    public String motto;
    // 性别
    public Integer sex;
    // 头像
    public Integer head_id;
    // 是否允许创建群组
    public int create_group;
    // 通讯录查看权限
    public int look_all;
    public int look_self_bureau;
    public int look_self_dep;
    public int look_leader;
    public int look_under;
    // 是否禁止修改密码
    public Integer disable_chpwd;
    // 自定义群组（群组ID -> 群组）
    public HashMap<String, Group> groups;
    // 设置了免打扰的角色、群组
    public int[] muteRoles;
    public int[] muteGroups;

    public Integer getId() {
        return id;
    }
    public void setId(Integer id) {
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
    public String getLoginname() {
        return loginname;
    }
    public void setLoginname(String loginname) {
        this.loginname = loginname;
    }
    public String getMobile() {
        return mobile;
    }
    public void setMobile(String mobile) {
        this.mobile = mobile;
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
    public int getCreate_group() {
        return create_group;
    }
    public void setCreate_group(int create_group) {
        this.create_group = create_group;
    }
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
    public Integer getDisable_chpwd() {
        return disable_chpwd;
    }
    public void setDisable_chpwd(Integer disable_chpwd) {
        this.disable_chpwd = disable_chpwd;
    }
    public HashMap<String, Group> getGroups() {
        return groups;
    }
    public void setGroups(HashMap<String, Group> groups) {
        this.groups = groups;
    }
    public int[] getMuteRoles() {
        return muteRoles;
    }
    public void setMuteRoles(int[] muteRoles) {
        this.muteRoles = muteRoles;
    }
    public int[] getMuteGroups() {
        return muteGroups;
    }
    public void setMuteGroups(int[] muteGroups) {
        this.muteGroups = muteGroups;
    }
}

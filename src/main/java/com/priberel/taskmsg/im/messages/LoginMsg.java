package com.priberel.taskmsg.im.messages;

/**
 * 登录请求（sys/login）
 */
public class LoginMsg extends RequestMsg {
    // 密码（MD5）
    private String password;

    // 手机号码（手机号登录时）
    private String mobile;

    // 企业编码（用户名登录时）
    private String orgcode;

    // 用户名（用户名登录时）
    private String loginname;

    // 是否检查客户端版本
    private int checkVersion;

    private String clientType;

    private String clientVersion;

    private String netType;

    private String clientOSVersion;

    private String deviceId;

    private String deviceManufactor;

    private String operatorName;

    private String deviceModel;

    private String clientAddress;

    public LoginMsg() {
        super("sys", "login");
    }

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

    public String getOrgcode() {
        return orgcode;
    }

    public void setOrgcode(String orgcode) {
        this.orgcode = orgcode;
    }

    public String getLoginname() {
        return loginname;
    }

    public void setLoginname(String loginname) {
        this.loginname = loginname;
    }

    public int getCheckVersion() {
        return checkVersion;
    }

    public void setCheckVersion(int checkVersion) {
        this.checkVersion = checkVersion;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getNetType() {
        return netType;
    }

    public void setNetType(String netType) {
        this.netType = netType;
    }

    public String getClientOSVersion() {
        return clientOSVersion;
    }

    public void setClientOSVersion(String clientOSVersion) {
        this.clientOSVersion = clientOSVersion;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceManufactor() {
        return deviceManufactor;
    }

    public void setDeviceManufactor(String deviceManufactor) {
        this.deviceManufactor = deviceManufactor;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getClientAddress() {
        return clientAddress;
    }

    public void setClientAddress(String clientAddress) {
        this.clientAddress = clientAddress;
    }
}

/*
 * Response message holding what a login returns: a session id, a download address, the org and
 * user, the server's current time, banners, a new task message count, a time difference, mail
 * accounts, a last-login flag and two int arrays for leaders and subordinates. It only stores and
 * returns these values; nothing is computed or checked here.
 */
package com.priberel.taskmsg.im.messages;

import com.priberel.taskmsg.im.model.Banner;
import com.priberel.taskmsg.im.model.Org;
import com.priberel.taskmsg.im.model.User;
import com.priberel.taskmsg.ui.mail.MailAccount;

import java.util.Date;
import java.util.List;

public class LoginRetMsg extends ResponseMsg {
    private String sessionId;

    private String downAddress;

    private Org org;

    private User user;

    private Date curServerTime;

    private Banner[] banners;

    private int newTaskMsgCount;

    /**
     * A boxed Long, so it can be null when absent, unlike the int newTaskMsgCount, which defaults
     * to 0.
     */
    private Long timeDiff;

    private List<MailAccount> mailAccounts;

    /**
     * Exposed through isLastLogin() and setLastLogin(), the usual accessor form for a boolean
     * property.
     */
    private boolean isLastLogin;

    // 上级领导数据
    private int[] leader;

    // 部属数据
    private int[] under;

    /**
     * Returns the stored array itself, so a caller that changes it changes this message's data;
     * getUnder behaves the same.
     */
    public int[] getLeader() {
        return leader;
    }

    public void setLeader(int[] leader) {
        this.leader = leader;
    }

    public int[] getUnder() {
        return under;
    }

    public void setUnder(int[] under) {
        this.under = under;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getDownAddress() {
        return downAddress;
    }

    public void setDownAddress(String downAddress) {
        this.downAddress = downAddress;
    }

    public Org getOrg() {
        return org;
    }

    public void setOrg(Org org) {
        this.org = org;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Date getCurServerTime() {
        return curServerTime;
    }

    public void setCurServerTime(Date curServerTime) {
        this.curServerTime = curServerTime;
    }

    public Banner[] getBanners() {
        return banners;
    }

    public void setBanners(Banner[] banners) {
        this.banners = banners;
    }

    public int getNewTaskMsgCount() {
        return newTaskMsgCount;
    }

    public void setNewTaskMsgCount(int newTaskMsgCount) {
        this.newTaskMsgCount = newTaskMsgCount;
    }

    public Long getTimeDiff() {
        return timeDiff;
    }

    public void setTimeDiff(Long timeDiff) {
        this.timeDiff = timeDiff;
    }

    public List<MailAccount> getMailAccounts() {
        return mailAccounts;
    }

    public void setMailAccounts(List<MailAccount> mailAccounts) {
        this.mailAccounts = mailAccounts;
    }

    public boolean isLastLogin() {
        return isLastLogin;
    }

    public void setLastLogin(boolean isLastLogin) {
        this.isLastLogin = isLastLogin;
    }
}

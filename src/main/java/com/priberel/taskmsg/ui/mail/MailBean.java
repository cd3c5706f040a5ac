package com.priberel.taskmsg.ui.mail;

import java.util.ArrayList;
import java.util.List;

/**
 * 当前用户的邮箱登录信息，以json保存在SharedPreferences中（key = userId + "_mail"）
 */
public class MailBean {
    private String current_account;   //当前使用的邮箱账号
    private String current_password;  //当前账号的密码
    private List<MailAccount> contacts; //已登录过的邮箱账号

    public MailBean() {
    }

    public MailBean(String current_account, String current_password) {
        this.current_account = current_account;
        this.current_password = current_password;
        this.contacts = new ArrayList<MailAccount>();
        this.contacts.add(new MailAccount(current_account, current_password));
    }

    public String getCurrent_account() {
        return current_account;
    }

    public void setCurrent_account(String current_account) {
        this.current_account = current_account;
    }

    public String getCurrent_password() {
        return current_password;
    }

    public void setCurrent_password(String current_password) {
        this.current_password = current_password;
    }

    public List<MailAccount> getContacts() {
        return contacts;
    }

    public void setContacts(List<MailAccount> contacts) {
        this.contacts = contacts;
    }
}

package com.priberel.taskmsg.ui.mail;

import com.priberel.taskmsg.ui.renxin.Info;

import java.util.List;

/**
 * 通过服务端发送的邮件（mail/send 的 mail 参数）
 * 收件人格式：name&lt;addr&gt;;name&lt;addr&gt;
 */
public class MailServiceElement {
    private String subject;
    private String to;
    private String cc;
    private String bcc;
    private String text;
    private String html;
    private List<Info> attachments;

    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }
    public String getTo() { return to; }
    public void setTo(String to) { this.to = to; }
    public String getCc() { return cc; }
    public void setCc(String cc) { this.cc = cc; }
    public String getBcc() { return bcc; }
    public void setBcc(String bcc) { this.bcc = bcc; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getHtml() { return html; }
    public void setHtml(String html) { this.html = html; }
    public List<Info> getAttachments() { return attachments; }
    public void setAttachments(List<Info> attachments) { this.attachments = attachments; }
}

package com.priberel.taskmsg.ui.mail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * 邮件列表中的一封邮件
 */
public class MailElement implements Serializable {
    private int msgnum;         //邮件在文件夹中的序号
    private long uid;           //IMAP UID
    private boolean read;       //已读
    private boolean checked;    //列表多选时是否选中
    private String subject;
    private String from;        //name<address>
    private String to;          //name<address>,name<address>
    private String cc;
    private String type;        //所在文件夹（收件箱、已发送...）
    private String url;         //html正文
    private String charset;     //html正文（编辑/回复时引用）
    private String content;     //纯文本正文
    private Date sentdata;
    private boolean haveAttach;
    private boolean html;
    //附件包含输入流，不随Intent传递
    private transient ArrayList<Attachment> attachments;

    public int getMsgnum() { return msgnum; }
    public void setMsgnum(int msgnum) { this.msgnum = msgnum; }
    public long getUid() { return uid; }
    public void setUid(long uid) { this.uid = uid; }
    public boolean isRead() { return read; }
    public void setRead(boolean read) { this.read = read; }
    public boolean isChecked() { return checked; }
    public void setChecked(boolean checked) { this.checked = checked; }
    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }
    public String getFrom() { return from; }
    public void setFrom(String from) { this.from = from; }
    public String getTo() { return to; }
    public void setTo(String to) { this.to = to; }
    public String getCc() { return cc; }
    public void setCc(String cc) { this.cc = cc; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getCharset() { return charset; }
    public void setCharset(String charset) { this.charset = charset; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public Date getSentdata() { return sentdata; }
    public void setSentdata(Date sentdata) { this.sentdata = sentdata; }
    public boolean isHaveAttach() { return haveAttach; }
    public void setHaveAttach(boolean haveAttach) { this.haveAttach = haveAttach; }
    public boolean isHtml() { return html; }
    public void setHtml(boolean html) { this.html = html; }
    public ArrayList<Attachment> getAttachments() { return attachments; }
    public void setAttachments(ArrayList<Attachment> attachments) { this.attachments = attachments; }
}

package taskmsgserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

import taskmsgserver.Services.Refusal;
import taskmsgserver.State.Session;
import taskmsgserver.State.User;

/**
 * mail 应用：企业为用户配置的邮箱账号（User.mailAccounts，登录结果里也带着），
 * 以及服务端代发邮件（网盘、任讯里的附件作为大附件，由服务端从已上传的附件或网盘文件的版本取出后用该账号的 SMTP 发出）。
 */
final class MailServices {
    private final Services services;
    private final State st;

    private MailServices(Services services) {
        this.services = services;
        this.st = services.st;
    }

    static void register(Services s) {
        MailServices m = new MailServices(s);
        s.handlers.put("mail/getList", m::getList);
        s.handlers.put("mail/send", m::send);
        s.handlers.put("sys/user/getEmail", m::getEmail);
    }

    /** mail/getList：本用户的邮箱账号 */
    Map<String, Object> getList(Session s, User me, JsonObject a) {
        synchronized (st) {
            return Services.ok("rows", me.mailAccounts.deepCopy());
        }
    }

    /** sys/user/getEmail {ids:"1,2"}：选中的同事的邮箱地址（写邮件时从组织里选收件人） */
    Map<String, Object> getEmail(Session s, User me, JsonObject a) {
        List<Object> data = new ArrayList<>();
        synchronized (st) {
            for (int id : Services.intList(a.get("ids"))) {
                User u = st.users.get(id);
                if (u == null || Services.empty(u.email))
                    continue;
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", u.id);
                m.put("name", u.name);
                m.put("email", u.email);
                data.add(m);
            }
        }
        return Services.ok("data", data);
    }

    /** mail/send {accountId?, mail:{subject,to,cc,bcc,text,html,attachments:[{name,code,size,source?,look?,create_uid?}]}}：用账号的 SMTP 发出 */
    Map<String, Object> send(Session s, User me, JsonObject a) throws Refusal {
        JsonObject mail = a.has("mail") && a.get("mail").isJsonObject() ? a.getAsJsonObject("mail") : null;
        if (mail == null)
            throw new Refusal(1, "缺少邮件内容");
        Integer accountId = Services.intOf(a, "accountId");
        JsonObject account = null;
        MimeMultipart body = new MimeMultipart();
        synchronized (st) {
            for (JsonElement e : me.mailAccounts) {
                JsonObject o = e.getAsJsonObject();
                if (accountId != null ? accountId == Services.intOf(o, "id", 0)
                        : account == null || Services.intOf(o, "is_default", 0) == 1)
                    account = o;
            }
        }
        if (account == null)
            throw new Refusal(1, "没有可用的邮箱账号");
        try {
            MimeBodyPart text = new MimeBodyPart();
            String html = Services.str(mail, "html");
            if (!Services.empty(html))
                text.setContent(html, "text/html;charset=utf-8");
            else
                text.setText(Services.first(Services.str(mail, "text"), ""), "utf-8");
            body.addBodyPart(text);
            JsonArray attachments = mail.has("attachments") && mail.get("attachments").isJsonArray()
                    ? mail.getAsJsonArray("attachments") : new JsonArray();
            for (JsonElement e : attachments) {
                JsonObject info = e.getAsJsonObject();
                // 网盘文件（source "netdisk"）：网盘里该编码的版本；其余为已上传的附件
                State.Attachment file = "netdisk".equals(Services.str(info, "source"))
                        ? NetdiskServices.of(services).version(s, me, "public".equals(Services.str(info, "look")) ? 1 : 0,
                        Services.intOf(info, "create_uid"), Services.str(info, "code"))
                        : st.attachment(0, Services.str(info, "code"));
                if (file == null || file.bytes == null)
                    throw new Refusal(1, "附件不存在：" + Services.str(info, "name"));
                MimeBodyPart part = new MimeBodyPart();
                part.setDataHandler(new DataHandler(new ByteArrayDataSource(file.bytes, "application/octet-stream")));
                part.setFileName(MimeUtility.encodeText(Services.first(Services.str(info, "name"), file.name)));
                body.addBodyPart(part);
            }
        } catch (Refusal r) {
            throw r;
        } catch (Exception e) {
            throw new Refusal(1, "邮件内容有误：" + e.getMessage());
        }

        String user = Services.str(account, "account"), password = Services.str(account, "password");
        Properties props = new Properties();
        props.put("mail.smtp.host", Services.str(account, "send_server"));
        props.put("mail.smtp.port", Services.str(account, "send_port"));
        props.put("mail.smtp.auth", String.valueOf(Services.intOf(account, "send_auth", 1) == 1));
        props.put("mail.smtp.ssl.enable", "true");
        try {
            MimeMessage msg = new MimeMessage(javax.mail.Session.getInstance(props));
            msg.setFrom(new InternetAddress(user));
            for (String[] r : new String[][]{{"to", "TO"}, {"cc", "CC"}, {"bcc", "BCC"}}) {
                String list = Services.str(mail, r[0]);
                if (!Services.empty(list))
                    msg.addRecipients(r[1].equals("TO") ? Message.RecipientType.TO
                            : r[1].equals("CC") ? Message.RecipientType.CC : Message.RecipientType.BCC,
                            InternetAddress.parse(list.replace(';', ',')));
            }
            if (msg.getAllRecipients() == null)
                throw new Refusal(1, "请添加接收人员的地址");
            msg.setSubject(Services.first(Services.str(mail, "subject"), ""), "utf-8");
            msg.setSentDate(new Date());
            msg.setContent(body);
            msg.saveChanges();
            Transport.send(msg, user, password);
        } catch (Refusal r) {
            throw r;
        } catch (Exception e) {
            throw new Refusal(1, "邮件发送失败：" + e.getMessage());
        }
        return Services.ok();
    }
}

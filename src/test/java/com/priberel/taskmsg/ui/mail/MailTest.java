package com.priberel.taskmsg.ui.mail;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import jakarta.mail.Flags;
import jakarta.mail.BodyPart;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.internet.MimeMessage;
import com.priberel.taskmsg.AppDriver;
import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.TaskmsgActivity;
import com.priberel.taskmsg.ui.contact.ViewUserActivity;
import com.priberel.taskmsg.ui.netdisc.SelectDiskFileActivity;
import com.priberel.taskmsg.ui.renxin.Info;
import com.priberel.taskmsg.ui.renxin.SendInfo;
import com.priberel.taskmsg.util.IMHelper;

import ru.pelberia.exfilepicker.FileManagerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Mail through the app's own IMAP/SMTP code against GreenMail, which listens where the org's mail account
 * (seed: zhangsan@demo.example, sent to the app in the login result) says the mail servers are.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which GreenMail's server sockets are made for
public class MailTest {
    private static final String ME = "zhangsan@demo.example", PW = "mail123";
    private final AppDriver driver = new AppDriver();
    private GreenMail mail;
    private GreenMailUser user;
    private SSLContext oldSsl;

    @Before
    public void setUp() throws Exception {
        // the device trusts the mail server's certificate
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(GreenMail.class.getResourceAsStream("/greenmail.p12"), "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        oldSsl = SSLContext.getDefault();
        SSLContext.setDefault(ssl);

        mail = new GreenMail(new ServerSetup[]{new ServerSetup(3993, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS),
                new ServerSetup(3465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS)});
        mail.start();
        user = mail.setUser(ME, ME, PW);
        for (String f : new String[]{"已发送", "已删除", "草稿箱", "垃圾邮件", "项目"})
            mail.getManagers().getImapHostManager().createMailbox(user, f);
        driver.start();
    }

    @After
    public void tearDown() throws Exception {
        driver.stop();
        mail.stop();
        SSLContext.setDefault(oldSsl);
    }

    /** A mail from 李四 arrives in my inbox; with a text file attached when a name and its content follow. */
    private void deliver(String subject, String body, String... attachment) throws Exception {
        deliverTo(user, subject, body, attachment);
    }

    private void deliverTo(GreenMailUser to, String subject, String body, String... attachment) throws Exception {
        MimeMessage m = new MimeMessage((jakarta.mail.Session) null);
        m.setFrom(new InternetAddress("lisi@demo.example", "李四", "UTF-8"));
        m.setRecipients(jakarta.mail.Message.RecipientType.TO, to.getEmail());
        m.setSubject(subject, "UTF-8");
        m.setSentDate(new java.util.Date());
        if (attachment.length == 0) {
            m.setText(body, "UTF-8");
        } else {
            MimeBodyPart text = new MimeBodyPart(), file = new MimeBodyPart();
            text.setText(body, "UTF-8");
            file.setText(attachment[1], "UTF-8");
            file.setFileName(MimeUtility.encodeText(attachment[0], "UTF-8", "B"));
            file.setDisposition(jakarta.mail.Part.ATTACHMENT);
            m.setContent(new MimeMultipart(text, file));
        }
        to.deliver(m);
    }

    /** The mails the server delivered to this address. */
    private List<StoredMessage> received(String address) throws Exception {
        return mail.getManagers().getImapHostManager().getInbox(mail.getUserManager().getUserByEmail(address)).getMessages();
    }

    /** Attach a file from the phone: 附件 -> 手机文件 -> the file picker, which returns the file's path. */
    private void attach(MailSendActivity send, String name, String content) throws Exception {
        File file = new File(driver.app().getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        send.onFileClick(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 手机文件
        Intent picker = shadowOf(driver.app()).getNextStartedActivity();
        assertEquals(FileManagerActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(send).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("data", new ArrayList<String>(Arrays.asList(file.getPath()))));
    }

    private void sendAndWait(final MailSendActivity send) throws Exception {
        menu(send, "发送");
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return send.isFinishing();
            }
        }, 20000));
    }

    /** Like driver.waitFor, but lets the app's delayed posts come due as time passes. */
    private boolean waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        for (long end = System.currentTimeMillis() + timeoutMs; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call())
                return true;
        }
        return false;
    }

    /** Waits for the next screen the app starts and opens it. */
    private <T extends Activity> T next(Class<T> cls) throws Exception {
        final Intent[] next = new Intent[1];
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(driver.app()).getNextStartedActivity();
                return next[0] != null;
            }
        }, 20000));
        assertEquals(cls.getName(), next[0].getComponent().getClassName());
        return driver.open(cls, next[0]);
    }

    /** Waits for a row of the list matching the pattern (texts of a row are joined by " | "); its position. */
    private int waitRow(final AbsListView list, final String pattern) throws Exception {
        final int[] at = {-1};
        if (!waitFor(new Callable<Boolean>() {
            public Boolean call() {
                List<String> rows = AppDriver.rows(list.getAdapter(), list);
                for (int i = 0; i < rows.size() && at[0] < 0; i++)
                    if (rows.get(i).matches(pattern))
                        at[0] = i;
                return at[0] >= 0;
            }
        }, 20000))
            fail(pattern + " not in " + AppDriver.rows(list.getAdapter(), list));
        return at[0];
    }

    private void click(AbsListView list, String pattern) throws Exception {
        int i = waitRow(list, pattern);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    private static void set(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString().trim();
    }

    /** The text of a sent mail: the first part of its multipart body. */
    private static String body(MimeMessage m) throws Exception {
        return ((jakarta.mail.Multipart) m.getContent()).getBodyPart(0).getContent().toString();
    }

    private static void assertAttached(MimeMessage m, String name, String content) throws Exception {
        BodyPart part = ((jakarta.mail.Multipart) m.getContent()).getBodyPart(1);
        assertEquals(name, MimeUtility.decodeText(part.getFileName()));
        assertEquals(content, new String(part.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** A screen's "more" menu item. */
    private void menu(Activity a, String text) {
        Button more = (Button) a.findViewById(R.id.btn_more);
        more.performClick();
        if (more.getText().toString().equals(text))
            return; // the only item is the button itself
        PopupWindow p = shadowOf(driver.app()).getLatestPopupWindow();
        ListView list = (ListView) p.getContentView().findViewById(R.id.list_moremenu);
        List<String> rows = AppDriver.rows(list.getAdapter(), list);
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).replace(" ", "").equals(text))
                list.performItemClick(null, i, i);
    }

    /** Log in to the org, tap 邮件 in the app centre, log in to the mailbox: the mail home with its folders. */
    private MailActivity openMail() throws Exception {
        final TaskmsgActivity main = driver.login("demo", "zhangsan", "123456");
        assertNotNull(main);
        ((RadioButton) main.findViewById(R.id.rb_more)).setChecked(true);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.grid_more) != null;
            }
        }, 10000));
        click((AbsListView) main.findViewById(R.id.grid_more), "邮件");

        MailHomeActivity home = next(MailHomeActivity.class);
        set(home, R.id.et_account, ME);
        set(home, R.id.et_password, PW);
        home.onLoginClick(null);
        return next(MailActivity.class);
    }

    private MailListActivity openFolder(MailActivity home, String row) throws Exception {
        click((ListView) home.findViewById(R.id.listview), row);
        return next(MailListActivity.class);
    }

    @Test
    public void loginToTheMailboxShowsTheInboxWithADeliveredMail() throws Exception {
        deliver("周报", "本周完成了登录模块");
        MailListActivity inbox = openFolder(openMail(), "收件箱 \\| 1");
        waitRow((ListView) inbox.findViewById(R.id.listview), "李四 \\| .* \\| 周报");
    }

    @Test
    public void composedMailReachesTheMailServer() throws Exception {
        MailActivity home = openMail();
        menu(home, "写邮件");
        MailSendActivity send = next(MailSendActivity.class);
        set(send, R.id.et_receiver, "lisi@demo.example");
        set(send, R.id.et_subject, "会议通知");
        set(send, R.id.et_content, "明天上午九点开会");
        sendAndWait(send);
        assertEquals(1, received("lisi@demo.example").size());
        MimeMessage got = received("lisi@demo.example").get(0).getMimeMessage();
        assertEquals("会议通知", got.getSubject());
        assertEquals(ME, got.getFrom()[0].toString());
        assertTrue(body(got).contains("明天上午九点开会"));
    }

    private MailFolder folder(String name) throws Exception {
        return mail.getManagers().getImapHostManager().getFolder(user, name, true);
    }

    /** Waits until the mail server's folders hold these many mails. */
    private void waitCounts(final String... folderCounts) throws Exception {
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                for (int i = 0; i < folderCounts.length; i += 2)
                    if (folder(folderCounts[i]).getMessageCount() != Integer.parseInt(folderCounts[i + 1]))
                        return false;
                return true;
            }
        }, 20000));
    }

    /** Opens the one mail in the inbox (from 李四, with this subject), once its detail has loaded. */
    private MailDetailActivity openInboxMail(String subject) throws Exception {
        MailListActivity inbox = openFolder(openMail(), "收件箱 \\| 1");
        click((ListView) inbox.findViewById(R.id.listview), "李四 \\| .* \\| " + subject);
        final MailDetailActivity detail = next(MailDetailActivity.class);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return detail.findViewById(R.id.fl_loading).getVisibility() == View.GONE;
            }
        }, 20000));
        return detail;
    }

    private MailDetailActivity openFirstInboxMail() throws Exception {
        deliver("周报", "本周完成了登录模块");
        return openInboxMail("周报");
    }

    @Test
    public void openingAMailShowsSenderAndBodyAndMarksItReadOnTheServer() throws Exception {
        MailDetailActivity detail = openFirstInboxMail();
        assertEquals("lisi@demo.example", text(detail, R.id.tv_sender_mail));
        assertEquals("李四", text(detail, R.id.tv_sender));
        assertEquals("周报", text(detail, R.id.tv_sub));
        String shown = shadowOf((WebView) detail.findViewById(R.id.webViewBlank)).getLastLoadData().data;
        assertTrue(shown, shown.contains("本周完成了登录模块"));
        assertTrue(folder("INBOX").getMessages().get(0).getFlags().contains(Flags.Flag.SEEN));
    }

    @Test
    public void deletingAMailInItsDetailPutsItInTheDeletedFolder() throws Exception {
        MailDetailActivity detail = openFirstInboxMail();
        detail.findViewById(R.id.iv_add).performClick();
        shadowOf(driver.app()).getLatestPopupWindow().getContentView().findViewById(R.id.iv_del).performClick();
        waitCounts("INBOX", "0", "已删除", "1");
        assertEquals("周报", folder("已删除").getMessages().get(0).getMimeMessage().getSubject());
    }

    @Test
    public void aMailDeletedInItsDetailStaysOutOfTheInboxWhenTheSearchIsCleared() throws Exception {
        deliver("周报", "本周完成了登录模块");
        deliver("请假", "周五请假一天");
        MailListActivity inbox = openFolder(openMail(), "收件箱 \\| 2");
        ListView list = (ListView) inbox.findViewById(R.id.listview);
        click(list, ".*周报");
        Intent request = shadowOf(driver.app()).getNextStartedActivity();
        final MailDetailActivity detail = driver.open(MailDetailActivity.class, request);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return detail.findViewById(R.id.fl_loading).getVisibility() == View.GONE;
            }
        }, 20000));
        detail.findViewById(R.id.iv_add).performClick();
        shadowOf(driver.app()).getLatestPopupWindow().getContentView().findViewById(R.id.iv_del).performClick();
        assertTrue(waitFor(detail::isFinishing, 20000));
        shadowOf(inbox).receiveResult(request, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        set(inbox, R.id.et_search, "请假");
        set(inbox, R.id.et_search, "");
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void selectedMailsMoveToTheChosenFolder() throws Exception {
        deliver("周报", "本周完成了登录模块");
        deliver("请假", "周五请假一天");
        MailListActivity inbox = openFolder(openMail(), "收件箱 \\| 2");
        ListView list = (ListView) inbox.findViewById(R.id.listview);
        int i = waitRow(list, ".*请假");
        list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
        list.performItemClick(null, i, i);
        inbox.findViewById(R.id.iv_move).performClick();
        click((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listview), "项目");
        waitCounts("INBOX", "1", "项目", "1");
        assertEquals("请假", folder("项目").getMessages().get(0).getMimeMessage().getSubject());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void recipientPickedFromTheOrgGetsTheirMailAddress() throws Exception {
        menu(openMail(), "写邮件");
        final MailSendActivity send = next(MailSendActivity.class);
        send.onAddToClick(null);
        SelectMailContactsActivity pick = next(SelectMailContactsActivity.class);
        set(pick, R.id.et_search, "李四");
        click((ListView) pick.findViewById(R.id.listSearch), ".*李四.*");
        pick.findViewById(R.id.btn_more).performClick();
        assertTrue(pick.isFinishing());
        shadowOf(send).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(send, R.id.et_receiver).equals("lisi@demo.example");
            }
        }, 10000));
    }

    @Test
    public void aFileChosenOnThePhoneIsSentAsAnAttachment() throws Exception {
        menu(openMail(), "写邮件");
        MailSendActivity send = next(MailSendActivity.class);
        attach(send, "方案.txt", "第一版方案");
        set(send, R.id.et_receiver, "lisi@demo.example");
        set(send, R.id.et_subject, "方案");
        sendAndWait(send);
        assertAttached(received("lisi@demo.example").get(0).getMimeMessage(), "方案.txt", "第一版方案");
    }

    @Test
    public void tappingAnAttachmentSavesItOnThePhone() throws Exception {
        deliver("报价", "见附件", "报价单.txt", "单价100元");
        MailDetailActivity detail = openInboxMail("报价");
        detail.findViewById(R.id.ll_attach).findViewById(R.id.attach_layout).performClick();
        final File saved = new File(((MeansApplication) driver.app()).getCurrentUser(false).getCacheDir() + "mail/报价单.txt");
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "保存成功".equals(ShadowToast.getTextOfLatestToast());
            }
        }, 20000));
        assertEquals("单价100元", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void replyGoesBackToTheSenderWithTheOriginalQuoted() throws Exception {
        MailDetailActivity detail = openFirstInboxMail();
        detail.findViewById(R.id.iv_add).performClick();
        shadowOf(driver.app()).getLatestPopupWindow().getContentView().findViewById(R.id.iv_reply).performClick();
        MailSendActivity send = next(MailSendActivity.class);
        assertEquals("回复：周报", text(send, R.id.et_subject));
        set(send, R.id.et_content, "收到");
        sendAndWait(send);
        MimeMessage got = received("lisi@demo.example").get(0).getMimeMessage();
        assertEquals("回复：周报", got.getSubject());
        assertTrue(body(got).contains("收到") && body(got).contains("本周完成了登录模块"));
    }

    @Test
    public void aSavedDraftIsInTheDraftsFolder() throws Exception {
        menu(openMail(), "写邮件");
        final MailSendActivity send = next(MailSendActivity.class);
        set(send, R.id.et_subject, "未写完的计划");
        menu(send, "保存草稿");
        waitCounts("草稿箱", "1");
        StoredMessage draft = folder("草稿箱").getMessages().get(0);
        assertEquals("未写完的计划", draft.getMimeMessage().getSubject());
        assertTrue(draft.getFlags().contains(Flags.Flag.DRAFT));
    }

    /** 附件选“网盘文件”：服务端从云盘取出该文件的内容发出 */
    @Test
    public void aNetdiskFileAttachedIsSentByTheServerWithItsBytes() throws Exception {
        MailActivity home = openMail();
        File file = new File(driver.app().getCacheDir(), "合同.txt");
        Files.write(file.toPath(), "合同第二版".getBytes(StandardCharsets.UTF_8));
        // into my files, as the net disk uploads
        IMHelper.uploadFileThread((MeansApplication) driver.app(), 0, file.getPath(), "c0ffee", 0).run();
        menu(home, "写邮件");
        MailSendActivity send = next(MailSendActivity.class);
        send.onFileClick(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 网盘文件
        SelectDiskFileActivity pick = next(SelectDiskFileActivity.class);
        click((ListView) pick.findViewById(R.id.lv_netdisc), "合同.txt.*");
        assertTrue(pick.isFinishing());
        shadowOf(send).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        set(send, R.id.et_receiver, "lisi@demo.example");
        set(send, R.id.et_subject, "合同");
        sendAndWait(send);
        assertAttached(received("lisi@demo.example").get(0).getMimeMessage(), "合同.txt", "合同第二版");
    }

    @Test
    public void aTaskMessageForwardedAsMailIsSentByTheServerWithItsFiles() throws Exception {
        openMail();
        SendInfo info = new SendInfo();
        info.setTitle("项目进度");
        info.setContent("进度正常");
        // as the task message's detail forwards it "转为邮件"
        MailSendActivity send = driver.open(MailSendActivity.class, new Intent(driver.app(), MailSendActivity.class)
                .putExtra("taskmsg", new ArrayList<Info>()).putExtra("data", info));
        attach(send, "进度表.txt", "第三周完成");
        set(send, R.id.et_receiver, "lisi@demo.example");
        sendAndWait(send);
        MimeMessage got = received("lisi@demo.example").get(0).getMimeMessage();
        assertEquals("项目进度", got.getSubject());
        assertEquals(ME, got.getFrom()[0].toString());
        assertAttached(got, "进度表.txt", "第三周完成");
    }

    @Test
    public void anAddedAccountBecomesTheCurrentMailboxAndOneCanSwitchBack() throws Exception {
        deliverTo(mail.setUser("office@demo.example", "office@demo.example", "office123"), "采购申请", "请审批");
        MailActivity home = openMail();
        menu(home, "切换账户");
        MailAccountActivity accounts = next(MailAccountActivity.class);
        accounts.findViewById(R.id.btn_more).performClick(); // 添加账户
        MailHomeActivity login = next(MailHomeActivity.class);
        shadowOf(login).setCallingActivity(accounts.getComponentName());
        set(login, R.id.et_account, "office@demo.example");
        set(login, R.id.et_password, "office123");
        login.onLoginClick(null);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        }, 20000));
        shadowOf(accounts).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
        assertTrue(accounts.isFinishing());
        shadowOf(home).receiveResult(accounts.getIntent(), shadowOf(accounts).getResultCode(), null);
        assertEquals("office@demo.example", text(home, R.id.tv_account));
        MailListActivity inbox = openFolder(home, "收件箱 \\| 1");
        waitRow((ListView) inbox.findViewById(R.id.listview), "李四 \\| .* \\| 采购申请");

        menu(home, "切换账户");
        accounts = next(MailAccountActivity.class);
        click((ListView) accounts.findViewById(R.id.listview), "zhangsan@demo.example");
        MailActivity back = next(MailActivity.class);
        assertEquals(ME, text(back, R.id.tv_account));
    }

    @Test
    public void mailFromAColleaguesProfileIsAddressedToThem() throws Exception {
        openMail();
        final ViewUserActivity profile = driver.open(ViewUserActivity.class,
                new Intent(driver.app(), ViewUserActivity.class).putExtra("userid", 2));
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(profile, R.id.email).equals("lisi@demo.example");
            }
        }, 10000));
        profile.findViewById(R.id.email).performClick();
        MailSendActivity send = next(MailSendActivity.class);
        assertEquals("lisi@demo.example", text(send, R.id.et_receiver));
    }
}

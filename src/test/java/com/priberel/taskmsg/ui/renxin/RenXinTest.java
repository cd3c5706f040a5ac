package com.priberel.taskmsg.ui.renxin;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.priberel.taskmsg.AppDriver;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.TaskmsgActivity;
import com.priberel.taskmsg.util.Utility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 任讯：从消息页发送、接收人在消息页和详情里看到、回复和办理、草稿、模板 */
@RunWith(RobolectricTestRunner.class)
public class RenXinTest {
    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void zhangsanSendsARenxinThatLisiOpensFromHisMessageTab() throws Exception {
        driver.start();
        send(driver.login("demo", "zhangsan", "123456"), "周五前交周报", "请按模板填写");

        RenXinDetailActivity detail = openFromMessageTab(relogin("lisi"), "周五前交周报");
        assertEquals("请按模板填写", text(detail, R.id.tv_content));
        assertEquals("张三", text(detail, R.id.sender_name));
        assertEquals("李四", text(detail, R.id.tv_to));
    }

    @Test
    public void lisiRepliesAndReportsDoneThenZhangsanSeesItAndFinishes() throws Exception {
        driver.start();
        send(driver.login("demo", "zhangsan", "123456"), "采购打印机", "");
        RenXinDetailActivity detail = openFromMessageTab(relogin("lisi"), "采购打印机");
        ((EditText) detail.findViewById(R.id.et_chat)).setText("收到，今天下单");
        detail.findViewById(R.id.btn_send).performClick();
        menu(detail, "已办");
        assertTrue(waitFor(() -> discussions(detail).contains("确认已办结"), 10000));

        TaskmsgActivity main = relogin("zhangsan");
        RenXinDetailActivity mine = openFromMessageTab(main, "采购打印机");
        assertTrue(waitFor(() -> discussions(mine).contains("收到，今天下单")
                && discussions(mine).contains("确认已办结"), 10000));
        assertEquals("未完成", text(mine, R.id.sender_status));
        mine.onLineToClick(null);
        ReceiversActivity receivers = driver.open(ReceiversActivity.class, next());
        ListView rows = receivers.findViewById(R.id.lv_attachment);
        assertTrue(AppDriver.rows(rows.getAdapter(), rows).get(0).contains("已办"));
        menu(mine, "办结");
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> "已完成".equals(text(mine, R.id.sender_status)), 10000));
    }

    @Test
    public void aDraftSavedFromTheSendScreenIsListedReopenedAndSent() throws Exception {
        driver.start();
        TaskmsgActivity main = driver.login("demo", "zhangsan", "123456");
        RenXinSendActivity send = sendScreenToLisi(main);
        ((EditText) send.findViewById(R.id.et_subject)).setText("下周例会安排");
        menu(send, "保存草稿");
        assertTrue(waitFor(() -> send.isFinishing(), 5000));

        //草稿箱：这一版里没有界面打开它
        RenXinDraftsActivity drafts = driver.open(RenXinDraftsActivity.class, null);
        ListView list = drafts.findViewById(R.id.listview);
        assertTrue(AppDriver.rows(list.getAdapter(), list).toString().contains("下周例会安排"));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        RenXinSendActivity again = driver.open(RenXinSendActivity.class, next());
        assertEquals("下周例会安排", text(again, R.id.et_subject));
        assertEquals("李四", text(again, R.id.tv_to));
        again.onSendClick(null);
        assertTrue(waitFor(() -> again.isFinishing(), 10000));
        row(main, "下周例会安排");
    }

    @Test
    public void aTemplateRenxinIsFilledFromTheTemplateListAndShownToTheReceiver() throws Exception {
        driver.start();
        driver.login("demo", "zhangsan", "123456");
        //草稿箱“新建”→“自定义模板”→模板列表
        RenXinDraftsActivity drafts = driver.open(RenXinDraftsActivity.class, null);
        drafts.findViewById(R.id.btn_more).performClick();
        ((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listview)).performItemClick(null, 1, 1);
        RenXinTemplateActivity templates = driver.open(RenXinTemplateActivity.class, next());
        se.emilsjolander.stickylistheaders.StickyListHeadersListView list = templates.findViewById(R.id.listview_template);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 1, 10000));
        list.getWrappedList().performItemClick(null, 0, 0);
        RenXinTemplateSendActivity send = driver.open(RenXinTemplateSendActivity.class, next());
        android.widget.LinearLayout form = send.findViewById(R.id.template_layout);
        assertTrue(waitFor(() -> form.getChildCount() == 5, 10000));

        ((EditText) form.getChildAt(0).findViewById(R.id.et_single2)).setText("请假两天");
        form.getChildAt(1).findViewById(R.id.ll_widget1).performClick();
        shadowOf(send).receiveResult(shadowOf(send).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("args", "[{id:2,name:'李四',code:'',sex:1}]"));
        form.getChildAt(2).findViewById(R.id.ll_widget1).performClick();
        Intent pick = shadowOf(send).getNextStartedActivityForResult().intent;
        RenXinDataListActivity choices = driver.open(RenXinDataListActivity.class, pick);
        ListView rows = choices.findViewById(R.id.listview);
        rows.performItemClick(null, 1, 1);
        shadowOf(send).receiveResult(pick, Activity.RESULT_OK, shadowOf(choices).getResultIntent());
        ((EditText) form.getChildAt(3).findViewById(R.id.edit2)).setText("2");
        menu(send, "发送");
        assertTrue(waitFor(() -> send.isFinishing(), 10000));

        Intent open = row(relogin("lisi"), "请假两天");
        RenXinTemplateDetailActivity detail = driver.open(RenXinTemplateDetailActivity.class, open);
        android.widget.LinearLayout shown = detail.findViewById(R.id.template_layout);
        assertTrue(waitFor(() -> AppDriver.texts(shown).contains("请假两天"), 10000));
        String texts = AppDriver.texts(shown);
        assertTrue(texts, texts.contains("李四") && texts.contains("病假") && texts.contains("2"));
    }

    @Test
    public void theSenderTagsAndArchivesHisRenxinAndSeesItWhenReopening() throws Exception {
        driver.start();
        TaskmsgActivity main = driver.login("demo", "zhangsan", "123456");
        send(main, "季度预算", "");
        Intent open = row(main, "季度预算");
        RenXinDetailActivity detail = driver.open(RenXinDetailActivity.class, open);
        assertTrue(waitFor(() -> "季度预算".equals(text(detail, R.id.tv_title)), 10000));

        menu(detail, "标记");
        move(detail, 0, "紧急且重要");
        menu(detail, "归档");
        move(detail, 1, "项目资料");

        RenXinDetailActivity again = driver.open(RenXinDetailActivity.class, open);
        assertTrue(waitFor(() -> "紧急且重要".equals(text(again, R.id.tagName))
                && "项目资料".equals(text(again, R.id.dirName)), 10000));
    }

    /** 标记/归档界面：勾选一行（标签点行，文件夹点勾选框），确定，结果交回详情 */
    private void move(RenXinDetailActivity detail, int position, String name) throws Exception {
        Intent intent = shadowOf(detail).getNextStartedActivityForResult().intent;
        RenXinMoveActivity move = driver.open(RenXinMoveActivity.class, intent);
        ListView list = move.findViewById(R.id.listview);
        assertTrue(waitFor(() -> AppDriver.rows(list.getAdapter(), list).toString().contains(name), 10000));
        View row = list.getAdapter().getView(position, null, list);
        if (row.findViewById(R.id.fl_checkbox).hasOnClickListeners())
            row.findViewById(R.id.fl_checkbox).performClick();
        else
            list.performItemClick(row, position, position);
        move.findViewById(R.id.btn_ok).performClick();
        assertTrue(waitFor(() -> move.isFinishing(), 10000));
        shadowOf(detail).receiveResult(intent, Activity.RESULT_OK, shadowOf(move).getResultIntent());
        assertTrue(AppDriver.texts(detail.findViewById(R.id.ll_folder)).contains(name));
    }

    @Test
    public void anAttachedFileIsUploadedWithTheRenxinAndTheReceiverDownloadsIt() throws Exception {
        driver.start();
        TaskmsgActivity main = driver.login("demo", "zhangsan", "123456");
        RenXinSendActivity send = sendScreenToLisi(main);
        ((EditText) send.findViewById(R.id.et_subject)).setText("合同草案");
        java.io.File file = new java.io.File(driver.app().getCacheDir(), "合同草案.txt");
        java.nio.file.Files.write(file.toPath(), "第一条 双方约定".getBytes("UTF-8"));
        send.onIcFileClick(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(send).receiveResult(shadowOf(send).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", new ArrayList<String>(java.util.Arrays.asList(file.getPath()))));
        send.onSendClick(null);
        assertTrue(waitFor(() -> send.isFinishing(), 15000));

        RenXinDetailActivity detail = openFromMessageTab(relogin("lisi"), "合同草案");
        assertEquals("1个", text(detail, R.id.tv_attach));
        detail.onAttachClick(null);
        RenxinAttchActivity attachs = driver.open(RenxinAttchActivity.class, next());
        ListView list = attachs.findViewById(R.id.lv_attachment);
        assertTrue(AppDriver.rows(list.getAdapter(), list).get(0).contains("合同草案.txt"));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        String dir = Utility.GetApplication(driver.app()).getCurrentUser(false).getCacheDir() + "taskmsg/file/";
        assertTrue(waitFor(() -> {
            java.io.File[] got = new java.io.File(dir).listFiles();
            java.io.File f = got == null || got.length == 0 ? null : new java.io.File(got[0], "合同草案.txt");
            return f != null && f.length() == file.length()
                    && new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8").equals("第一条 双方约定");
        }, 15000));
    }

    /** 发送时设了每天定时提醒：到时提醒对象收到任讯提醒，发送人自己也有通知 */
    @Test
    public void aDailyReminderIsPushedToItsUsersAtItsTime() throws Exception {
        driver.start();
        TaskmsgActivity main = driver.login("demo", "zhangsan", "123456");
        RenXinSendActivity send = sendScreenToLisi(main);
        ((EditText) send.findViewById(R.id.et_subject)).setText("提交日报");
        //提醒设置（RemindConfigActivity 的结果）：每天，下一分钟，不只工作日，提醒自己和主送人
        String at = new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date(System.currentTimeMillis() + 60000));
        send.onIcRemindClick(null);
        shadowOf(send).receiveResult(shadowOf(send).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("remind_type", "10").putExtra("remind_time", at).putExtra("remind_workdate", false)
                        .putExtra("remind_users", "1,2").putExtra("NAMES", "张三,李四"));
        send.onSendClick(null);
        assertTrue(waitFor(() -> send.isFinishing(), 10000));
        android.app.NotificationManager nm = (android.app.NotificationManager) driver.app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertTrue(waitFor(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(n ->
                "任讯提醒：提交日报".equals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)))), 75000));
        try (com.priberel.taskmsg.ui.chat.ImClient lisi = new com.priberel.taskmsg.ui.chat.ImClient("lisi", "123456")) {
            String inbox = lisi.http("getNewMsg", "");
            assertTrue(inbox, inbox.contains("\"appDataType\":\"remind\"") && inbox.contains("任讯提醒：提交日报"));
        }
    }

    /** 提醒设置：在人员表格中只勾了李四，提醒对象就只有李四 */
    @Test
    public void remindUsersAreThePeopleTickedInTheGrid() throws Exception {
        driver.start();
        TaskmsgActivity main = driver.login("demo", "zhangsan", "123456");
        RenXinSendActivity send = sendScreenToLisi(main);
        send.onIcRemindClick(null);
        Intent request = shadowOf(send).getNextStartedActivityForResult().intent.putExtra("FINISH_TIME", "2026-12-31 18:00");
        RemindConfigActivity config = driver.open(RemindConfigActivity.class, request);
        android.widget.GridView grid = (android.widget.GridView) config.findViewById(R.id.grid_more);
        int at = AppDriver.rows(grid.getAdapter(), grid).indexOf("李四");
        grid.performItemClick(grid.getAdapter().getView(at, null, grid), at, at);
        config.findViewById(R.id.btn_ok).performClick();
        assertEquals("2 李四", shadowOf(config).getResultIntent().getStringExtra(RemindConfigActivity.REMIND_USERS)
                + " " + shadowOf(config).getResultIntent().getStringExtra("NAMES"));
    }

    // ---------------- 驱动 ----------------

    /** 像 AppDriver.waitFor，但主线程的时钟随之前进，延时的 post（postDelayed）也会执行 */
    private boolean waitFor(java.util.concurrent.Callable<Boolean> condition, long timeoutMs) throws Exception {
        return driver.waitFor(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return condition.call();
        }, timeoutMs);
    }

    private Intent next() {
        Intent i = shadowOf(driver.app()).getNextStartedActivity();
        assertNotNull(i);
        return i;
    }

    /** 标题栏“更多”菜单中的一项 */
    private void menu(Activity activity, String item) {
        activity.findViewById(R.id.btn_more).performClick();
        ListView list = shadowOf(driver.app()).getLatestPopupWindow().getContentView().findViewById(R.id.list_moremenu);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (AppDriver.texts(row).replace(" ", "").equals(item)) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("菜单中没有：" + item);
    }

    /** 消息页菜单“发送任讯”打开的发送界面，主送人已选李四 */
    private RenXinSendActivity sendScreenToLisi(TaskmsgActivity main) {
        menu(main, "发送任讯");
        RenXinSendActivity send = driver.open(RenXinSendActivity.class, next());
        chooseReceiver(send, 2, "李四");
        return send;
    }

    /** 从消息页菜单“发送任讯”发给李四 */
    private void send(TaskmsgActivity main, String subject, String content) throws Exception {
        RenXinSendActivity send = sendScreenToLisi(main);
        ((EditText) send.findViewById(R.id.et_subject)).setText(subject);
        ((EditText) send.findViewById(R.id.et_content)).setText(content);
        send.onSendClick(null);
        assertTrue(waitFor(() -> send.isFinishing(), 10000));
    }

    private String discussions(RenXinDetailActivity detail) {
        ListView list = detail.findViewById(R.id.listview);
        return AppDriver.rows(list.getAdapter(), list).toString();
    }

    /** 主送：选择人员，选人界面返回所选的人（与 SelectUserActivity 为 forWeb 时的结果相同） */
    private void chooseReceiver(RenXinSendActivity send, int userId, String name) {
        send.onLineToClick(null);
        ListView items = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listview);
        items.performItemClick(null, 0, 0);
        Intent selector = shadowOf(send).getNextStartedActivityForResult().intent;
        shadowOf(send).receiveResult(selector, Activity.RESULT_OK,
                new Intent().putExtra("args", "[{id:" + userId + ",name:'" + name + "',code:'',sex:1}]"));
    }

    /** 退出后登录另一用户。退出关闭的窗口在 Robolectric 里不会自己销毁（仍收广播），像系统那样销毁它们 */
    private TaskmsgActivity relogin(String name) throws Exception {
        List<Activity> open = new ArrayList<Activity>(Utility.GetApplication(driver.app()).activities);
        Utility.GetApplication(driver.app()).logout(false, null);
        java.lang.reflect.Method destroy = Activity.class.getDeclaredMethod("performDestroy");
        destroy.setAccessible(true);
        for (Activity a : open)
            destroy.invoke(a);
        waitFor(() -> false, 300);
        org.robolectric.shadows.ShadowToast.reset();
        while (shadowOf(driver.app()).getNextStartedActivity() != null) ;
        TaskmsgActivity main = driver.login("demo", name, "123456");
        assertNotNull(main);
        return main;
    }

    /** 消息页出现以任讯主题为名的会话；点开它，返回打开详情的 Intent */
    private Intent row(TaskmsgActivity main, String title) throws Exception {
        ListView list = main.findViewById(R.id.list_message);
        //应用中心页签在1秒后取得应用列表（含任讯应用），消息页要用它
        assertTrue(waitFor(() -> Utility.GetApplication(driver.app()).appMap.containsKey("taskmsg"), 10000));
        final int[] pos = {-1};
        assertTrue(waitFor(() -> {
            pos[0] = -1;
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (AppDriver.texts(list.getAdapter().getView(i, null, list)).contains(title))
                    pos[0] = i;
            return pos[0] >= 0;
        }, 20000));
        list.performItemClick(list.getAdapter().getView(pos[0], null, list), pos[0], pos[0]);
        return next();
    }

    private RenXinDetailActivity openFromMessageTab(TaskmsgActivity main, String title) throws Exception {
        RenXinDetailActivity detail = driver.open(RenXinDetailActivity.class, row(main, title));
        assertTrue(waitFor(() -> title.equals(text(detail, R.id.tv_title)), 10000));
        return detail;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}

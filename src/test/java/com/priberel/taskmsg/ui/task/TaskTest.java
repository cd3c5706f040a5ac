package com.priberel.taskmsg.ui.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.priberel.taskmsg.AppDriver;
import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.common.AttachmentElement;
import com.priberel.taskmsg.ui.TaskmsgActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {
    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.stop();
    }

    private Intent next() {
        return shadowOf(driver.app()).getNextStartedActivity();
    }

    /** Waits until the list shows a row containing every text; returns that row's position. */
    private int row(ListView list, String... texts) throws Exception {
        final int[] at = {-1};
        assertTrue(AppDriver.rows(list.getAdapter(), list).toString(), driver.waitFor(() -> {
            java.util.List<String> rows = AppDriver.rows(list.getAdapter(), list);
            for (int i = 0; i < rows.size(); i++) {
                boolean all = true;
                for (String t : texts)
                    all &= rows.get(i).contains(t);
                if (all)
                    at[0] = i;
            }
            return at[0] >= 0;
        }, 10000));
        return at[0];
    }

    private Intent click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return next();
    }

    /** 张三在应用中心打开任务安排，给李四安排一个任务 */
    private TaskHomeActivity addTaskForLisi(String title) throws Exception {
        driver.start();
        TaskmsgActivity main = driver.login("demo", "zhangsan", "123456");
        TaskHomeActivity home = driver.open(TaskHomeActivity.class, driver.openApp(main, "任务安排"));
        home.findViewById(R.id.btn_more).performClick();
        AddTaskActivity add = driver.open(AddTaskActivity.class, next());
        ((EditText) add.findViewById(R.id.et_title)).setText(title);
        ((EditText) add.findViewById(R.id.et_content)).setText("周五前交财务");
        add.onLineReceiversClick(null);
        shadowOf(add).receiveResult(next(), Activity.RESULT_OK,
                new Intent().putExtra("args", "[{id:2,name:'李四',code:'U002',sex:2}]"));
        add.findViewById(R.id.btn_ok).performClick();
        assertTrue(driver.waitFor(add::isFinishing, 10000));
        return home;
    }

    @Test
    public void aTaskForLisiReachesHimAndTheSenderConfirmsHisFeedback() throws Exception {
        addTaskForLisi("整理季度报表");

        // 李四：消息列表里的任务消息打开任务列表，查看任务并反馈
        TaskmsgActivity main = driver.switchUser("demo", "lisi", "123456");
        ListView messages = (ListView) main.findViewById(R.id.list_message);
        // the main screen is ready once it has the app list (the list screens look their app up in it)
        assertTrue(driver.waitFor(() -> ((MeansApplication) driver.app()).appMap.containsKey("task"), 10000));
        TaskListActivity list = driver.open(TaskListActivity.class, click(messages, row(messages, "张三给您安排了任务")));
        ListView lv = (ListView) list.findViewById(R.id.lv_task);
        TaskDetailActivity detail = driver.open(TaskDetailActivity.class, click(lv, row(lv, "整理季度报表", "[接收] 张三", "未确认")));
        assertTrue(driver.waitFor(() -> detail.popMoreMenu != null, 10000));
        assertEquals("周五前交财务", ((TextView) detail.findViewById(R.id.tv_content)).getText().toString());
        ListView menu = (ListView) detail.popMoreMenu.getContentView().findViewById(R.id.list_moremenu);
        click(menu, row(menu, "反"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0)).setText("已经开始");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(driver.waitFor(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()), 10000));

        // 张三：发出的任务里看到李四已反馈，确认他完成，任务随之完成
        main = driver.switchUser("demo", "zhangsan", "123456");
        TaskHomeActivity home = driver.open(TaskHomeActivity.class, driver.openApp(main, "任务安排"));
        assertTrue(driver.waitFor(() -> ((TextView) home.findViewById(R.id.tv_send_title)).getText().toString()
                .equals("至今，共发送了1个任务"), 10000));
        home.onSendTitleClick(null);
        list = driver.open(TaskListActivity.class, next());
        lv = (ListView) list.findViewById(R.id.lv_task);
        TaskDetailActivity sent = driver.open(TaskDetailActivity.class, click(lv, row(lv, "整理季度报表", "[发送] 李四")));
        assertTrue(driver.waitFor(() -> sent.popMoreMenu != null, 10000));
        sent.onLineDiscussClick(null);
        TaskDiscussListActivity discusses = driver.open(TaskDiscussListActivity.class, next());
        row((ListView) discusses.findViewById(R.id.lv_discuss), "李四", "已经开始");
        sent.onLineReceiversClick(null);
        TaskReceiverListActivity receivers = driver.open(TaskReceiverListActivity.class, next());
        ListView lr = (ListView) receivers.findViewById(R.id.lv_receiver);
        ConfirmTaskActivity confirm = driver.open(ConfirmTaskActivity.class, click(lr, row(lr, "李四", "已反馈")));
        ((RadioButton) confirm.findViewById(R.id.rb_ok)).setChecked(true);
        confirm.findViewById(R.id.btn_ok).performClick();
        assertTrue(driver.waitFor(confirm::isFinishing, 10000));
        list = driver.open(TaskListActivity.class, new Intent(driver.app(), TaskListActivity.class).putExtra("type", "send"));
        lv = (ListView) list.findViewById(R.id.lv_task);
        row(lv, "整理季度报表", "已完成");
    }

    /** The list screens look their app up in the app list: after logging in again it comes from the user's cache at once. */
    @Test
    public void aTaskRowTappedRightAfterLoggingInAgainOpensTheTaskList() throws Exception {
        addTaskForLisi("盘点库房");

        // 李四登录过一次，应用列表已存在他的缓存里
        TaskmsgActivity main = driver.switchUser("demo", "lisi", "123456");
        ListView messages = (ListView) main.findViewById(R.id.list_message);
        row(messages, "张三给您安排了任务");
        assertTrue(driver.waitFor(() -> ((MeansApplication) driver.app()).appMap.containsKey("task"), 10000));

        // 注销后再登录，立即点任务消息
        main = driver.switchUser("demo", "lisi", "123456");
        messages = (ListView) main.findViewById(R.id.list_message);
        TaskListActivity list = driver.open(TaskListActivity.class, click(messages, row(messages, "张三给您安排了任务")));
        ListView lv = (ListView) list.findViewById(R.id.lv_task);
        row(lv, "盘点库房", "[接收] 张三", "未确认");
    }

    @Test
    public void aFileAttachedToATaskDownloadsFromItsAttachmentList() throws Exception {
        TaskHomeActivity home = addTaskForLisi("采购清单");
        home.onSendTitleClick(null);
        ListView lv = (ListView) driver.open(TaskListActivity.class, next()).findViewById(R.id.lv_task);
        TaskDetailActivity detail = driver.open(TaskDetailActivity.class, click(lv, row(lv, "采购清单")));
        assertTrue(driver.waitFor(() -> detail.popMoreMenu != null, 10000));
        ListView menu = (ListView) detail.popMoreMenu.getContentView().findViewById(R.id.list_moremenu);
        File file = new File(driver.app().getCacheDir(), "清单.txt");
        Files.write(file.toPath(), "纸张 10 箱".getBytes(StandardCharsets.UTF_8));
        shadowOf(detail).receiveResult(click(menu, row(menu, "上传附件")), Activity.RESULT_OK,
                new Intent().putExtra("data", new ArrayList<>(Collections.singletonList(file.getPath()))));
        TextView attachCount = (TextView) detail.findViewById(R.id.tv_attach);
        assertTrue(driver.waitFor(() -> attachCount.getText().toString().equals("1"), 10000));

        detail.onLineAttachClick(null);
        ListView attachments = (ListView) driver.open(TaskAttachmentListActivity.class, next()).findViewById(R.id.lv_attachment);
        int at = row(attachments, "清单.txt");
        AttachmentElement attachment = (AttachmentElement) attachments.getAdapter().getItem(at);
        click(attachments, at);
        File got = new File(((MeansApplication) driver.app()).getCurrentUser(false).getCacheDir()
                + "attach/" + attachment.getCode() + "/清单.txt");
        assertTrue(driver.waitFor(() -> got.exists() && new String(Files.readAllBytes(got.toPath()),
                StandardCharsets.UTF_8).equals("纸张 10 箱"), 10000));
    }
}

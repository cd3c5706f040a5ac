package com.priberel.taskmsg.ui.workReport;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.priberel.taskmsg.AppDriver;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.TaskmsgActivity;
import com.priberel.taskmsg.ui.contact.SelectUserActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.stop();
    }

    private Intent next() {
        return shadowOf(driver.app()).getNextStartedActivity();
    }

    private boolean listShows(ListView list, String... texts) throws Exception {
        return driver.waitFor(() -> {
            String rows = AppDriver.rows(list.getAdapter(), list).toString();
            for (String t : texts)
                if (!rows.contains(t))
                    return false;
            return true;
        }, 10000);
    }

    /** 张三在工作汇报里填写并提交一篇日报，回到汇报列表 */
    private MyReport sendDailyReport(String content) throws Exception {
        driver.start();
        TaskmsgActivity main = driver.login("demo", "zhangsan", "123456");
        MyReport reports = driver.open(MyReport.class, driver.openApp(main, "工作汇报"));
        // ReportSend dates a daily report by android.text.format.Time, which reads Robolectric's clock: set it to now
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        send(reports, content);
        return reports;
    }

    private void send(MyReport reports, String content) throws Exception {
        Intent toSend = menu(reports, 0); // 填写日报
        ReportSend send = driver.open(ReportSend.class, toSend);
        ((EditText) send.findViewById(R.id.et_text)).setText(content);
        send.findViewById(R.id.btn_more).performClick(); // 提交
        assertTrue(driver.waitFor(send::isFinishing, 10000));
        shadowOf(reports).receiveResult(toSend, Activity.RESULT_OK, null);
    }

    private Intent menu(MyReport reports, int item) {
        ((ListView) reports.popMoreMenu.getContentView().findViewById(R.id.list_moremenu)).performItemClick(null, item, item);
        return next();
    }

    @Test
    public void aDailyReportShowsInTheListAndTheWritersReports() throws Exception {
        MyReport reports = sendDailyReport("完成了登录模块的联调");
        ListView list = (ListView) reports.findViewById(R.id.lv_workcircle);
        assertTrue(listShows(list, "张三", "日报", "完成了登录模块的联调"));
        list.getAdapter().getView(0, null, list).findViewById(R.id.tv_userName).performClick();
        ReportDetail detail = driver.open(ReportDetail.class, next());
        assertTrue(listShows((ListView) detail.findViewById(R.id.lv_workcircle), "日报", "完成了登录模块的联调"));
    }

    /** 汇报查询：选人界面单选，点一个汇报人即返回，查询他的汇报 */
    @Test
    public void queryPicksOneReporterAndOpensHisReports() throws Exception {
        driver.start();
        MyReport reports = driver.open(MyReport.class, driver.openApp(driver.login("demo", "zhangsan", "123456"), "工作汇报"));
        ReportQuery query = driver.open(ReportQuery.class, menu(reports, 3));
        query.findViewById(R.id.rl_lookAuth).performClick();
        Intent toPick = shadowOf(query).getNextStartedActivityForResult().intent;
        SelectUserActivity picker = driver.open(SelectUserActivity.class, toPick);
        assertTrue(picker.findViewById(R.id.btn_more).getVisibility() != View.VISIBLE); // 单选：标题栏无“确定”
        ListView tree = (ListView) picker.findViewById(R.id.treeview);
        for (String name : new String[]{"总经理办公室", "研发部", "李四"}) {
            int i = 0;
            while (!AppDriver.rows(tree.getAdapter(), tree).get(i).startsWith(name))
                i++;
            tree.performItemClick(tree.getAdapter().getView(i, null, tree), i, i);
        }
        assertTrue(picker.isFinishing());
        shadowOf(query).receiveResult(toPick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        query.findViewById(R.id.bt_query).performClick();
        assertEquals(2, next().getIntExtra("userid", 0));
    }

    @Test
    public void aReportIsPraisedInItsOwnViewAndCountedInTheDaysStatistics() throws Exception {
        MyReport reports = sendDailyReport("修复了三个缺陷");
        ListView list = (ListView) reports.findViewById(R.id.lv_workcircle);
        assertTrue(listShows(list, "修复了三个缺陷"));
        list.getAdapter().getView(0, null, list).findViewById(R.id.iv_userHead).performLongClick();
        Intent toItem = next();
        ReportIteam item = driver.open(ReportIteam.class, toItem);
        TextView content = (TextView) item.findViewById(R.id.tv_content);
        assertTrue(driver.waitFor(() -> content.getText().toString().equals("修复了三个缺陷"), 10000));
        item.findViewById(R.id.good).performClick();

        ListView counts = (ListView) driver.open(ReportStatistics.class, menu(reports, 4)).findViewById(R.id.lv_workcircle);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertTrue(AppDriver.rows(counts.getAdapter(), counts).toString(), listShows(counts, today + " | 1"));
        counts.performItemClick(null, 0, 0);
        assertTrue(listShows((ListView) driver.open(ReportDetail.class, next()).findViewById(R.id.lv_workcircle), "修复了三个缺陷"));

        TextView praises = (TextView) driver.open(ReportIteam.class, toItem).findViewById(R.id.tv_praises);
        assertTrue(driver.waitFor(() -> praises.getText().toString().contains("张三"), 10000));
    }

    /** 赞过一篇后翻到上一篇没赞过的：赞的图标回到未赞 */
    @Test
    public void thePreviousReportOfAPraisedOneShowsAsNotPraised() throws Exception {
        MyReport reports = sendDailyReport("上午：需求评审");
        ListView list = (ListView) reports.findViewById(R.id.lv_workcircle);
        assertTrue(listShows(list, "上午：需求评审")); // 列表重新加载完，再写下一篇
        send(reports, "下午：接口联调");
        assertTrue(listShows(list, "上午：需求评审", "下午：接口联调"));
        int at = 0;
        while (!AppDriver.rows(list.getAdapter(), list).get(at).contains("下午：接口联调"))
            at++;
        list.getAdapter().getView(at, null, list).findViewById(R.id.iv_userHead).performLongClick();
        ReportIteam item = driver.open(ReportIteam.class, next());
        TextView content = (TextView) item.findViewById(R.id.tv_content);
        assertTrue(driver.waitFor(() -> content.getText().toString().equals("下午：接口联调"), 10000));
        item.findViewById(R.id.good).performClick();
        item.findViewById(R.id.before).performClick();
        assertTrue(driver.waitFor(() -> content.getText().toString().equals("上午：需求评审"), 10000));
        assertEquals(R.drawable.workcircle_unpraise, shadowOf(((android.widget.ImageView) item.findViewById(R.id.good)).getDrawable()).getCreatedFromResId());
    }
}

package com.priberel.taskmsg.ui.workReport;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.priberel.taskmsg.AppDriver;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.TaskmsgActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    @Test
    public void aDailyReportShowsInTheListAndTheWritersReports() throws Exception {
        driver.start();
        TaskmsgActivity main = driver.login("demo", "zhangsan", "123456");
        MyReport reports = driver.open(MyReport.class, driver.openApp(main, "工作汇报"));
        ListView menu = (ListView) reports.popMoreMenu.getContentView().findViewById(R.id.list_moremenu);
        menu.performItemClick(null, 0, 0); // 填写日报
        Intent toSend = next();
        ReportSend send = driver.open(ReportSend.class, toSend);
        ((EditText) send.findViewById(R.id.et_text)).setText("完成了登录模块的联调");
        send.findViewById(R.id.btn_more).performClick(); // 提交
        assertTrue(driver.waitFor(send::isFinishing, 10000));

        shadowOf(reports).receiveResult(toSend, Activity.RESULT_OK, null);
        ListView list = (ListView) reports.findViewById(R.id.lv_workcircle);
        assertTrue(listShows(list, "张三", "日报", "完成了登录模块的联调"));
        list.getAdapter().getView(0, null, list).findViewById(R.id.tv_userName).performClick();
        ReportDetail detail = driver.open(ReportDetail.class, next());
        assertTrue(listShows((ListView) detail.findViewById(R.id.lv_workcircle), "日报", "完成了登录模块的联调"));
    }
}

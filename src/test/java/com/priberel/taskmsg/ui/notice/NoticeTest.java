package com.priberel.taskmsg.ui.notice;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.priberel.taskmsg.AppDriver;
import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.TaskmsgActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.stop();
    }

    private Intent next() {
        return shadowOf(driver.app()).getNextStartedActivity();
    }

    /** Waits for the first row with this text and taps it; returns the Intent the tap starts. */
    private Intent tap(ListView list, String text) throws Exception {
        final int[] at = {-1};
        assertTrue(driver.waitFor(() -> {
            List<String> rows = AppDriver.rows(list.getAdapter(), list);
            for (int i = rows.size() - 1; i >= 0; i--)
                if (rows.get(i).contains(text))
                    at[0] = i;
            return at[0] >= 0;
        }, 10000));
        list.performItemClick(list.getAdapter().getView(at[0], null, list), at[0], at[0]);
        return next();
    }

    private boolean shows(TextView view, String text) throws Exception {
        return driver.waitFor(() -> view.getText().toString().equals(text), 10000);
    }

    @Test
    public void aPublishedNoticeIsReadByLisiAndTheSenderSeesHowManyRead() throws Exception {
        driver.start();
        TaskmsgActivity main = driver.login("demo", "zhangsan", "123456");
        NoticeListActivity list = driver.open(NoticeListActivity.class, driver.openApp(main, "公告通知"));
        list.findViewById(R.id.btn_more).performClick();
        AddNoticeActivity add = driver.open(AddNoticeActivity.class, next());
        ((EditText) add.findViewById(R.id.et_title)).setText("元旦放假安排");
        ((EditText) add.findViewById(R.id.et_content)).setText("1月1日放假一天");
        add.onLineReceiversClick(null);
        shadowOf(add).receiveResult(next(), Activity.RESULT_OK, new Intent().putExtra("args",
                "[{id:2,name:'李四',code:'U002',sex:2},{id:3,name:'王五',code:'U003',sex:1}]"));
        add.findViewById(R.id.btn_ok).performClick();
        assertTrue(driver.waitFor(add::isFinishing, 10000));

        main = driver.switchUser("demo", "lisi", "123456");
        assertTrue(driver.waitFor(() -> ((MeansApplication) driver.app()).appMap.containsKey("notice"), 10000));
        list = driver.open(NoticeListActivity.class, tap((ListView) main.findViewById(R.id.list_message), "张三发布了公告"));
        NoticeDetailActivity detail = driver.open(NoticeDetailActivity.class, tap((ListView) list.findViewById(R.id.lv_notice), "未读"));
        assertTrue(shows((TextView) detail.findViewById(R.id.tv_content), "1月1日放假一天"));

        main = driver.switchUser("demo", "zhangsan", "123456");
        list = driver.open(NoticeListActivity.class, driver.openApp(main, "公告通知"));
        detail = driver.open(NoticeDetailActivity.class, tap((ListView) list.findViewById(R.id.lv_notice), "元旦放假安排"));
        assertTrue(shows((TextView) detail.findViewById(R.id.tv_receivers), "1/2人已读"));
        detail.onLineReceiversClick(null);
        NoticeReceiverListActivity receivers = driver.open(NoticeReceiverListActivity.class, next());
        ListView lr = (ListView) receivers.findViewById(R.id.lv_receiver);
        assertTrue(AppDriver.rows(lr.getAdapter(), lr).toString(), driver.waitFor(
                () -> AppDriver.rows(lr.getAdapter(), lr).toString().matches(".*李四[^,]*已查看.*王五[^,]*已接收.*"), 10000));
    }
}

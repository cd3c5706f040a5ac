package com.priberel.taskmsg.ui.schedule;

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
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.stop();
    }

    /** 张三在日程安排里新建一条日程，回到日程安排 */
    private ScheduleActivity addSchedule(String content) throws Exception {
        driver.start();
        TaskmsgActivity main = driver.login("demo", "zhangsan", "123456");
        ScheduleActivity schedule = driver.open(ScheduleActivity.class, driver.openApp(main, "日程安排"));
        schedule.findViewById(R.id.rl_add_schedule).performClick();
        save(schedule, content);
        return schedule;
    }

    /** 在刚打开的新建/修改日程里填上内容保存，结果交回日程安排 */
    private void save(ScheduleActivity schedule, String content) throws Exception {
        Intent toAdd = shadowOf(driver.app()).getNextStartedActivity();
        AddScheduleActivity add = driver.open(AddScheduleActivity.class, toAdd);
        EditText text = (EditText) add.findViewById(R.id.et_content);
        if (toAdd.hasExtra("update"))
            assertTrue(driver.waitFor(() -> text.getText().length() > 0, 10000));
        text.setText(content);
        add.findViewById(R.id.btn_ok).performClick();
        assertTrue(driver.waitFor(add::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        shadowOf(schedule).receiveResult(toAdd, Activity.RESULT_OK, null);
    }

    private boolean shows(ListView list, String text) throws Exception {
        return driver.waitFor(() -> AppDriver.rows(list.getAdapter(), list).toString().contains(text), 10000);
    }

    @Test
    public void aNewItemShowsInTodaysListAndItsChangeByLongPressInTheDayAndMonthLists() throws Exception {
        ScheduleActivity schedule = addSchedule("项目评审会");
        ListView list = (ListView) schedule.findViewById(R.id.lv_show_schedule);
        assertTrue(shows(list, "项目评审会"));
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(driver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.msg_dialog) != null, 10000));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.msg_dialog).performClick(); // 修改
        save(schedule, "项目评审会改到周五");
        assertTrue(shows(list, "项目评审会改到周五"));

        schedule.onToolButtonClick(schedule.findViewById(R.id.btn_ok));
        SchedulePlanActivity plan = driver.open(SchedulePlanActivity.class, shadowOf(driver.app()).getNextStartedActivity());
        assertTrue(shows((ListView) plan.findViewById(R.id.lv_show_schedule), "项目评审会改到周五"));
    }
}

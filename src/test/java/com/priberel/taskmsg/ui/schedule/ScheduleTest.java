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

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void aNewScheduleItemShowsInTodaysList() throws Exception {
        driver.start();
        TaskmsgActivity main = driver.login("demo", "zhangsan", "123456");
        ScheduleActivity schedule = driver.open(ScheduleActivity.class, driver.openApp(main, "日程安排"));
        schedule.findViewById(R.id.rl_add_schedule).performClick();
        Intent toAdd = shadowOf(driver.app()).getNextStartedActivity();
        AddScheduleActivity add = driver.open(AddScheduleActivity.class, toAdd);
        ((EditText) add.findViewById(R.id.et_content)).setText("项目评审会");
        add.findViewById(R.id.btn_ok).performClick();
        assertTrue(driver.waitFor(add::isFinishing, 10000));
        assertTrue(shadowOf(add).getResultCode() == Activity.RESULT_OK);

        shadowOf(schedule).receiveResult(toAdd, Activity.RESULT_OK, null);
        ListView list = (ListView) schedule.findViewById(R.id.lv_show_schedule);
        assertTrue(driver.waitFor(() -> AppDriver.rows(list.getAdapter(), list).toString().contains("项目评审会"), 10000));
    }
}

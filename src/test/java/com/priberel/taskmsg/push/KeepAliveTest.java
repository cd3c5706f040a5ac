package com.priberel.taskmsg.push;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {

    /** 应用启动后排好了定时任务 JobLiveService 并添加了自动同步的保活账号；任务运行时拉起推送服务 */
    @Test
    public void startSchedulesJobAndSyncAccount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(JobLiveService.class.getName(), jobs.get(0).getService().getClassName());
        assertTrue(jobs.get(0).isPeriodic());

        Account[] accounts = AccountManager.get(app).getAccountsByType("com.priberel.taskmsg.account");
        assertEquals(1, accounts.length);
        assertTrue(ContentResolver.getSyncAutomatically(accounts[0], AccountContentProvider.AUTHORITY));
        assertEquals(1, ContentResolver.getPeriodicSyncs(accounts[0], AccountContentProvider.AUTHORITY).size());

        shadowOf(app).clearStartedServices();
        Robolectric.buildService(JobLiveService.class).create().get().onStartJob(null);
        assertEquals(CoreService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}

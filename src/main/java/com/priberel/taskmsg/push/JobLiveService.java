/*
 * Job service that, whenever its scheduled job runs, logs and starts the push core service.
 */
package com.priberel.taskmsg.push;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;

import com.priberel.taskmsg.util.ServiceHelper;
import com.priberel.taskmsg.util.Utility;

@TargetApi(21)
public class JobLiveService extends JobService {

    public JobLiveService() {
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Utility.DebugMsg("---------Job保活---------");
        ServiceHelper.StartCoreService(this);
        // False tells the scheduler the work finished synchronously, so jobFinished is never
        // needed.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}

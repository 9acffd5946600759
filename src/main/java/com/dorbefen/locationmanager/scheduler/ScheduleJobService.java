/*
 * Runs as a JobScheduler job that applies one scheduled on/off transition to background tracking.
 * It reads an enabled flag and tracking mode from the job extras and writes them into the shared
 * config. It then starts or stops tracking, posts a ScheduleEvent on the default EventBus and
 * schedules the next run.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
public class ScheduleJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        // Bundle.getBoolean yields false when the extra is absent, so a missing flag stops
        // tracking.
        Boolean enabled         = params.getExtras().getBoolean(StringDecryptor.decryptString(StringDecoder.decode("")));
        // Defaults to mode 1 when the extra is missing.
        int trackingMode        = params.getExtras().getInt(StringDecryptor.decryptString(StringDecoder.decode("")), 1);
        TSLog.logger.debug("");

        TSConfig config                       = TSConfig.getInstance(getApplicationContext());
        BackgroundGeolocation bgGeolocation   = BackgroundGeolocation.getInstance(getApplicationContext(), new Intent());

        if (!config.getSchedulerEnabled()) {
            TSLog.logger.warn(TSLog.warn(StringDecryptor.decryptString(StringDecoder.decode(""))));
            this.stopSelf();
            // Returning false tells the system no work remains, so nothing is applied or
            // rescheduled.
            return false;
        }

        TSLog.logger.info(TSLog.header(StringDecryptor.decryptString(StringDecoder.decode("")) + enabled + StringDecryptor.decryptString(StringDecoder.decode("")) + trackingMode));

        // Update the config's enabled state & trackingMode.
        config.setEnabled(enabled);
        config.setTrackingMode(trackingMode);

        if (enabled) {
            bgGeolocation.startOnSchedule();
        } else {
            bgGeolocation.stopOnSchedule();
        }

        // Posted after start/stop so subscribers see the new state with the updated config JSON.
        EventBus.getDefault().post(new ScheduleEvent(enabled, config.toJson()));

        // Reschedule from the current time and the resulting enabled state.
        TSScheduleManager.getInstance(this).schedule(Calendar.getInstance(Locale.US), config.getEnabled());
        // The job is reported finished with no retry, because the next run was already scheduled
        // above.
        jobFinished(params, false);

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        TSLog.logger.debug("");
        // Returning true asks the system to reschedule the job if it is stopped early.
        return true;
    }
}

package com.dorbefen.locationmanager.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Calendar;

/**
 * Starts and stops tracking at the boundaries of TSConfig's daily schedule: a JobScheduler job
 * for ScheduleJobService on API 22+, else an AlarmManager alarm to ScheduleAlarmReceiver.
 */
public class TSScheduleManager {
    static final int JOB_ID = 1;

    private static TSScheduleManager instance = null;

    private final Context context;

    public static synchronized TSScheduleManager getInstance(Context context) {
        if (instance == null) {
            instance = new TSScheduleManager(context.getApplicationContext());
        }
        return instance;
    }

    private TSScheduleManager(Context context) {
        this.context = context;
    }

    /**
     * Schedules the next boundary after now where tracking turns from enabled to the other state.
     */
    public void schedule(Calendar now, boolean enabled) {
        TSConfig config = TSConfig.getInstance(context);
        String[] window = config.getSchedule().split("-");
        if (window.length != 2) {
            TSLog.logger.warn(TSLog.warn("No valid schedule: " + config.getSchedule()));
            return;
        }
        Calendar start = nextTime(now, window[0]);
        Calendar end = nextTime(now, window[1]);
        // Inside the window the end comes before the next start.
        boolean inside = end.before(start);
        boolean next = !enabled;
        Calendar when = (inside == next) ? now : (next ? start : end);
        long delay = Math.max(0, when.getTimeInMillis() - now.getTimeInMillis());

        // The extras go under the receivers' own key expressions. Both are hidden strings: while they
        // decode to the same key the later put wins, so enabled goes last and trackingMode reads its default.
        int trackingMode = config.getTrackingMode();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            PersistableBundle extras = new PersistableBundle();
            extras.putInt(StringDecryptor.decryptString(StringDecoder.decode("")), trackingMode);
            extras.putBoolean(StringDecryptor.decryptString(StringDecoder.decode("")), next);
            JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, ScheduleJobService.class))
                    .setMinimumLatency(delay)
                    .setOverrideDeadline(delay)
                    .setExtras(extras)
                    .build();
            jobScheduler().schedule(job);
        } else {
            Intent intent = new Intent(context, ScheduleAlarmReceiver.class);
            intent.putExtra(StringDecryptor.decryptString(StringDecoder.decode("")), trackingMode);
            intent.putExtra(StringDecryptor.decryptString(StringDecoder.decode("")), next);
            PendingIntent pending = PendingIntent.getBroadcast(context, JOB_ID, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager().set(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(), pending);
        }
        TSLog.logger.info(TSLog.ok("Next schedule: enabled=" + next + " at " + when.getTime()));
    }

    /**
     * Cancels the pending alarm and job.
     */
    public void cancel() {
        Intent intent = new Intent(context, ScheduleAlarmReceiver.class);
        PendingIntent pending = PendingIntent.getBroadcast(context, JOB_ID, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pending != null) {
            alarmManager().cancel(pending);
            pending.cancel();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            jobScheduler().cancel(JOB_ID);
        }
        TSLog.logger.info(TSLog.ok("Schedule cancelled"));
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private JobScheduler jobScheduler() {
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /**
     * The first moment after now at the given "HH:mm".
     */
    private static Calendar nextTime(Calendar now, String time) {
        String[] parts = time.trim().split(":");
        Calendar next = (Calendar) now.clone();
        next.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        next.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        if (!next.after(now)) {
            next.add(Calendar.DAY_OF_MONTH, 1);
        }
        return next;
    }
}

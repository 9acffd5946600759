/*
 * Responds to a schedule alarm by reading an on/off flag and a tracking mode from the intent and
 * saving both into the shared config. It then reschedules from the current time, starts or stops
 * tracking, and posts a ScheduleEvent carrying the config as JSON on the default EventBus. When
 * the stored scheduler setting is off, it only logs a warning and cancels the schedule.
 */
package com.dorbefen.locationmanager.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class ScheduleAlarmReceiver extends BroadcastReceiver {
    public static String tag = StringDecryptor.decryptString(StringDecoder.decode(""));

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing flag extra means disabled, and a missing mode extra falls back to 1.
        Boolean enabled = intent.getBooleanExtra(StringDecryptor.decryptString(StringDecoder.decode("")), false);
        int trackingMode = intent.getIntExtra(StringDecryptor.decryptString(StringDecoder.decode("")), 1);

        TSConfig config = TSConfig.getInstance(context.getApplicationContext());
        BackgroundGeolocation bgGeo  = BackgroundGeolocation.getInstance(context.getApplicationContext(), intent);

        // This checks the stored setting, not the intent, so an alarm that fires after the
        // scheduler was turned off cancels the schedule instead of acting on it.
        if (!config.getSchedulerEnabled()) {
            TSLog.logger.warn(TSLog.warn(StringDecryptor.decryptString(StringDecoder.decode(""))));
            TSScheduleManager.getInstance(context).cancel();
            return;
        }

        TSLog.logger.info(TSLog.header(StringDecryptor.decryptString(StringDecoder.decode("")) + enabled + StringDecryptor.decryptString(StringDecoder.decode("")) + trackingMode));

        // Both values must be stored before schedule() runs, because schedule() is passed the
        // enabled flag read back from config.
        config.setEnabled(enabled);
        config.setTrackingMode(trackingMode);

        TSScheduleManager.getInstance(context).schedule(Calendar.getInstance(Locale.US), config.getEnabled());

        // Fire an onSchedule event.
        if (enabled) {
            bgGeo.startOnSchedule();
        } else {
            bgGeo.stopOnSchedule();
        }
        EventBus.getDefault().post(new ScheduleEvent(enabled, config.toJson()));
    }
}

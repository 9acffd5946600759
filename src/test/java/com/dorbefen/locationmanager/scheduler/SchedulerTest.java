/*
 * Robolectric tests of the daily schedule: how TSScheduleManager picks the next boundary, and how
 * ScheduleAlarmReceiver and ScheduleJobService act on the job it posts. A test starts the
 * scheduler inside the window so that a start job is due at once, and passes that job's extras to
 * the receiver or the service. It then checks TSConfig's enabled flag, the ScheduleEvents this
 * instance gets through EventBus, and the job left pending. setUp clears the singletons and writes
 * a window around the current time.
 */
package com.dorbefen.locationmanager.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;


import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {
    private Application context;
    private TSConfig config;
    private JobScheduler jobScheduler;
    /**
     * onSchedule fills this list in the order ScheduleEvents are posted while this instance is
     * registered.
     */
    private final List<ScheduleEvent> events = new ArrayList<>();

    @Subscribe
    public void onSchedule(ScheduleEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        // The singletons outlive a test's application.
        for (Class<?> type : new Class<?>[] {TSConfig.class, TSScheduleManager.class, BackgroundGeolocation.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        context = RuntimeEnvironment.getApplication();
        config = TSConfig.getInstance(context);
        jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A daily window from an hour ago to an hour ahead: now is inside it.
        Calendar now = Calendar.getInstance(Locale.US);
        // Within an hour of midnight the window crosses midnight. schedule() still counts now as
        // inside, because the next end then comes before the next start.
        config.setSchedule(String.format(Locale.US, "%1$tH:%1$tM-%2$tH:%2$tM", addHours(now, -1), addHours(now, 1)));
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    private static Calendar addHours(Calendar from, int hours) {
        Calendar time = (Calendar) from.clone();
        time.add(Calendar.HOUR_OF_DAY, hours);
        return time;
    }

    /** Starts the scheduler inside the window: the start is due at once. */
    private JobInfo startScheduler(boolean schedulerEnabled) {
        config.setSchedulerEnabled(schedulerEnabled);
        // Passing enabled false asks for the start. next is true and now is inside the window, so
        // when is now and the delay is 0.
        TSScheduleManager.getInstance(context).schedule(Calendar.getInstance(Locale.US), false);
        JobInfo job = jobScheduler.getPendingJob(TSScheduleManager.JOB_ID);
        assertEquals(0, job.getMinLatencyMillis());
        return job;
    }

    private JobParameters paramsOf(JobInfo job) {
        // JobParameters has no public constructor, so it is built by reflection. Only the job's id
        // and extras are filled in; the other arguments are null, zero or false.
        return ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, job.getId()), ClassParameter.from(PersistableBundle.class, job.getExtras()),
                ClassParameter.from(Bundle.class, null), ClassParameter.from(ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
                ClassParameter.from(Network.class, null));
    }

    private void assertStartedAndRescheduledStop() throws Exception {
        assertTrue(config.getEnabled());
        assertEquals(1, events.size());
        assertTrue(events.get(0).enabled);
        assertTrue(events.get(0).state.getBoolean("enabled"));
        // The pending job is now the stop. From inside the window with enabled true, schedule()
        // picks the window's end, about an hour ahead, which gives a positive latency.
        JobInfo next = jobScheduler.getPendingJob(TSScheduleManager.JOB_ID);
        assertFalse(next.getExtras().getBoolean(""));
        assertTrue(next.getMinLatencyMillis() > 0);
    }

    @Test
    public void alarmReceiverStartsTrackingAndSchedulesTheStop() throws Exception {
        JobInfo job = startScheduler(true);
        // new Bundle(PersistableBundle) carries the job's extras into the intent, so the receiver
        // gets the same extras that the alarm path would carry.
        Intent intent = new Intent(context, ScheduleAlarmReceiver.class).putExtras(new Bundle(job.getExtras()));

        new ScheduleAlarmReceiver().onReceive(context, intent);

        assertStartedAndRescheduledStop();
        // A fix goes to the location store, which stops at its unnamed database (see StoresTest).
        assertThrows(StringIndexOutOfBoundsException.class, this::deliverFix);

        // The rescheduled stop removes the updates.
        intent = new Intent(context, ScheduleAlarmReceiver.class)
                .putExtras(new Bundle(jobScheduler.getPendingJob(TSScheduleManager.JOB_ID).getExtras()));
        new ScheduleAlarmReceiver().onReceive(context, intent);
        assertFalse(config.getEnabled());
        assertFalse(events.get(1).enabled);
        // With the updates removed, the fix reaches no store, so the exception seen above does not
        // occur this time.
        deliverFix();
    }

    private void deliverFix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5);
        fix.setLongitude(-73.6);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idling the main looper runs the location callbacks that simulateLocation queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scheduleTakesTheNextBoundaryOfTheWindow() {
        assertEquals("com.dorbefen.locationmanager", context.getPackageName());
        Calendar now = Calendar.getInstance(Locale.US);
        // At 23:00 a 09:00-17:00 window is next entered in 10 hours. A 22:00-06:00 window has its
        // next end 7 hours away, before its next start 23 hours away, so now counts as inside it.
        now.set(2026, Calendar.DECEMBER, 17, 23, 0, 0);
        now.set(Calendar.MILLISECOND, 0);
        long hour = 3600 * 1000L;
        // {schedule, enabled, expected start/stop, expected delay}
        Object[][] cases = {
                {"09:00-17:00", false, true, 10 * hour},   // before the next start
                {"09:00-17:00", true, false, 0L},          // outside the window: stop at once
                {"22:00-06:00", true, false, 7 * hour},    // across midnight: until the end
                {"22:00-06:00", false, true, 0L},          // inside the window: start at once
        };
        // Each case replaces the same JOB_ID job, so getPendingJob returns the one just posted.
        // The boolean in its extras is the next state, and its minimum latency is the delay.
        for (Object[] c : cases) {
            config.setSchedule((String) c[0]);
            TSScheduleManager.getInstance(context).schedule(now, (Boolean) c[1]);
            JobInfo job = jobScheduler.getPendingJob(TSScheduleManager.JOB_ID);
            assertEquals(c[2], job.getExtras().getBoolean(""));
            assertEquals(c[3], job.getMinLatencyMillis());
        }

        // Cancelling first makes sure a null below comes from the empty schedule. That schedule
        // splits into one part, so schedule() logs a warning and returns without posting.
        jobScheduler.cancelAll();
        config.setSchedule("");
        TSScheduleManager.getInstance(context).schedule(now, false);
        assertNull(jobScheduler.getPendingJob(TSScheduleManager.JOB_ID));
    }

    @Test
    public void alarmReceiverCancelsWhenTheSchedulerIsOff() {
        // startScheduler has posted a start job, so the null at the end shows that the receiver
        // removed it.
        JobInfo job = startScheduler(false);
        Intent intent = new Intent(context, ScheduleAlarmReceiver.class).putExtras(new Bundle(job.getExtras()));

        new ScheduleAlarmReceiver().onReceive(context, intent);

        assertFalse(config.getEnabled());
        assertTrue(events.isEmpty());
        assertNull(jobScheduler.getPendingJob(TSScheduleManager.JOB_ID));
    }

    @Test
    public void jobServiceStartsTrackingAndSchedulesTheStop() throws Exception {
        JobInfo job = startScheduler(true);
        // Robolectric.setupService creates and attaches the service before onStartJob is called on
        // it.
        ScheduleJobService service = Robolectric.setupService(ScheduleJobService.class);

        // Returning true tells JobScheduler that work is still in progress until jobFinished is
        // called.
        assertTrue(service.onStartJob(paramsOf(job)));

        assertStartedAndRescheduledStop();
        ShadowJobService shadow = shadowOf(service);
        // jobFinished has been called for this job. onStopJob returning true asks JobScheduler to
        // reschedule it.
        assertTrue(shadow.getIsJobFinished());
        assertTrue(service.onStopJob(paramsOf(job)));
    }

    @Test
    public void jobServiceStopsItselfWhenTheSchedulerIsOff() {
        JobInfo job = startScheduler(false);
        ScheduleJobService service = Robolectric.setupService(ScheduleJobService.class);

        // With the scheduler off, onStartJob returns false, meaning no work remains, and the
        // service has also called stopSelf.
        assertFalse(service.onStartJob(paramsOf(job)));

        assertFalse(config.getEnabled());
        assertTrue(events.isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}

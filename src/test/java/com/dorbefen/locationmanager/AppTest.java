/*
 * Robolectric tests that drive the library's public entry points: a daily schedule handed to
 * TSScheduleManager, the licence check, and HttpResponse's status and JSON handling. The tests
 * that need a fresh TSConfig or TSScheduleManager clear those singletons through reflection first,
 * because otherwise the singletons would keep state from an earlier test's application.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Bundle;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.http.HttpResponse;
import com.dorbefen.locationmanager.license.LicenseChecker;
import com.dorbefen.locationmanager.scheduler.ScheduleEvent;
import com.dorbefen.locationmanager.scheduler.TSScheduleManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application context = RuntimeEnvironment.getApplication();

    private final List<ScheduleEvent> events = new ArrayList<>();

    @Subscribe
    public void onSchedule(ScheduleEvent event) {
        events.add(event);
    }

    @Test
    public void readmeExample() {
        // Clearing both singletons makes getInstance build new ones on this test's application
        // context.
        ReflectionHelpers.setStaticField(TSConfig.class, "instance", null);
        ReflectionHelpers.setStaticField(TSScheduleManager.class, "instance", null);
        TSConfig config = TSConfig.getInstance(context);
        config.setSchedule("09:00-17:00");
        config.setSchedulerEnabled(true);
        EventBus.getDefault().register(this);
        // With a two-part schedule, schedule() posts one job under JOB_ID on API 22 and up,
        // whatever the current hour. Only the delay depends on where now falls against 09:00 and
        // 17:00, which is why the count asserted below is 1.
        TSScheduleManager.getInstance(context).schedule(Calendar.getInstance(), config.getEnabled());

        boolean licensed = LicenseChecker.getInstance().checkLicense(context);
        HttpResponse response = new HttpResponse(204, null);

        EventBus.getDefault().unregister(this);
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(1, jobScheduler.getAllPendingJobs().size());
        assertFalse(licensed);
        assertTrue(response.isSuccess());
    }

    @Test
    public void constantsTextLoads() {
        for (String text : new String[] {Constants.Text.firstText, Constants.Text.secondText,
                Constants.Text.thirdText, Constants.Text.fourthText}) {
            assertNotNull(text);
        }
    }

    @Test
    public void httpResponseIsSuccessOnlyFor200201And204() {
        // Only 200, 201 and 204 count as success. Status 202, the redirect, client and server
        // codes in the second loop, and 0 all fail.
        for (int status : new int[] {200, 201, 204}) {
            assertTrue(new HttpResponse(status, "ok").isSuccess());
        }
        for (int status : new int[] {0, 202, 301, 404, 500}) {
            assertFalse(new HttpResponse(status, null).isSuccess());
        }
        // A null body reads back as an empty text, not as null.
        assertEquals("", new HttpResponse(500, null).getResponseText());
    }

    @Test
    public void httpResponseToJson() throws Exception {
        // Its three keys are hidden strings that decode to the same key: the last value, isSuccess, stays.
        JSONObject json = new HttpResponse(201, "created").toJson();
        assertEquals(1, json.length());
        assertTrue(json.getBoolean(""));
    }

    @Test
    public void licenceIsRefused() {
        ReflectionHelpers.setStaticField(TSConfig.class, "instance", null);
        LicenseChecker checker = LicenseChecker.getInstance();
        // Handling EVENT_PLUGIN on the fresh TSConfig stores it as the plugin for an event, which
        // the first assertion reads back. The licence is still refused.
        checker.handleEvent(context, LicenseChecker.EVENT_PLUGIN);

        assertEquals(LicenseChecker.EVENT_PLUGIN, TSConfig.getInstance(context).getPluginForEvent(""));
        assertFalse(checker.checkLicense(context));
    }

    @Test
    public void licenceIsRefusedWithAManifestValue() {
        Bundle metaData = new Bundle();
        // The metadata is set on the package info that Robolectric serves for this app, so the
        // licence check sees a manifest value, and the licence is still refused.
        metaData.putString("", "0123456789abcdef");
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
        LicenseChecker checker = LicenseChecker.getInstance();
        checker.handleEvent(context, LicenseChecker.EVENT_PLUGIN);

        assertFalse(checker.checkLicense(context));
    }
}

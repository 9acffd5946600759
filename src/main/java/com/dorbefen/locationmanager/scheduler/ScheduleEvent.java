package com.dorbefen.locationmanager.scheduler;

import org.json.JSONObject;

/**
 * Posted on EventBus each time the schedule starts or stops tracking.
 */
public class ScheduleEvent {
    public final boolean enabled;
    public final JSONObject state;

    public ScheduleEvent(boolean enabled, JSONObject state) {
        this.enabled = enabled;
        this.state = state;
    }
}

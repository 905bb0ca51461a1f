package de.appplant.cordova.plugin.notification;

import java.util.Date;

/**
 * Stand-in for the local-notification plugin's Request (the fork this code calls is not served):
 * one notification to schedule, due at trigger.at (milliseconds).
 */
public class Request {
    private final Options options;

    public Request(Options options) {
        this.options = options;
    }

    public Options getOptions() {
        return options;
    }

    public Date getTriggerDate() {
        return new Date(options.getDict().optJSONObject("trigger").optLong("at"));
    }
}

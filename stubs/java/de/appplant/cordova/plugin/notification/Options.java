package de.appplant.cordova.plugin.notification;

import org.json.JSONObject;

/**
 * Stand-in for the local-notification plugin's Options (the fork this code calls is not served):
 * the JSON settings of one notification.
 */
public class Options {
    private final JSONObject dict;

    public Options(JSONObject dict) {
        this.dict = dict;
    }

    public JSONObject getDict() {
        return dict;
    }

    public int getId() {
        return dict.optInt("id");
    }
}

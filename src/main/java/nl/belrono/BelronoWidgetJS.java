/*
 * Cordova plugin that bridges the web layer to a home-screen widget and to system power checks.
 * Widget update requests are broadcast to BelronoWidget at once while the activity is paused;
 * while it is in the foreground they are held in sendBroadcastLater and sent from onPause. The
 * pause state is also written to shared preferences so other components can read it. Launch and
 * new intents are turned into JSON and pushed through a kept callback that the web side registers
 * with "newIntent".
 */
package nl.belrono;

import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import java.util.Objects;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BelronoWidgetJS extends CordovaPlugin {

    /**
     * Held across calls and reused for every later intent, because its results are sent with
     * keepCallback set.
     */
    private CallbackContext onNewIntentCallbackContext = null;
    /**
     * Launch intent waiting for the web side to register its "newIntent" callback. Cleared by
     * onNewIntent whether or not a callback was there to receive it.
     */
    private Intent mIntent = null;
    /**
     * True until initialize runs, then follows onPause (true) and onResume (false).
     */
    private boolean backgroundState = true;
    /**
     * At most one deferred action. A pending ACTION_APPWIDGET_UPDATE is never replaced by
     * REFRESH_WIDGET, but a pending refresh is replaced by an update.
     */
    private String sendBroadcastLater;
    /**
     * Used both as the JavaScript action name and as the broadcast action that BelronoWidget
     * receives.
     */
    private static final String REFRESH_WIDGET = "refreshWidget";
    private static final String SYNC_EVENTS = "syncEvents";


    /**
     * The in-memory flag drives this class, and the copy under "backgroundState" in the
     * "parameter" preferences file is visible to other code in the app. apply() writes the file
     * asynchronously.
     */
    private void setBackgroundState(boolean state) {
        backgroundState = state;
        SharedPreferences.Editor editor = this.cordova.getContext().getSharedPreferences("parameter", android.content.Context.MODE_PRIVATE).edit();
        editor.putBoolean("backgroundState", state);
        editor.apply();
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        setBackgroundState(true);
        // Flushes the update held while the activity was in front, so the widget refreshes as the
        // user leaves the app.
        if (sendBroadcastLater != null) {
            this.sendBroadcast(sendBroadcastLater);
            sendBroadcastLater = null;
        }
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        setBackgroundState(false);
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // keep the launch intent unless it is a plain MAIN launch
        Intent originalIntent = cordova.getActivity().getIntent();
        // A normal launcher start has ACTION_MAIN and carries no payload worth delivering.
        if (originalIntent != null && !Objects.equals(originalIntent.getAction(), Intent.ACTION_MAIN)) {
            mIntent = originalIntent;
        }
        setBackgroundState(false);
    }

    /**
     * Executes the request.
     *
     * @param action          The action to execute.
     * @param args            JSONArray of arguments for the plugin.
     * @param callbackContext The callback context from which we were invoked.
     * @return True for the actions handled here, otherwise false.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        try {
            // For example, while in the foreground a reload followed by a refresh leaves
            // sendBroadcastLater as ACTION_APPWIDGET_UPDATE, so only the full update is sent on
            // pause.
            if ("reloadWidget".equals(action)) {
                if (backgroundState) {
                    sendBroadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                } else {
                    sendBroadcastLater = AppWidgetManager.ACTION_APPWIDGET_UPDATE;
                }
                return true;
            } else if (REFRESH_WIDGET.equals(action)) {
                if (backgroundState) {
                    sendBroadcast(REFRESH_WIDGET);
                } else {
                    if (!AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sendBroadcastLater)) {
                        sendBroadcastLater = REFRESH_WIDGET;
                    }
                }
                return true;
            } else if ("syncWidget".equals(action)) {
                // Unlike the two widget actions above, sync is broadcast immediately whatever the
                // foreground state.
                sendBroadcast(SYNC_EVENTS);
                return true;
            } else if (action.equals("newIntent")) {
                this.onNewIntentCallbackContext = callbackContext;
                // NO_RESULT with keepCallback leaves the JavaScript callback open for later
                // intents without firing it now.
                PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
                if (mIntent != null) {
                    // deliver the pending launch intent
                    onNewIntent(mIntent);
                }
                return true;
            } else if (action.equals("newAction")) {
                Intent intent = cordova.getActivity().getIntent();
                // Reports the action of the activity's current intent, which may be ACTION_MAIN.
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, intent.getAction()));
                return true;
            } else if (action.equals("isIgnoringBatteryOptimizations")) {
                PowerManager pm = (PowerManager) cordova.getContext().getSystemService(android.content.Context.POWER_SERVICE);
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,
                        pm.isIgnoringBatteryOptimizations(cordova.getContext().getPackageName())));
                return true;
            } else if (action.equals("isBackgroundRestricted")) {
                ActivityManager activityManager = (ActivityManager) cordova.getContext().getSystemService(android.content.Context.ACTIVITY_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,
                            activityManager.isBackgroundRestricted()));
                } else {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,
                            "Call requires min API level 28"));
                }
                return true;
            } else if (action.equals("isAppWhiteListed")) {
                JSONObject success = new JSONObject();
                JSONObject errors = new JSONObject();
                ActivityManager activityManager = (ActivityManager) cordova.getContext().getSystemService(android.content.Context.ACTIVITY_SERVICE);
                // isBackgroundRestricted exists only from API 28, so older devices get an error
                // entry instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    success.put("isBackgroundRestricted", activityManager.isBackgroundRestricted());
                } else {
                    errors.put("isBackgroundRestricted", "Call requires min API level 28");
                }
                PowerManager powerManager = (PowerManager) cordova.getContext().getSystemService(android.content.Context.POWER_SERVICE);
                success.put("isIgnoringBatteryOptimizations", powerManager.isIgnoringBatteryOptimizations(cordova.getContext().getPackageName()));
                // This is always true because the battery entry is always added. keepCallback lets
                // an ERROR result follow on the same callback, so on pre-28 devices JavaScript
                // receives OK and then ERROR.
                if (success.length() > 0) {
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, success);
                    pluginResult.setKeepCallback(true);
                    callbackContext.sendPluginResult(pluginResult);
                }
                if (errors.length() > 0) {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, errors));
                }
                return true;
            } else if (action.equals("openDetailSettingsActivity")) {
                try {
                    // Builds an opaque URI of the form package:<packageName>, which the
                    // application-details settings screen expects.
                    Uri packageUri = new Uri.Builder().scheme("package").opaquePart(cordova.getContext().getPackageName()).build();
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
                    cordova.getActivity().startActivity(intent);
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                } catch (ActivityNotFoundException anfe) {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,
                            anfe.getLocalizedMessage()));
                }
                return true;
            }
            // Unknown actions return false, which Cordova reports to JavaScript as an invalid
            // action.
            return false;
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
            return false;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        JSONObject data = new JSONObject();
        try {
            // Extras are copied after "action", so an extra with the key "action" overwrites the
            // intent action. Values go in as raw Bundle objects.
            data.put("action", intent.getAction());
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    data.put(key, extras.get(key));
                }
            }
        } catch (JSONException ignored) {
        }

        // If no callback is registered yet, the data is dropped.
        if (onNewIntentCallbackContext != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, data);
            pluginResult.setKeepCallback(true);
            onNewIntentCallbackContext.sendPluginResult(pluginResult);
        }
        // Prevents the launch intent from being replayed when "newIntent" is registered again.
        mIntent = null;
    }

    private void sendBroadcast(String type) {
        // The explicit component means only BelronoWidget receives it, and type becomes the intent
        // action.
        Intent updateIntent = new Intent(this.cordova.getActivity(), BelronoWidget.class);
        updateIntent.setAction(type);
        this.cordova.getActivity().sendBroadcast(updateIntent);
    }

}

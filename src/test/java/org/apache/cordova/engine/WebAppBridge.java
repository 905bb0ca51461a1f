package org.apache.cordova.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaBridge;

/**
 * Calls plugins the way the web app's cordova.js does: gap_init for the bridge secret, exec, then
 * polling the native-to-JS queue for each callback's results.
 */
public class WebAppBridge {
    private final CordovaBridge bridge;
    private final int secret;
    private final List<String> messages = new ArrayList<>();
    private int callbacks;

    public WebAppBridge(Activity activity) {
        SystemWebView webView = activity.findViewById(100);
        bridge = ((SystemWebChromeClient) webView.getWebChromeClient()).parentEngine.bridge;
        secret = Integer.parseInt(bridge.promptOnJsPrompt("file:///android_asset/www/index.html", "", "gap_init:0"));
    }

    /** Sends service.action and returns its callback id. */
    public String send(String service, String action, String args) throws Exception {
        String callbackId = service + (++callbacks);
        queue(bridge.jsExec(secret, service, action, callbackId, args));
        return callbackId;
    }

    /** The first result for the call, such as "S01 NativeJS1 sOK" (S or F, keepCallback, status). */
    public String exec(String service, String action, String args) throws Exception {
        return result(send(service, action, args));
    }

    /** Splits what the bridge hands back, "LENGTH MESSAGE" after another. */
    private void queue(String queued) {
        while (queued != null && !queued.isEmpty()) {
            int space = queued.indexOf(' ');
            int length = Integer.parseInt(queued.substring(0, space));
            messages.add(queued.substring(space + 1, space + 1 + length));
            queued = queued.substring(space + 1 + length);
        }
    }

    public String result(String callbackId) throws Exception {
        return result(callbackId, 10000);
    }

    /** The next result for the call, waiting at most waitMillis for it; null if none came. */
    public String result(String callbackId, long waitMillis) throws Exception {
        long deadline = System.currentTimeMillis() + waitMillis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            queue(bridge.jsRetrieveJsMessages(secret, false));
            for (String message : messages) {
                if (message.split(" ", 3)[1].equals(callbackId)) {
                    messages.remove(message);
                    return message;
                }
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < deadline);
        return null;
    }
}

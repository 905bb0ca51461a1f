/*
 * Debounces widget refreshes: each schedule call restarts a 3-second main-thread timer, after
 * which a single "refreshWidget" broadcast goes to BelronoWidget and the singleton is discarded,
 * so the next call builds a new handler.
 */
package nl.belrono;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class WidgetRefreshHandler {
	private static WidgetRefreshHandler INSTANCE = null;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public void schedule(final Context context) {
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(() -> {
			final Intent widgetIntent = new Intent(context, BelronoWidget.class);
			widgetIntent.setAction("refreshWidget");
			context.sendBroadcast(widgetIntent);
			INSTANCE = null;
		}, 3000);
	}

	public static WidgetRefreshHandler getInstance() {
		if (INSTANCE == null) INSTANCE = new WidgetRefreshHandler();
		return INSTANCE;
	}
}

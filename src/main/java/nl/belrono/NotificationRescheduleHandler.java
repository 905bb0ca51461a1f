/*
 * Debounces full notification rescheduling: each schedule call cancels the pending run and
 * restarts a 3-second main-thread timer. A burst of calls therefore triggers one rescheduleAll and
 * records only the last exception passed in.
 */
package nl.belrono;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class NotificationRescheduleHandler {
	private static NotificationRescheduleHandler INSTANCE = null;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public void schedule(final Context context, final Exception e) {
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(() -> {
			EventProcessor.getInstance(context).rescheduleAll();
			FirebaseCrashlytics.getInstance().recordException(e);
			// Drops the singleton after running, so the next getInstance creates a fresh handler.
			INSTANCE = null;
		}, 3000);
	}

	public static NotificationRescheduleHandler getInstance() {
		if (INSTANCE == null) INSTANCE = new NotificationRescheduleHandler();
		return INSTANCE;
	}
}

/*
 * Batches notification requests and hands them to the notification Manager on the main thread
 * after a quiet period. add queues a request and restarts a 1.5-second timer. cancelAll sets a
 * purge flag, resets the id counter and restarts a 3-second timer. When the timer fires, schedule
 * first purges if flagged, then schedules the earliest requests and empties the queue.
 */
package nl.belrono;

import android.os.Handler;
import android.os.Looper;

import de.appplant.cordova.plugin.localnotification.TriggerReceiver;
import de.appplant.cordova.plugin.notification.Manager;
import de.appplant.cordova.plugin.notification.Notification;
import de.appplant.cordova.plugin.notification.Request;

import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

public class NotificationScheduler {
	private static NotificationScheduler INSTANCE = null;
	int notificationId;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * A concurrent queue, so requests can be added from other threads while the main looper drains
	 * it.
	 */
	Queue<Request> notifications = new ConcurrentLinkedQueue<>();
	private boolean cancelAll = false;

	public void schedule(final Manager notificationManager) {
		if (cancelAll) {
			cancelAll = false;

			final Set<Integer> ids = notificationManager.getIdsByType(Notification.Type.SCHEDULED);

			// These reserved ids, and the next full reschedule (111111), are kept when cancelling
			// everything
			for (final int id : ids) {
				if (id != 123456 && id != 22241 && id != 22242 && id != 111111) {
					notificationManager.cancel(id);
				}
			}
		}

		// Schedule at most 100, earliest trigger date first
		for (final Request pushedNotification : notifications.stream().sorted((one, two) -> Objects.requireNonNull(one.getTriggerDate()).compareTo(two.getTriggerDate())).limit(Math.min(notifications.size(), 100)).collect(Collectors.toList())) {
			notificationManager.schedule(pushedNotification, TriggerReceiver.class);
		}

		// Clears the whole queue, so requests beyond the first 100 are dropped rather than kept
		// for later.
		notifications.clear();
	}

	public static NotificationScheduler getInstance() {
		if (INSTANCE == null) INSTANCE = new NotificationScheduler();
		return INSTANCE;
	}

	public static NotificationScheduler setNotificationId(final int notificationId) {
		// Only sets the counter when it creates the instance, so an existing instance keeps its
		// counter; an id of 0 becomes 2.
		if (INSTANCE == null) {
			INSTANCE = new NotificationScheduler();
			INSTANCE.notificationId = notificationId == 0 ? 2 : notificationId;
		}

		return INSTANCE;
	}

	public void add(final Request request, final Manager notificationManager) {
		notifications.add(request);
		// Each add pushes the deadline back, so scheduling runs 1.5 s after the last add. An add
		// after cancelAll replaces its 3-second timer, but the purge flag still applies.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(() -> schedule(notificationManager), 1500);
	}

	public void cancelAll(final Manager notificationManager) {
		cancelAll = true;
		resetNotificationId();
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(() -> schedule(notificationManager), 3000);
	}

	public void clear() {
		notifications.clear();
	}

	public int length() {
		return notifications.size();
	}

	public int generateNotificationId() {
		// Pre-increments, so after a reset to 2 the first id handed out is 3.
		notificationId++;
		return notificationId;
	}

	public void resetNotificationId() {
		notificationId = 2;
	}
}

/*
 * Bridges calls from the Cordova web layer to native event processing and key-value storage,
 * running each call on a new thread and answering through the callback. The action name "event"
 * routes three commands to EventProcessor. Any other name, and any unmatched "event" command,
 * opens a Storage named after the action and dispatches on the first argument. Failures return the
 * exception's stack frames as text.
 */
package nl.belrono;

import java.util.Arrays;

import nl.belrono.storage.Storage;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class NativeJS extends CordovaPlugin {
	@Override
	public boolean execute(final String name, final JSONArray args, final CallbackContext callbackContext) {
		// Returns true at once so Cordova treats the action as handled; success or error arrives
		// later from this thread.
		new Thread(() -> {
			try {
				if (name.equals("event")) {
					final EventProcessor eventProcessor = EventProcessor.getInstance(cordova.getContext());
					switch (args.getString(0)) {
						case "process":
							// A true fourth argument selects SYNC, otherwise LOCAL; a missing
							// optional boolean reads as false.
							eventProcessor.process(args.getJSONObject(1), args.optBoolean(2), args.optBoolean(3) ? ProcessType.SYNC : ProcessType.LOCAL);
							callbackContext.success();
							return;
						case "cancelAll":
							eventProcessor.cancelAll();
							callbackContext.success();
							return;
						case "scheduleNextReschedule":
							eventProcessor.scheduleNextReschedule();
							callbackContext.success();
							return;
					}
				}

				final Storage storage = new Storage(cordova.getContext(), name);
				switch (args.getString(0)) {
					case "insert":
						storage.insertOrThrow(args.getJSONObject(1));
						callbackContext.success();
						return;
					case "get":
						callbackContext.success(storage.getOrThrow(args.getString(1)));
						return;
					case "delete":
						storage.delete(args.getString(1));
						callbackContext.success();
						return;
					case "getAll":
						// A true second argument returns the array form instead of the default
						// getAll result.
						if (args.optBoolean(1)) {
							callbackContext.success(storage.getAllAsArray());
							return;
						}
						callbackContext.success(storage.getAll());
						return;
					case "clear":
						storage.clear();
						callbackContext.success();
						return;
					case "putString":
						storage.insert(args.getString(1), args.getString(2));
						callbackContext.success();
						return;
					case "putInt":
						storage.insert(args.getString(1), args.getInt(2));
						callbackContext.success();
						return;
					case "getString":
						callbackContext.success(storage.getString(args.getString(1)));
						return;
					case "putBoolean":
						storage.insert(args.getString(1), args.optBoolean(2));
						callbackContext.success();
						return;
					case "getInt":
						callbackContext.success(storage.getInt(args.getString(1)));
				}
			} catch (Exception e) {
				callbackContext.error(Arrays.toString(e.getStackTrace()));
			}
		}).start();
		return true;
	}
}

package nl.belrono.storage;

import android.content.Context;

/**
 * Storage for events
 *
 * Key-value pairs are stored as Strings and can be converted to JSONObjects
 * for convenience.
 */
public class EventStorage extends Storage {
    /**
     * Initialize the storage with the provided type and context and get the
     * SharedPreferences for it.
     * @param context Context of the app
     */
    public EventStorage(Context context) {
        // Backed by the private preferences file "event", shared by every EventStorage instance.
        super(context, "event");
    }
}

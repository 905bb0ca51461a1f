package nl.belrono.storage;

import android.content.Context;

/**
 * Storage for iCal files
 *
 * Key-value pairs are stored as Strings and can be converted to JSONObjects
 * for convenience.
 */
public class ICSStorage extends Storage {
    /**
     * Initialize the storage with the provided type and context and get the
     * SharedPreferences for it.
     * @param context Context of the app
     */
    public ICSStorage(Context context) {
        // Backed by the private preferences file "ics", shared by every ICSStorage instance.
        super(context, "ics");
    }
}

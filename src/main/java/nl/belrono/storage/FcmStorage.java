package nl.belrono.storage;

import android.content.Context;

/**
 * Storage for FCM settings
 *
 * Key-value pairs are stored as Strings and can be converted to JSONObjects
 * for convenience.
 */
public class FcmStorage extends Storage {
    /**
     * Initialize the storage with the provided type and context and get the
     * SharedPreferences for it.
     * @param context Context of the app
     */
    public FcmStorage(Context context) {
        // Backed by the private preferences file "fcm", shared by every FcmStorage instance.
        super(context, "fcm");
    }
}

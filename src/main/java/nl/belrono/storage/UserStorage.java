package nl.belrono.storage;

import android.content.Context;

/**
 * Storage for users
 *
 * Key-value pairs are stored as Strings and can be converted to JSONObjects
 * for convenience.
 */
public class UserStorage extends Storage {
    /**
     * Initialize the storage with the provided type and context and get the
     * SharedPreferences for it.
     * @param context Context of the app
     */
    public UserStorage(Context context) {
        // Backed by the private preferences file "user", shared by every UserStorage instance.
        super(context, "user");
    }
}

package nl.belrono.storage;

import android.content.Context;

/**
 * Storage for groups
 *
 * Key-value pairs are stored as Strings and can be converted to JSONObjects
 * for convenience.
 */
public class GroupStorage extends Storage {
    /**
     * Initialize the storage with the provided type and context and get the
     * SharedPreferences for it.
     * @param context Context of the app
     */
    public GroupStorage(Context context) {
        // Backed by the private preferences file "group", shared by every GroupStorage instance.
        super(context, "group");
    }
}

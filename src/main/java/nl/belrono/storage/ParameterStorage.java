package nl.belrono.storage;

import android.content.Context;

/**
 * Storage for general parameters
 *
 * Key-value pairs are stored as Strings and can be converted to JSONObjects
 * for convenience.
 */
public class ParameterStorage extends Storage {
    /**
     * Initialize the storage with the provided type and context and get the
     * SharedPreferences for it.
     * @param context Context of the app
     */
    public ParameterStorage(Context context) {
        // Backed by the file "parameter". MigrateStorage copies widget keys here and sets
        // "migrated".
        super(context, "parameter");
    }
}

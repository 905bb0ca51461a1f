package nl.belrono.storage;

import android.content.Context;

/**
 * Storage for (widget) parameters
 *
 * Key-value pairs are stored as Strings and can be converted to JSONObjects
 * for convenience.
 */
public class WidgetStorage extends Storage {
    /**
     * Initialize the storage with the provided type and context and get the
     * SharedPreferences for it.
     * @param context Context of the app
     */
    public WidgetStorage(Context context) {
        // Backed by the file "widget". MigrateStorage empties it after copying its keys to
        // ParameterStorage.
        super(context, "widget");
    }
}

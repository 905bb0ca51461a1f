/*
 * Storage subclass bound to the SharedPreferences file named "process".
 */
package nl.belrono.storage;

import android.content.Context;

public class ProcessStorage extends Storage {

    public ProcessStorage(Context context) {
        super(context, "process");
    }
}

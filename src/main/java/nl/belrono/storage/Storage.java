package nl.belrono.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SharedPreferences uses a Map when storing elements with key-value pairs.
 * Key-value pairs are stored as Strings and can be converted to JSONObjects
 * for convenience.
 */
@SuppressWarnings("SpellCheckingInspection")
public class Storage {
    /**
     * Kept with name so insert can fetch the preferences again after an OutOfMemoryError.
     */
    private final Context context;
    private final String name;
    protected SharedPreferences preferences;

    /**
     * Initialize the storage with the provided type and context and get the
     * SharedPreferences for it.
     * @param context Context of the app
     * @param type Type of storage to use
     */
    public Storage(Context context, String type) {
        this.context = context;
        this.name = type;
        // Every instance of the same type shares one private preferences file named after that
        // type, so writes through one are seen by the others.
        this.preferences = context.getSharedPreferences(type, Context.MODE_PRIVATE);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Insert a JSONObject to this storage, this requires the JSONObject to
     * contain an 'id' that will be used as key in the Map
     * @param value JSONObject to add to the storage
     */
    @SuppressLint("ApplySharedPref")
    public void insertOrThrow(JSONObject value) throws JSONException {
        SharedPreferences.Editor editor = this.preferences.edit();
        // Throws JSONException when the object has no 'id'. A later object with the same id
        // replaces the earlier one.
        editor.putString(value.getString("id"), value.toString());
        // apply() updates memory at once and writes to disk in the background, so a failed disk
        // write is not reported here.
        editor.apply();
    }

    /**
     * Get JSONObject from this storage, this requires an ID that will
     * be used as the key in the Map
     * @param key ID of the JSONObject to retrieve
     * @return JSONObject
     */
    public JSONObject getOrThrow(String key) throws JSONException {
        // Throws JSONException when the stored value is not a JSON object.
        return new JSONObject(this.preferences.getString(key, null));
    }

    /**
     * Insert a JSONObject to this storage, this requires the JSONObject to
     * contain an 'id' that will be used as key in the Map
     * @param value JSONObject to add to the storage
     */
    @SuppressLint("ApplySharedPref")
    public void insert(JSONObject value) {
        try {
            // Objects with no 'id', or an empty one, are dropped without notice.
            if (!value.optString("id").isEmpty()) {
                SharedPreferences.Editor editor = this.preferences.edit();
                editor.putString(value.optString("id"), value.toString());
                editor.apply();
            }
        } catch (OutOfMemoryError ignored) {
            // Retry with freshly fetched preferences
            try {
                // The preferences are fetched again by name before a single retry. A second
                // OutOfMemoryError is only logged.
                this.preferences = this.context.getSharedPreferences(this.name, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = this.preferences.edit();
                editor.putString(value.optString("id"), value.toString());
                editor.apply();
            } catch (OutOfMemoryError e) {
                String message = "NOT RESOLVED: " + value.toString();
                logException(message, e);
            }
        }
    }

    /**
     * Insert a Map to this storage under a random UUID key; an 'id' with
     * that UUID is added to the Map if it has none
     * @param values A simple Map to add to the storage
     */
    @SuppressLint("ApplySharedPref")
    public void insert(Map<String, String> values) {
        try {
            SharedPreferences.Editor editor = this.preferences.edit();
            // The key is a fresh UUID on every call, so inserting the same Map twice adds two
            // entries.
            String id = UUID.randomUUID().toString();
            if (!values.containsKey("id")) {
                values.put("id", id);
            }
            editor.putString(id, new JSONObject(values).toString());
            editor.apply();
        } catch (OutOfMemoryError e) {
            // Retry with freshly fetched preferences
            try {
                // The retry draws a new UUID, and a successful retry is still logged as RESOLVED.
                this.preferences = this.context.getSharedPreferences(this.name, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = this.preferences.edit();
                String id = UUID.randomUUID().toString();
                if (!values.containsKey("id")) {
                    values.put("id", id);
                }
                editor.putString(id, new JSONObject(values).toString());
                editor.apply();
                String message = "RESOLVED: " + values.toString();
                logException(message, e);
            } catch (OutOfMemoryError e1) {
                String message = "NOT RESOLVED: " + values.toString();
                logException(message, e1);
            }

        }
    }

    /**
     * Get a JSONObject from this storage by key
     * @param key Key of the requested JSONObject
     * @return JSONObject or null if it doesn't exist
     */
    @Nullable
    public JSONObject get(String key) {
        try {
            // A missing key, or a value that is not a JSON object, gives null instead of an
            // exception.
            return new JSONObject(this.preferences.getString(key, null));
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Determine if the provided key exists in this storage
     * @param key Key
     * @return true, if the key exists in this storage
     */
    public boolean has(String key) {
        // True for a key of any stored type, not only JSON strings.
        return this.preferences.contains(key);
    }

    /**
     * Get all of the key-value pairs from this storage in the form of a JSONArray
     * @return JSONArray of all pairs in the storage
     */
    public JSONArray getAllAsArray() {
        JSONArray list = new JSONArray();
        Map<String, ?> keys = this.preferences.getAll();
        // Keys are dropped. Values that do not parse as JSON objects, such as booleans or plain
        // strings, are skipped.
        for(Object v: keys.values()) {
            try {
                list.put(new JSONObject(String.valueOf(v)));
            } catch(Exception ignored){}
        }
        return list;
    }

    /**
     * Get all of the key-value pairs from this storage in the form of a JSONObject
     * @return JSONObject of all pairs in the storage
     */
    public JSONObject getAll() {
        JSONObject list = new JSONObject();
        Map<String, ?> keys = this.preferences.getAll();
        for(Map.Entry<String, ?> v: keys.entrySet()) {
            try {
                // A value that does not parse as a JSON object is kept as its raw value under the
                // same key.
                list.put(v.getKey(), new JSONObject(String.valueOf(v.getValue())));
            } catch(Exception e){
                try {
                    list.put(v.getKey(), v.getValue());
                } catch (JSONException ignored) {}
            }
        }
        return list;
    }

    /**
     * Delete the specified value from this storage.
     * @param key Key of the pair that is to be deleted.
     */
    @SuppressLint("ApplySharedPref")
    public void delete(String key) {
        // Removing a key that is not present does nothing.
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Clear all the data from this storage
     */
    @SuppressLint("ApplySharedPref")
    public void clear() {
        this.preferences.edit().clear().apply();
    }

    @SuppressLint("ApplySharedPref")
    public void insert(String key, boolean value) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    @SuppressLint("ApplySharedPref")
    public void insert(String key, String value) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    @SuppressLint("ApplySharedPref")
    public void insert(String key, int value) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    @SuppressLint("ApplySharedPref")
    public void insert(String key, Long value) {
        SharedPreferences.Editor editor = this.preferences.edit();
        // value must not be null, because unboxing a null Long throws NullPointerException.
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * Absent keys read as false, 0 or null. A key stored with another type throws
     * ClassCastException.
     */
    public boolean getBoolean(String key) { return this.preferences.getBoolean(key, false); }

    public boolean getBoolean(String key, boolean defaultValue) { return this.preferences.getBoolean(key, defaultValue); }

    public int getInt(String key) { return this.preferences.getInt(key, 0); }

    public long getLong(String key) { return this.preferences.getLong(key, 0); }

    @Nullable
    public String getString(String key) { return this.preferences.getString(key, null); }

    @Nullable
    public String getString(String key, String defaultValue) { return this.preferences.getString(key, defaultValue); }

    private void logException(String message, OutOfMemoryError e) {
        // This only reports to Crashlytics. The caller carries on without rethrowing.
        FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
        firebaseCrashlytics.log(message);
        firebaseCrashlytics.recordException(e);
    }
}

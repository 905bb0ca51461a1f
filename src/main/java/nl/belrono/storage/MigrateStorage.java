/*
 * Copies legacy widget settings into the parameter store, then empties the widget store. String
 * settings are copied only when present, two numeric settings are converted from stored double
 * bits to ints, and a migrated flag is written in the same edit.
 */
package nl.belrono.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Migrate settings from WidgetStorage to ParameterStorage
 */
public class MigrateStorage {

    /**
     * Migrate the data from WidgetStorage to ParameterStorage
     * @param context Context
     * @param storage ParameterStorage
     */
    public static void migrate(Context context, ParameterStorage storage) {
        WidgetStorage widgetStorage = new WidgetStorage(context);

        String token = widgetStorage.getString("TOKEN", null);
        String userId = widgetStorage.getString("USER_ID", null);
        String personalGroupId = widgetStorage.getString("PERSONAL_GROUP_ID", null);
        String langCode = widgetStorage.getString("LANG_CODE", null);
        // This default is non-null, so the null check below always passes and an endpoint is
        // always written.
        String apiEndpoint = widgetStorage.getString("API_ENDPOINT", "https://app.calendar-service.example/b");
        SharedPreferences.Editor editor = storage.getPreferences().edit();
        if (token != null) {
            editor.putString("TOKEN", token);
        }
        if (userId != null) {
            editor.putString("USER_ID", userId);
        }
        if (apiEndpoint != null) {
            editor.putString("API_ENDPOINT", apiEndpoint);
        }
        if (personalGroupId != null) {
            editor.putString("PERSONAL_GROUP_ID", personalGroupId);
        }
        if (langCode != null) {
            editor.putString("LANG_CODE", langCode);
        }
        // Numeric values were stored as the raw bits of a double
        long sunFirstDayOfWeek = widgetStorage.getLong("SUN_FIRST_DAY_OF_WEEK");
        // Absent keys read as 0, as does a stored 0.0, and both are skipped; bits of 1.0 convert
        // to int 1.
        if (sunFirstDayOfWeek != 0) {
            editor.putInt("SUN_FIRST_DAY_OF_WEEK", (int) Double.longBitsToDouble(sunFirstDayOfWeek));
        }
        long darkMode = widgetStorage.getLong("DARKMODE");
        if (darkMode != 0) {
            editor.putInt("DARKMODE", (int) Double.longBitsToDouble(darkMode));
        }
        editor.putBoolean("migrated", true);

        editor.apply();

        // Runs after the parameter edit is applied, so the copied values are committed before
        // their source is cleared.
        widgetStorage.getPreferences().edit().clear().apply();
    }
}

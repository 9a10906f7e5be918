package solvelix.com.assist.Manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the app's settings as strings in SharedPreferences.
 */
public class ConfigManager {
    SharedPreferences preferences;

    public ConfigManager(Context context) {
        // All settings share one private file named "config".
        preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /** Returns "" when the key was never stored. */
    public String readConfig(String key) {
        return preferences.getString(key, "");
    }

    public void storeConfig(String key, String value) {
        // apply() writes to disk in the background, but a read right after in the same process
        // already sees the new value.
        preferences.edit().putString(key, value).apply();
    }
}

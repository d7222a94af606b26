/*
 * Static wrappers that save, read and remove string values by key in the context's default
 * SharedPreferences. Writes use apply, which updates the in-memory values at once and writes to
 * disk in the background.
 */
package kr.co.solvobex.spww.main.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * String values in the default SharedPreferences.
 */
public class SharedPrefsUtil {

    public static void saveToPrefs(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static String getFromPrefs(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static void removeFromPrefs(Context context, String key) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).apply();
    }
}

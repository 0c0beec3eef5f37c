package com.peltera.watchface.coreface.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own values (weather and when it was last checked), kept in the SharedPreferences file
 * "name". The weather service writes them; the face and the widgets read them.
 */
public class PelteraData {
    private final SharedPreferences preferences;

    /**
     * The key is the callers' data key. Values are kept as plain numbers here, so it takes no part
     * in storing them.
     */
    public PelteraData(Context context, String name, String key) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }
}

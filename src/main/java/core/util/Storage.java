package core.util;

import android.content.Context;
import android.content.SharedPreferences;

import game.work.main.MyMidlet;

/**
 * The persistent key/value store (account, server, settings, quick chat), kept in the app's
 * private SharedPreferences.
 */
public class Storage {
    private static SharedPreferences prefs() {
        return MyMidlet.instance.getSharedPreferences("storage", Context.MODE_PRIVATE);
    }

    /**
     * The stored text, or null when the key was never saved.
     */
    public static String load(String key) {
        return prefs().getString(key, null);
    }

    public static void save(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }
}

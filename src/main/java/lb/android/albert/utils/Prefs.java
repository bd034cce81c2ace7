/*
 * Reads and writes the app's settings in one private SharedPreferences file. Keys that vary per
 * item are a fixed prefix plus the caller's name or list id, and every write commits synchronously
 * before it returns. Reads fall back to 0, or to an empty string for list names, when nothing was
 * saved.
 */
package lb.android.albert.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings: refresh times in whole seconds, the last recipe id and the flyer
 * list names.
 */
public class Prefs {

    private static final String PREFS_NAME = "albert";
    private static final String ANDROID_ID = "android_id";
    /**
     * The caller's name is appended, so "mags" and "flyers" each get a key of their own.
     */
    private static final String LAST_REFRESH = "last_refresh_";
    private static final String LAST_RECIPE_ID = "last_recipe_id";
    private static final String FLYER_LIST_NAME = "flyer_list_name_";

    private static SharedPreferences get(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void saveAndroidId(String androidId, Context c) {
        get(c).edit().putString(ANDROID_ID, androidId).commit();
    }

    public static int getLastRefresh(String what, Context c) {
        return get(c).getInt(LAST_REFRESH + what, 0);
    }

    /**
     * Stores the current time as whole seconds since the epoch, cast to int, so a later
     * getLastRefresh of 0 means it was never saved.
     */
    public static void saveLastRefresh(String what, Context c) {
        get(c).edit().putInt(LAST_REFRESH + what, (int) (System.currentTimeMillis() / 1000L)).commit();
    }

    public static int getLastRecipeId(Context c) {
        return get(c).getInt(LAST_RECIPE_ID, 0);
    }

    public static void saveLastRecipeId(int lastId, Context c) {
        get(c).edit().putInt(LAST_RECIPE_ID, lastId).commit();
    }

    public static void saveFlyerListName(int listId, String name, Context c) {
        get(c).edit().putString(FLYER_LIST_NAME + listId, name).commit();
    }

    public static String getFlyerListName(int listId, Context c) {
        return get(c).getString(FLYER_LIST_NAME + listId, "");
    }
}

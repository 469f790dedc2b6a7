/*
 * Static helpers around the app's default SharedPreferences. They give typed int and string
 * access, store favourite stations flattened into indexed keys, return the eight-step color scale,
 * keep the last map location and return fixed refresh intervals. Most methods read one cached
 * preferences instance that getPrefs creates on first use, so getPrefs must have run with a
 * Context before that field is touched. The day/night and language helpers read the user's choices
 * and apply them to AppCompatDelegate and the resource configuration.
 */
package pl.nortenex.polishairpollution;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatDelegate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.nortenex.polishairpollution.database.fire.StationId;
import pl.nortenex.polishairpollution.util.StationRegistry;
import pl.nortenex.polishairpollution.util.model.FavouriteItem;

public class AppPrefs {

    /**
     * Filled lazily from the first Context passed in and shared by every static method. Later
     * Contexts are ignored once it is set.
     */
    private static SharedPreferences prefs = null;

    public static int getPrefInt(Context context, String key, int defaultValue) {
        getPrefs(context);
        return prefs.getInt(key, defaultValue);
    }

    public static SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return prefs;
    }

    public static void setPrefInt(int value, String key, Context context) {
        getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Replaces the locale both in the current resource configuration and as the JVM default. On
     * API 17 and later it also sets the layout direction from that locale.
     */
    private static void setLocale(Context context, String language) {
        Locale locale = new Locale(language);
        Resources res = context.getResources();
        // Change locale settings in the app.
        Configuration configuration = res.getConfiguration();
        configuration.locale = locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLayoutDirection(configuration.locale);
        }

        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        Locale.setDefault(locale);
    }

    public static void setPrefString(String value, String key, Context context) {
        getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void saveFavourites(List<FavouriteItem> list, Context context) {
        writeFavourites(list, getPrefs(context));
    }

    /**
     * Stores the count under favouriteList_size. Then, for each index i, it stores the station
     * index, source key and type under favouriteList_id_i, favouriteList_source_i and
     * favouriteList_type_i, which is the layout loadFavourites reads back. Entries past a shrunk
     * size stay stored but are never read.
     */
    public static void writeFavourites(List<FavouriteItem> list, SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        int size = list.size();
        editor.putInt("favouriteList_size", size);
        for (int i = 0; i < size; i++) {
            FavouriteItem item=list.get(i);
            editor.putInt("favouriteList_id_"+i, item.itemId.getIndex());
            editor.putString("favouriteList_source_"+i, item.itemId.getKey());
            editor.putInt("favouriteList_type_"+i, list.get(i).type);
        }
        editor.apply();
    }

    /**
     * Widgets read from the separate WidgetSettings store, while the app reads the default store.
     * The result is always eight ARGB ints ordered from very good to the worst level, with
     * built-in defaults for keys not yet set.
     */
    public static int[] getColorScale(Context context, boolean isFromWidget) {
        SharedPreferences prefs;
        if (isFromWidget) {
            prefs =
                    context.getSharedPreferences("WidgetSettings", Context.MODE_PRIVATE);
        } else {
            prefs = PreferenceManager.getDefaultSharedPreferences( context );
        }
        return (new int[] {
                prefs.getInt( "pref_color_very_good",
                        -10236922),
                prefs.getInt( "pref_color_good",
                        -4404170),
                prefs.getInt( "pref_color_average",
                        -1129973),
                prefs.getInt( "pref_color_bad",
                        -3932160),
                prefs.getInt( "pref_color_very_bad",
                        -8519615),
                prefs.getInt( "pref_color_very_very_bad",
                        -11272149),
                prefs.getInt( "pref_color_very3_bad",
                        -13041635),
                prefs.getInt( "pref_color_very4_bad",
                        -16777216)});
    }

    /**
     * Milliseconds: 3 × 60 × 60 × 1000 = 10,800,000.
     */
    public static int getDefaultRefreshInterval() {
        //3h
        return 3 * 60 * 60 * 1000;
    }

    public static int getRefreshInterval() {
        return getDefaultRefreshInterval();
    }

    public static Location getLastLocation(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing coordinate reads as -1, so a location is returned only when both stored values
        // differ from -1. Otherwise the result is null.
        float latitude = prefs.getFloat("last_lat", -1.0f);
        float longitude = prefs.getFloat("last_lng", -1.0f);
        Location location = null;
        if (latitude!=-1.0f && longitude!=-1.0f) {
            location=new Location("saved");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
        }

        return location;
    }

    public static int getDataRefreshInterval() {
        // 20 × 60 × 1000 = 1,200,000 ms.
        return 20 * 60 * 1000;
    }

    public static List<FavouriteItem> loadFavourites(Context context) {
        List<FavouriteItem> items = null;
        getPrefs(context);
        int size = prefs.getInt("favouriteList_size", 0);

        // With no saved favourites the result is null rather than an empty list, so callers must
        // check for null.
        if (size>0) {
            items = new ArrayList<>();
            for (int i = 0; i < size ; i++) {
                int id = prefs.getInt("favouriteList_id_"+i, -1);
                // Missing entries fall back to source "gios", id -1 and type -1.
                String source = prefs.getString("favouriteList_source_"+i,"gios");
                int type = prefs.getInt("favouriteList_type_" + i, -1);
                items.add(new FavouriteItem(new StationId(source,id), type));
            }
        }
        return items;
    }

    public static void saveLastLocation(Context context) {
        Location lastMapLoc = StationRegistry.getLocation();
        // Nothing is written when the registry holds no location or the Context is null, so the
        // previously saved coordinates stay.
        if (lastMapLoc != null && context != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putFloat("last_lat", (float)lastMapLoc.getLatitude());
            editor.putFloat("last_lng", (float)lastMapLoc.getLongitude());
            editor.apply();
        }
    }

    public static void applyDayNightMode(Context context) {
        getPrefs(context);
        String night = prefs.getString("pref_daynight", "day");
        // "day" maps to MODE_NIGHT_NO, "night" to MODE_NIGHT_YES and "auto" to MODE_NIGHT_AUTO.
        // Any other stored value returns early and leaves the current night mode untouched.
        int mode = AppCompatDelegate.MODE_NIGHT_AUTO;
        if (night.equals("day")) {
            mode = AppCompatDelegate.MODE_NIGHT_NO;
        } else {
            if (night.equals("night")) {
                mode = AppCompatDelegate.MODE_NIGHT_YES;
            } else {
                if (!night.equals("auto")) {
                    return;
                }
            }
        }

        AppCompatDelegate.setDefaultNightMode(mode);
    }

    public static void applyLanguage(Context context) {
        getPrefs(context);
        String lang = prefs.getString("pref_lang", "auto");
        // "auto" keeps the device locale. Any other value is passed to setLocale as a language
        // code.
        if (!lang.equals("auto")) {
            setLocale(context, lang);
        }
    }
}

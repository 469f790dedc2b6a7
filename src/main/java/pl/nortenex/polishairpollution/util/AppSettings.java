package pl.nortenex.polishairpollution.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

import pl.nortenex.polishairpollution.AppPrefs;
import pl.nortenex.polishairpollution.BillingHelper;
import pl.nortenex.polishairpollution.pollution.PollutionLevels;

/**
 * holds all the users preferences, as well as palette colors
 * in their working versions for easier access
 */
public class AppSettings {
	
	/**
	 * A fresh set each call, used when "pref_sources" is absent.
	 */
	public static Set<String> defaultSources () {
		HashSet<String> defSources = new HashSet<>();
		defSources.add("gios");
		return defSources;
	}
	
	public static void load (Context context) {
		SharedPreferences prefs = AppPrefs.getPrefs(context);
		// AppPrefs may give no preferences; the default shared preferences are used then.
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
		}
		// These are stored as strings, so a non-numeric value throws NumberFormatException.
		AppSettings.barCount = Integer.parseInt(prefs.getString("pref_number_of_bars", "6"));
		AppSettings.nearestStations = Integer.parseInt(prefs.getString("pref_nearest_stations", "1"));
		// Without premium, unit and the color and distance flags are not read and keep their
		// current values; nearestStations is capped at 1.
		if (BillingHelper.isPremium()) {
			unit = Integer.parseInt(prefs.getString("pref_unit", "0"));
			widgetColors = prefs.getBoolean("pref_colors_widget", false);
			colorsEnabled = prefs.getBoolean("pref_colors", false);
			useDistance = prefs.getBoolean("pref_distance", true);
		}
		else {
			if (nearestStations > 1) {
				nearestStations = 1;
			}
		}
		// ColorsEnabled is settled above, so the palette follows the premium choice.
		if (colorsEnabled) {
			palette = AppPrefs.getColorScale(context, widgetColors);
		}
		else {
			palette = PollutionLevels.levelColors;
		}
		loadSources(prefs);
	}
	
	public static void loadSources (SharedPreferences prefs) {
		// The set from getStringSet must not be modified; copy it before editing.
		sources = prefs.getStringSet("pref_sources", AppSettings.defaultSources());
	}
	
	public static void setSources (Set<String> sources) {
		AppSettings.sources = sources;
	}
	
	/**
	 * get a color from the current palette based on a given measurement index.
	 * If the measurement is unavailable (equals -1), the gray color is returned
	 *
	 * @param value measurement index
	 *
	 * @return the color from the current palette
	 */
	public static int paletteColorForValue (int value) {
		// Palette stays null until load runs and needs at least eight entries. Buckets: 0-50,
		// 51-100, 101-200, 201-400, 401-600, 601-800, 801-1000, above; e.g. 150 gives palette[2].
		// Negatives other than -1 land in palette[0].
		if (value == -1) {
			return -8684677;
		}
		if (value < 51) {
			return palette[0];
		}
		else if (value < 101) {
			return palette[1];
		}
		else if (value < 201) {
			return palette[2];
		}
		else if (value < 401) {
			return palette[3];
		}
		else if (value < 601) {
			return palette[4];
		}
		else if (value < 801) {
			return palette[5];
		}
		else if (value < 1001) {
			return palette[6];
		}
		return palette[7];
	}
	
	/**
	 * converts one of the threshold colors to the matching color of the current palette
	 *
	 * @param value the threshold color
	 *
	 * @return the palette color, or gray if the color is not a threshold color
	 */
	public static int indexOfColor (int value) {
		// These constants must stay the ones thresholdColor returns, in the same order, or a color
		// maps to the wrong palette entry.
		if (value == -10236922) {
			return palette[0];
		}
		if (value == -4404170) {
			return palette[1];
		}
		if (value == -1129973) {
			return palette[2];
		}
		if (value == -3932160) {
			return palette[3];
		}
		if (value == -8519615) {
			return palette[4];
		}
		if (value == -11272149) {
			return palette[5];
		}
		if (value == -13041635) {
			return palette[6];
		}
		if (value == -16777216) {
			return palette[7];
		}
		return -8684677;
	}
	
	/**
	 * get the threshold color based on a given measurement index.
	 * If the measurement is unavailable (equals -1), the gray color is returned
	 *
	 * @param value measurement index
	 *
	 * @return the color for thresholds
	 */
	public static int thresholdColor (int value) {
		if (value == -1) {
			return -8684677;
		}
		// Same bounds as paletteColorForValue; e.g. 450 gives the fifth color.
		if (value < 51) {
			return -10236922;
		}
		else if (value < 101) {
			return -4404170;
		}
		else if (value < 201) {
			return -1129973;
		}
		else if (value < 401) {
			return -3932160;
		}
		else if (value < 601) {
			return -8519615;
		}
		else if (value < 801) {
			return -11272149;
		}
		else if (value < 1001) {
			return -13041635;
		}
		return -16777216;
	}
	
	private static int [] palette;
	public static boolean colorsEnabled, useDistance, widgetColors;
	public static int unit, barCount, nearestStations;
	public static Set<String> sources;
}

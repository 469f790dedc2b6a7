/*
 * Checks how AppSettings turns a percent into one of eight colour bands, both as a fixed threshold
 * colour and through a palette that user colours may replace. It also checks which saved settings
 * take effect for free and for premium users. AppSettings holds its values in static fields, so
 * every preference change is followed by load before any value is read.
 */
package pl.nortenex.polishairpollution.util;

import android.content.SharedPreferences;

import org.junit.Test;

import pl.nortenex.polishairpollution.AppPrefs;
import pl.nortenex.polishairpollution.AppTestBase;
import pl.nortenex.polishairpollution.BillingHelper;
import pl.nortenex.polishairpollution.pollution.PollutionLevels;

import static org.junit.Assert.assertEquals;

public class AppSettingsTest extends AppTestBase {

    /**
     * Both lookups give this colour for a negative percent, which lies outside all bands.
     */
    private static final int GREY = -8684677;

    @Test
    public void percentsFallIntoEightBandsAtTheScaleBoundaries() {
        AppSettings.load(context);
        // Upper bounds are inclusive: band 1 runs from 51 to 100, and band 7 from 1001 to 5000.
        int[] upper = {50, 100, 200, 400, 600, 800, 1000, 5000};
        for (int band = 0; band < 8; band++) {
            // Both ends of every band are checked, so an off-by-one at any boundary fails.
            int low = band == 0 ? 0 : upper[band - 1] + 1;
            for (int value : new int[]{low, upper[band]}) {
                assertEquals("threshold " + value, PollutionLevels.levelColors[band], AppSettings.thresholdColor(value));
                assertEquals("palette " + value, PollutionLevels.levelColors[band], AppSettings.paletteColorForValue(value));
            }
        }
        assertEquals(GREY, AppSettings.thresholdColor(-1));
        assertEquals(GREY, AppSettings.paletteColorForValue(-1));
    }

    @Test
    public void userColoursMakeThePaletteOnlyForPro() {
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        // Without premium these saved values are ignored: the palette stays at its defaults,
        // nearest stations falls back to 1 and unit to 0.
        prefs.edit().putBoolean("pref_colors", true).putInt("pref_color_very_bad", 0xFF123456)
                .putString("pref_nearest_stations", "3").putString("pref_unit", "2").commit();
        AppSettings.load(context);
        assertEquals(PollutionLevels.levelColors[4], AppSettings.paletteColorForValue(450));
        assertEquals(1, AppSettings.nearestStations);
        assertEquals(0, AppSettings.unit);

        makePremium();
        // BillingHelper is initialised after makePremium so that load sees the premium state.
        BillingHelper.initialize(context);
        AppSettings.load(context);
        assertEquals(0xFF123456, AppSettings.paletteColorForValue(450));
        assertEquals(3, AppSettings.nearestStations);
        assertEquals(2, AppSettings.unit);
        // Markers and details turn a reading's threshold colour into the same band of the palette.
        assertEquals(0xFF123456, AppSettings.indexOfColor(AppSettings.thresholdColor(450)));
        assertEquals(PollutionLevels.levelColors[0], AppSettings.indexOfColor(AppSettings.thresholdColor(0)));
        // A colour that is not one of the threshold colours gives the grey fallback.
        assertEquals(GREY, AppSettings.indexOfColor(0xFF123456));

        // With "widget colours" ticked the palette is the one the widget settings saved.
        context.getSharedPreferences("WidgetSettings", 0).edit().putInt("pref_color_very_bad", 0xFF654321).commit();
        // pref_colors_widget makes the palette come from the WidgetSettings file, so that file's
        // very-bad colour now wins.
        prefs.edit().putBoolean("pref_colors_widget", true).commit();
        AppSettings.load(context);
        assertEquals(0xFF654321, AppSettings.paletteColorForValue(450));
    }
}

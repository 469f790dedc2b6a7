/*
 * Checks MapUrlBuilder.buildUrl against URLs assembled from the current date, so the expected
 * strings follow the clock at the moment the test runs.
 */
package pl.nortenex.polishairpollution.map;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

public class MapUrlBuilderTest {

    /**
     * Formats the date dayOffset days from now with the pattern, in Locale.US so the digits are
     * ASCII. Calendar.add rolls over the ends of months and years.
     */
    private static String date(String pattern, int dayOffset) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, dayOffset);
        return new SimpleDateFormat(pattern, Locale.US).format(day.getTime());
    }

    @Test
    public void urlsNameRegionDayPollutantAndHour() {
        int today = Integer.parseInt(date("yyyyMMdd", 0));
        // Before 6:00 the cache key is still yesterday's number, so the day's maps are fetched anew at 6:00.
        String todayKey = ".png?t=" + (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 6 ? date("yyyyMMdd", -1) : today);
        String ekoprognoza = "http://ekoprognoza.pl/grafiki/500/";

        // options: region (0 Małopolska, 1 Poland, 2 Europe), day offset, pollutant (0 PM10 .. 5 CO, 8/9 index), hour
        assertEquals(ekoprognoza + "PL" + today + "P25_00U" + todayKey, MapUrlBuilder.buildUrl(new int[] {1, 0, 1, 0}));
        // The regex strips the cache key from the two-days-ahead URL, so this check does not
        // depend on the key chosen for later days.
        assertEquals(ekoprognoza + "EU" + date("yyyyMMdd", 2) + "NO2_12U.png?t=",
                MapUrlBuilder.buildUrl(new int[] {2, 2, 2, 1}).replaceAll("t=\\d+$", "t="));
        // Index maps use AQI and a two-digit code: pollutant 9 gives AQI01 and pollutant 8 gives
        // AQI02.
        assertEquals(ekoprognoza + "PL" + today + "AQI01" + todayKey, MapUrlBuilder.buildUrl(new int[] {1, 0, 9, 1}));
        assertEquals(ekoprognoza + "EU" + today + "AQI02" + todayKey, MapUrlBuilder.buildUrl(new int[] {2, 0, 8, 1}));

        // Małopolska maps come from the province's own server, by calendar date.
        String malopolska = "https://powietrze.malopolska.pl/api/maps/";
        // Małopolska URLs use a dashed date and a pollutant name, "level" for 8 and "o3" for 4,
        // and carry no cache key.
        assertEquals(malopolska + date("yyyy-MM-dd", 1) + "-level.png", MapUrlBuilder.buildUrl(new int[] {0, 1, 8, 1}));
        assertEquals(malopolska + date("yyyy-MM-dd", 0) + "-o3.png", MapUrlBuilder.buildUrl(new int[] {0, 0, 4, 0}));
    }
}

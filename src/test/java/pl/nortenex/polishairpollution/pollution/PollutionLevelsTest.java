/*
 * Checks the static lookup tables of PollutionLevels against the app's string-array resources and
 * against each other: province filter positions, forecast and detail map type flags, and
 * per-pollutant limits. Each test reads resources through the shared context and compares them
 * with the lookups, so reordering an array or a table breaks the matching assertion.
 */
package pl.nortenex.polishairpollution.pollution;

import org.junit.Test;

import pl.nortenex.polishairpollution.AppTestBase;
import pl.nortenex.polishairpollution.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PollutionLevelsTest extends AppTestBase {

    @Test
    public void eachProvinceFilterPositionPicksTheProvinceItShows() {
        String[] filter = context.getResources().getStringArray(R.array.filter_province_array);
        assertEquals(17, filter.length);
        // Position 0 of the filter array is skipped, so filter position p maps to province order p
        // - 1; with 17 entries that covers orders 0 to 15.
        for (int position = 1; position < filter.length; position++) {
            int province = PollutionLevels.getProvinceOrder(position - 1);
            assertEquals(filter[position], context.getString(PollutionLevels.getProvinceName(province)));
        }
        // Province ids as stored with the stations: Kraków 0, Łódź 5.
        assertEquals(context.getString(R.string.malopolskie), context.getString(PollutionLevels.getProvinceName(0)));
        assertEquals(context.getString(R.string.lodzkie), context.getString(PollutionLevels.getProvinceName(5)));
        // Order 16 is past the sixteen provinces and must give -1.
        assertEquals(-1, PollutionLevels.getProvinceOrder(16));
    }

    @Test
    public void eachDetailsMapPositionLoadsTheMapItsLabelNames() {
        String[] labels = context.getResources().getStringArray(R.array.maps_single_array);
        String[] regions = {"Małopolska", "Poland", "Europe"};
        String[] days = {"today", "tomorrow", "day after"};
        String[] hours = {"average", "max"};
        for (int position = 0; position < labels.length; position++) {
            // Detail map labels start at type 9, so label 0 is checked against getTypeFlags(9).
            // Flag 0 picks the region, flag 1 the day and flag 3 average or max; flag 2 is not
            // part of the label.
            int[] flags = PollutionLevels.getTypeFlags(position + 9);
            assertEquals(regions[flags[0]] + ", " + days[flags[1]] + ", " + hours[flags[3]], labels[position]);
        }
        // The nine forecast map options of the station list: Małopolska's index map is type 8, the others 9.
        assertArrayEquals(new int[] {0, 2, 8, 1}, PollutionLevels.getTypeFlags(2));
        assertArrayEquals(new int[] {2, 1, 9, 1}, PollutionLevels.getTypeFlags(7));
        // An unknown type such as 27 gives all-zero flags rather than throwing.
        assertArrayEquals(new int[] {0, 0, 0, 0}, PollutionLevels.getTypeFlags(27));
    }

    @Test
    public void aReadingAtItsLimitIsAHundredPercent() {
        for (int type = 0; type < 8; type++) {
            int limit = PollutionLevels.getLimit(type);
            assertTrue(limit > 0);
            // A reading equal to its limit must come out as exactly 100 percent, which ties
            // getLimit to the percent computation of PollutionWithoutStation.
            assertEquals(100, new PollutionWithoutStation(type, 0, limit).percent);
        }
        // Type 8 has no limit and reports -1.
        assertEquals(-1, PollutionLevels.getLimit(8));
    }
}

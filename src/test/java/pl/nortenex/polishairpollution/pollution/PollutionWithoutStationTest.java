/*
 * Checks how a reading turns its raw value into a rounded value, a percent of its pollutant's
 * limit and a colour level, for both PollutionWithoutStation and its StationPollution subclass.
 * The second test recolours readings with caller-given bands and shows that a type without a limit
 * keeps the level it was built with.
 */
package pl.nortenex.polishairpollution.pollution;

import org.junit.Test;

import pl.nortenex.polishairpollution.database.fire.StationId;

import static org.junit.Assert.assertEquals;

public class PollutionWithoutStationTest {

    @Test
    public void percentIsTheRoundedValueOverThePollutantsLimitAndGivesTheLevel() {
        // PM10, PM25, NO2, SO2, O3, CO, C6H6, type 7: value, rounded value, percent, band.
        double[] values = {37.6, 12.6, 150, 62.5, 61, 12000, 0.7, 45};
        // Values are rounded half up: 62.5 becomes 63 and 0.7 becomes 1.
        int[] rounded = {38, 13, 150, 63, 61, 12000, 1, 45};
        // Percent comes from the rounded value, not the raw one: for C6H6 with a limit of 5, the
        // raw 0.7 would give 14 percent, while the rounded 1 gives 20.
        int[] percents = {76, 52, 75, 50, 51, 120, 20, 150};
        int[] bands = {1, 1, 1, 0, 1, 2, 0, 2};
        for (int type = 0; type < 8; type++) {
            PollutionWithoutStation reading = new PollutionWithoutStation(type, 5L, values[type]);
            StationPollution stationReading = new StationPollution(new StationId("look", 11), 5L, type, values[type]);
            // Both classes run through the same assertions, so the subclass must yield identical
            // fields for the same type and value.
            for (PollutionWithoutStation r : new PollutionWithoutStation[]{reading, stationReading}) {
                assertEquals("value of type " + type, rounded[type], r.value);
                assertEquals("percent of type " + type, percents[type], r.percent);
                assertEquals("level of type " + type, PollutionLevels.levelColors[bands[type]], r.level);
                assertEquals(percents[type], Math.round(r.value * 100f / PollutionLevels.getLimit(type)));
            }
        }
        // Type 8 has no limit, so even a large value gives 0 percent.
        PollutionWithoutStation unknown = new PollutionWithoutStation(8, 5L, 900);
        assertEquals(0, unknown.percent);
    }

    @Test
    public void customBandsRecolourKnownTypesOnly() {
        int[] bands = {10, 11, 12, 13, 14, 15, 16, 17};
        // Each value sits on a PM10 band edge: 25 is still band 0 and 25.5 is band 1, 500 is band
        // 6 and 500.5 is band 7.
        double[] pm10 = {25, 25.5, 100, 200, 300, 400, 500, 500.5};
        for (int band = 0; band < 8; band++) {
            PollutionWithoutStation reading = new PollutionWithoutStation(0, 5L, pm10[band]);
            reading.computeLevelFromBands(bands);
            assertEquals("PM10 " + pm10[band], bands[band], reading.level);
        }
        PollutionWithoutStation unknown = new PollutionWithoutStation(8, 5L, 900);
        int level = unknown.level;
        // computeLevelFromBands must leave the level of a type without a limit unchanged.
        unknown.computeLevelFromBands(bands);
        assertEquals(level, unknown.level);
    }
}

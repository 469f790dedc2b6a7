/*
 * Plain tests of the AirQualityCalculator singleton, which expresses a station's readings as
 * percentages of each pollutant's limit. getMaxIndex and getIndexUpTo return the worst percentage,
 * counting only readings younger than three hours, and return -1 when none count.
 * getMeasurementList, getMeasurementSet and getMeasurement turn the readings into typed entries
 * that carry a value and a percent. Reading timestamps are set relative to the current time, so
 * ages are measured against the clock at the moment of each call.
 */
package pl.nortenex.polishairpollution.database.fire;

import org.junit.Test;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import pl.nortenex.polishairpollution.pollution.PollutionWithoutStation;
import pl.nortenex.polishairpollution.pollution.StationData;
import pl.nortenex.polishairpollution.pollution.StationPollution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class AirQualityCalculatorTest {

    private final AirQualityCalculator calculator = AirQualityCalculator.getInstance();

    private static Measurement reading(double value, long ageMinutes) {
        Measurement m = new Measurement();
        m.value = value;
        m.timestamp = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(ageMinutes);
        return m;
    }

    @Test
    public void maxIndexIsTheWorstRecentReadingAgainstItsLimit() {
        // Null measurements give -1, the same result as a station with no fresh reading.
        assertEquals(-1, calculator.getMaxIndex(null));
        StationMeasurements sm = new StationMeasurements();
        sm.PM10 = reading(75, 10);   // 150%
        sm.NO2 = reading(40, 10);    // 20%
        // The worst pollutant wins: 75 against PM10's limit gives 150, which beats NO2's 20.
        assertEquals(150, calculator.getMaxIndex(sm));

        // Readings three hours old or more no longer count.
        sm.PM10 = reading(20, 10);   // 40%
        // A reading 200 minutes old is past the three-hour cutoff, so NO2's 300 is ignored and
        // PM10's 40 is the result.
        sm.NO2 = reading(600, 200);  // 300%, stale
        assertEquals(40, calculator.getMaxIndex(sm));
        // At 181 minutes PM10 is stale as well, and with every reading stale the result falls back
        // to -1.
        sm.PM10 = reading(20, 181);
        assertEquals(-1, calculator.getMaxIndex(sm));
    }

    @Test
    public void indexUpToLooksOnlyAtTheFirstPositions() {
        StationMeasurements sm = new StationMeasurements();
        sm.PM10 = reading(75, 10);   // 150%
        sm.PM25 = reading(50, 10);   // 200%
        // A bound of 1 looks only at the first position, PM10, so PM25's 200 is left out; a bound
        // of 2 includes PM25, and 200 wins.
        assertEquals(150, calculator.getIndexUpTo(sm, 1));
        assertEquals(200, calculator.getIndexUpTo(sm, 2));
    }

    private static String typesToValuesAndPercents(List<PollutionWithoutStation> list) {
        StringBuilder text = new StringBuilder();
        for (PollutionWithoutStation p : list) {
            text.append(p.type).append('=').append(p.value).append('/').append(p.percent).append("% ");
        }
        return text.toString();
    }

    @Test
    public void pollutantTypesFollowTheOrderPm10Pm25No2So2O3CoC6h6() {
        StationMeasurements sm = new StationMeasurements();
        sm.id = new StationId("look", 11);
        sm.O3 = reading(60, 10);
        sm.CO = reading(15000, 10);
        sm.C6H6 = reading(2.4, 10);  // rounded to 2

        // Types are numbered in the order PM10 = 0 through C6H6 = 6, so O3, CO and C6H6 are 4, 5
        // and 6. Pollutants without a reading produce no entry.
        String expected = "4=60/50% 5=15000/150% 6=2/40% ";
        assertEquals(expected, typesToValuesAndPercents(calculator.getMeasurementList(sm)));
        StationData set = calculator.getMeasurementSet(sm);
        assertEquals(sm.id, set.station);
        // The order of the set's entries is not relied on, so they are sorted by type before the
        // comparison.
        set.pollutions.sort(Comparator.comparingInt(p -> p.type));
        assertEquals(expected, typesToValuesAndPercents(set.pollutions));

        StationPollution o3 = calculator.getMeasurement(sm, 4);
        assertEquals(sm.id, o3.station);
        assertEquals(60, o3.value);
        // Type 0 is PM10, which has no reading here, so the result is null.
        assertNull(calculator.getMeasurement(sm, 0));
    }
}

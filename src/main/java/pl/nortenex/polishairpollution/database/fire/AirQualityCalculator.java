/*
 * Turns a station's pollutant readings into percent-of-reference indices and into the pollution
 * objects used elsewhere. Every method reads readings by StationMeasurements.asArray() position: 0
 * is PM10, 1 PM25, 2 NO2, 3 SO2, 4 O3, 5 CO and 6 C6H6. The same number is the pollutant index
 * stored in PollutionWithoutStation and StationPollution. The calculator keeps no state beyond its
 * one shared instance, so its methods can be called in any order.
 */
package pl.nortenex.polishairpollution.database.fire;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.nortenex.polishairpollution.AppPrefs;
import pl.nortenex.polishairpollution.pollution.PollutionWithoutStation;
import pl.nortenex.polishairpollution.pollution.StationData;
import pl.nortenex.polishairpollution.pollution.StationPollution;

public class AirQualityCalculator {
    private static AirQualityCalculator instance;

    private AirQualityCalculator() {
    }

    /**
     * Creates the one instance on the first call and returns that same instance from then on.
     */
    public static AirQualityCalculator getInstance() {
        if (instance == null) {
            instance = new AirQualityCalculator();
        }
        return instance;
    }

    /**
     * Returns the highest reading as a truncated percent of its reference value. It returns -1
     * when sm is null, when neither PM10 nor PM25 passes the timestamp check below, or when no
     * reading is recent enough. Example: PM10 at 75 against 50 gives 150, PM25 at 30 against 25
     * gives 120, so 150 is returned.
     */
    public int getMaxIndex(StationMeasurements sm) {
        // Reference values per pollutant, in the order of StationMeasurements.asArray()
        final double[] topLimits = {50d, 25d, 200d, 125d, 120d, 10000d, 5d};
        int max = -1;

        if (sm == null) {
            return max;
        }

        Measurement[] ms = sm.asArray();
        int refreshInterval = AppPrefs.getDefaultRefreshInterval();
        // Gate: at least one of PM10 or PM25 must exist with a timestamp greater than the default
        // refresh interval; otherwise no reading is looked at and -1 is returned.
        if ((sm.PM10 != null && sm.PM10.timestamp > refreshInterval) || (sm.PM25 != null && sm.PM25.timestamp > refreshInterval)) {
            long now = new Date().getTime();
            for (int i = 0; i < ms.length; i++) {
                // Only readings younger than the refresh interval count, where age is the current
                // time in milliseconds minus the stored timestamp; null positions are skipped.
                if (ms[i] != null && now - ms[i].timestamp < refreshInterval) {
                    // The cast to int truncates toward zero, so 49.9 against a limit of 50 gives
                    // 99.
                    int percent = (int) (ms[i].value * 100 / topLimits[i]);
                    if (percent > max) {
                        max = percent;
                    }
                }
            }
        }
        return max;
    }

    /**
     * sm must not be null. limit is the number of first positions looked at, capped at the array
     * length, and positions follow asArray order.
     */
    public int getIndexUpTo(StationMeasurements sm, int limit) {
        // Unlike getMaxIndex, no timestamp is checked here. With limit 2 only PM10 and PM25 count;
        // a limit of 0 or below, or all-null readings, returns -1.
        final double[] topLimits = {50d, 25d, 200d, 125d, 120d, 10000d, 5d};
        int max = -1;

        Measurement[] ms = sm.asArray();
        if (limit >= ms.length) {
            limit = ms.length;
        }
        for (int i = 0; i < limit; i++) {
            if (ms[i] != null) {
                int percent = (int) (ms[i].value * 100 / topLimits[i]);
                if (percent > max) {
                    max = percent;
                }
            }
        }
        return max;
    }

    /**
     * Gives one entry per non-null reading, in asArray order, using the array position as the
     * pollutant index; sm must be non-null because asArray is called on it.
     */
    public List<PollutionWithoutStation> getMeasurementList(StationMeasurements sm) {
        List<PollutionWithoutStation> list = new ArrayList<PollutionWithoutStation>();
        Measurement[] ms = sm.asArray();
        for (int i = 0; i < ms.length; i++) {
            if (ms[i] == null) {
                continue;
            }
            list.add(new PollutionWithoutStation(i, ms[i].timestamp, ms[i].value));
        }
        return list;
    }

    /**
     * Picks the reading whose index matches asArray order and wraps it with the station id.
     * Returns null when sm is null, when that reading is missing, or when index lies outside 0 to
     * 6.
     */
    public StationPollution getMeasurement(StationMeasurements sm, int index) {
        Measurement m = null;
        StationPollution sp = null;
        if (sm != null) {
            switch (index) {
                case 0:
                    m = sm.PM10;
                    break;
                case 1:
                    m = sm.PM25;
                    break;
                case 2:
                    m = sm.NO2;
                    break;
                case 3:
                    m = sm.SO2;
                    break;
                case 4:
                    m = sm.O3;
                    break;
                case 5:
                    m = sm.CO;
                    break;
                case 6:
                    m = sm.C6H6;
                    break;
            }
            if (m != null) {
                sp = new StationPollution(sm.id, m.timestamp, index, m.value);
            }
        }
        return sp;
    }

    /**
     * Builds the station's full set from sm.id and one entry per present reading, or returns null
     * for a null sm.
     */
    public StationData getMeasurementSet(StationMeasurements sm) {
        if (sm != null) {
            List<PollutionWithoutStation> list = new ArrayList<>();
            if (sm.PM10 != null) {
                list.add(new PollutionWithoutStation(0, sm.PM10.timestamp, sm.PM10.value));
            }
            if (sm.PM25 != null) {
                list.add(new PollutionWithoutStation(1, sm.PM25.timestamp, sm.PM25.value));
            }
            if (sm.NO2 != null) {
                list.add(new PollutionWithoutStation(2, sm.NO2.timestamp, sm.NO2.value));
            }
            if (sm.SO2 != null) {
                list.add(new PollutionWithoutStation(3, sm.SO2.timestamp, sm.SO2.value));
            }
            // CO (index 5) is added before O3 (index 4), so list order is not index order; callers
            // must use each entry's index, not its position.
            if (sm.CO != null) {
                list.add(new PollutionWithoutStation(5, sm.CO.timestamp, sm.CO.value));
            }
            if (sm.O3 != null) {
                list.add(new PollutionWithoutStation(4, sm.O3.timestamp, sm.O3.value));
            }
            if (sm.C6H6 != null) {
                list.add(new PollutionWithoutStation(6, sm.C6H6.timestamp, sm.C6H6.value));
            }
            return new StationData(sm.id, list);
        }
        return null;

    }
}

/*
 * Plain JUnit tests of StationSorter.sort, where mode 0 orders stations by distance and mode 1
 * orders them by name. Stations are built with only a city, a street and a distance, and the
 * result is read back as "city street" strings.
 */
package pl.nortenex.polishairpollution.activity.stationsselect;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.nortenex.polishairpollution.database.fire.StationInfo;

import static org.junit.Assert.assertEquals;

/** The two orders of the station selection, with DistanceComparator and StationNameComparator. */
public class StationSorterTest {

    private static StationInfo station(String city, String street, Float distance) {
        StationInfo station = new StationInfo();
        station.city = city;
        station.street = street;
        station.distance = distance;
        return station;
    }

    private static List<String> names(List<StationInfo> stations) {
        List<String> names = new ArrayList<>();
        for (StationInfo station : stations)
            names.add(station.street == null ? station.city : station.city + " " + station.street);
        return names;
    }

    @Test
    public void distanceSortPutsNearestFirstAndUnknownDistancesBeforeThem() {
        List<StationInfo> stations = new ArrayList<>(Arrays.asList(station("A", null, 5000f),
                station("B", null, null), station("C", null, 300f), station("D", null, 1200f)));
        // In mode 0, B has no distance yet comes first; the rest follow in ascending order of 300,
        // 1200 and 5000.
        new StationSorter().sort(stations, 0);
        assertEquals(Arrays.asList("B", "C", "D", "A"), names(stations));
    }

    @Test
    public void nameSortUsesPolishOrderAndSkipsStreetPrefixes() {
        List<StationInfo> stations = new ArrayList<>(Arrays.asList(station("Zabrze", null, 1f),
                station("Kraków", "al. Emaus", null), station("Łódź", null, null), station("Kraków", "Dietla", null),
                station("Opole", null, null), station("Kraków", "os. Cicha", null), station("Lublin", null, null),
                station("Kraków", "Bema", null), station("Kraków", "ul. Akacjowa", null)));
        // Mode 1 compares cities with Polish collation, so Łódź falls between Lublin and Opole
        // rather than after Zabrze, where plain character order would put it. Within Kraków the
        // street prefixes "ul.", "os." and "al." are skipped, which gives Akacjowa, Bema, Cicha,
        // Dietla, Emaus. Zabrze's distance plays no part in this order.
        new StationSorter().sort(stations, 1);
        assertEquals(Arrays.asList("Kraków ul. Akacjowa", "Kraków Bema", "Kraków os. Cicha", "Kraków Dietla",
                "Kraków al. Emaus", "Lublin", "Łódź", "Opole", "Zabrze"), names(stations));
    }
}

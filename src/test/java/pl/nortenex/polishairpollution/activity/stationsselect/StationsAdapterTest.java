/*
 * Checks StationsAdapter.filterByQuery, which narrows in place the list the adapter was given. A
 * query matches a station when it appears in the city or the street after case and Polish letters
 * are folded, as the sample queries show.
 */
package pl.nortenex.polishairpollution.activity.stationsselect;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.nortenex.polishairpollution.AppTestBase;
import pl.nortenex.polishairpollution.database.fire.StationInfo;

import static org.junit.Assert.assertEquals;

public class StationsAdapterTest extends AppTestBase {

    private static StationInfo station(String city, String street) {
        StationInfo station = new StationInfo();
        station.city = city;
        station.street = street;
        return station;
    }

    private static List<String> cities(List<StationInfo> stations) {
        List<String> cities = new ArrayList<>();
        for (StationInfo station : stations)
            cities.add(station.city);
        return cities;
    }

    @Test
    public void searchIgnoresCaseAndPolishLettersInCityOrStreet() {
        List<StationInfo> shown = new ArrayList<>(Arrays.asList(station("Kraków", "ul. Dietla"),
                station("Łódź", "ul. Piotrkowska"), station("Zakopane", "ul. Krupówki"), station("Opole", null)));
        // The adapter is given the same list object the test reads, so every filter result is
        // observed through shown.
        StationsAdapter adapter = new StationsAdapter(shown, null, 1, new ArrayList<StationInfo>(), false);

        adapter.filterByQuery("lodz");
        assertEquals(Arrays.asList("Łódź"), cities(shown));
        // The item count is one more than the number of matching stations, because the adapter
        // adds one row besides them.
        assertEquals(2, adapter.getItemCount());
        // Each query filters the full set again, since Kraków is found even though the list had
        // just been cut down to Łódź.
        adapter.filterByQuery("KRAKÓW");
        assertEquals(Arrays.asList("Kraków"), cities(shown));
        // "Krupowki" matches only the street ul. Krupówki, so the match is made on the street
        // here.
        adapter.filterByQuery("Krupowki");
        assertEquals(Arrays.asList("Zakopane"), cities(shown));
        // Once folded, "ó" matches the letter o, which every city or street here contains, so all
        // four stations stay in their original order.
        adapter.filterByQuery("ó");
        assertEquals(Arrays.asList("Kraków", "Łódź", "Zakopane", "Opole"), cities(shown));
    }
}

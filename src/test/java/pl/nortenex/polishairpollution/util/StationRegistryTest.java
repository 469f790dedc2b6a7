/*
 * Checks how StationRegistry keeps its ordered list of selections, each a StationId with a type:
 * type 0 for chosen stations, 1 for forecast maps and 2 for nearest stations. setStations and
 * selectStationIds each replace only entries of their own type and leave the others in place.
 * setSelectionsFromObjects converts list row objects, and the query methods answer from that one
 * list.
 */
package pl.nortenex.polishairpollution.util;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import pl.nortenex.polishairpollution.AppPrefs;
import pl.nortenex.polishairpollution.AppTestBase;
import pl.nortenex.polishairpollution.database.fire.StationId;
import pl.nortenex.polishairpollution.database.fire.StationInfo;
import pl.nortenex.polishairpollution.pollution.StationData;
import pl.nortenex.polishairpollution.pollution.StationSummary;
import pl.nortenex.polishairpollution.util.model.FavouriteItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StationRegistryTest extends AppTestBase {

    private static final StationId GIOS_1 = new StationId("gios", 1);
    private static final StationId LOOK_11 = new StationId("look", 11);

    /** The selections as "source index/type". */
    private static List<String> selections() {
        List<String> names = new ArrayList<>();
        for (FavouriteItem item : StationRegistry.getSelections()) {
            // Formats each entry as source key, index and type, so a whole list can be compared in
            // one assertion.
            names.add(item.itemId.getKey() + " " + item.itemId.getIndex() + "/" + item.type);
        }
        return names;
    }

    private static StationInfo station(int index) {
        StationInfo station = new StationInfo();
        station.id = new StationId("gios", index);
        return station;
    }

    @Test
    public void stationAndForecastMapChoicesReplaceOnlyTheirOwnKindAndKeepTheirPlace() {
        AppPrefs.saveFavourites(Arrays.asList(new FavouriteItem(new StationId("gios", 4), 1),
                new FavouriteItem(GIOS_1, 0), new FavouriteItem(new StationId("gios", 2), 0)), context);
        // The starting order is map 4, then stations 1 and 2.
        StationRegistry.setSelections(AppPrefs.loadFavourites(context)); // as at start

        // Station 1 is not in the new set and is dropped, station 2 keeps its place and the new
        // station 3 is appended; the map entry is untouched.
        StationRegistry.setStations(Arrays.asList(station(2), station(3)));
        assertEquals(Arrays.asList("gios 4/1", "gios 2/0", "gios 3/0"), selections());
        // Map 4 is already present and keeps its place, and map 5 is appended after all entries.
        StationRegistry.selectStationIds(Arrays.asList(4, 5));
        assertEquals(Arrays.asList("gios 4/1", "gios 2/0", "gios 3/0", "gios 5/1"), selections());

        // Passing null removes every map entry.
        StationRegistry.selectStationIds(null);
        assertEquals(Arrays.asList("gios 2/0", "gios 3/0"), selections());
        // An empty station list removes every station entry, leaving nothing.
        StationRegistry.setStations(Collections.<StationInfo>emptyList());
        assertEquals(Collections.emptyList(), selections());
    }

    @Test
    public void listRowsBecomeSelectionsThatAnswerWhatIsChosen() {
        // A StationSummary becomes type 2 and a StationData type 0, a FavouriteItem is kept as it
        // is, and any other object, such as a header string, is skipped.
        StationRegistry.setSelectionsFromObjects(Arrays.<Object>asList(new StationSummary(LOOK_11),
                new StationData(GIOS_1), new FavouriteItem(new StationId("gios", 4), 1), "header"));
        assertEquals(Arrays.asList("look 11/2", "gios 1/0", "gios 4/1"), selections());

        // isSelected is true only for type 0 entries.
        assertTrue(StationRegistry.isSelected(GIOS_1));
        assertFalse(StationRegistry.isSelected(LOOK_11)); // a nearest station is not a chosen one
        assertFalse(StationRegistry.isSelected(new StationId("gios", 4)));
        // getSelectedStationIds covers entries of types 0 and 2 but not the map.
        assertEquals(new HashSet<>(Arrays.asList(GIOS_1, LOOK_11)), StationRegistry.getSelectedStationIds());

        AppSettings.setSources(Collections.singleton("gios"));
        // After sources are narrowed to gios, removeUnsourced drops the look entry and keeps the
        // order of the rest.
        StationRegistry.removeUnsourced();
        assertEquals(Arrays.asList("gios 1/0", "gios 4/1"), selections());
    }
}

/*
 * Checks how PendingRecords merges a new list of nearest stations into the list's rows. Nearest
 * summaries sit at the top, ahead of the chosen station's data row and a map item, and stations
 * that are already chosen are left out. Each sync returns the stations whose rows were removed.
 * getInsertIndex is static, so it is read right after each sync.
 */
package pl.nortenex.polishairpollution.list;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pl.nortenex.polishairpollution.AppTestBase;
import pl.nortenex.polishairpollution.database.fire.StationId;
import pl.nortenex.polishairpollution.pollution.StationData;
import pl.nortenex.polishairpollution.pollution.StationSummary;
import pl.nortenex.polishairpollution.util.StationRegistry;
import pl.nortenex.polishairpollution.util.model.FavouriteItem;

import static org.junit.Assert.assertEquals;

public class PendingRecordsTest extends AppTestBase {

    private static final StationId A = new StationId("gios", 1);
    private static final StationId B = new StationId("gios", 2);
    private static final StationId C = new StationId("look", 11);
    private static final StationId D = new StationId("look", 12);

    @Test
    public void nearestStationsReplaceTheOldOnesAtTheTopAndSkipChosenStations() {
        // B is chosen in the registry, so its summary is skipped whenever it is offered as a
        // nearest station.
        StationRegistry.addSelection(B);
        StationData chosen = new StationData(B);
        FavouriteItem map = new FavouriteItem(new StationId("gios", 4), 1);
        List<Object> rows = new ArrayList<>(Arrays.asList(new StationSummary(A), chosen, map));

        // A is gone from the nearest ones and its listener can go; B is already chosen.
        assertEquals(Collections.singleton(A), new PendingRecords(rows).syncList(Arrays.asList(
                new StationSummary(C), new StationSummary(B), new StationSummary(D))));
        // C and D take A's place at the top, and B's data row and the map row keep their order
        // after them.
        assertEquals(Arrays.asList(new StationSummary(C), new StationSummary(D), chosen, map), rows);
        assertEquals(1, PendingRecords.getInsertIndex()); // the last nearest row carries the footer

        // syncOne with only D removes C, and the insert index drops to 0 because D is now the only
        // nearest row.
        assertEquals(Collections.singleton(C), new PendingRecords(rows).syncOne(new StationSummary(D)));
        assertEquals(Arrays.asList(new StationSummary(D), chosen, map), rows);
        assertEquals(0, PendingRecords.getInsertIndex());

        assertEquals(Collections.singleton(D), new PendingRecords(rows).syncOne(new StationSummary(B)));
        // Offering only the chosen B removes D and leaves no nearest rows, just the data row and
        // the map row.
        assertEquals(Arrays.asList(chosen, map), rows);
    }
}

/*
 * Checks that MeasurementsSync, LocationsSync and StationSetListener, each used as an
 * AnonymousAuthenticator, deliver every station only once when ensureSignedIn is called twice on
 * the same activity. The callbacks record delivered ids in a shared list, which signInTwice sorts
 * and turns into text for the comparison. For the measurement stream the looper is idled between
 * the two sign-ins, so the first has finished; the other two listeners are signed in back to back.
 */
package pl.nortenex.polishairpollution.database.fire.listeners;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import pl.nortenex.polishairpollution.AppTestBase;
import pl.nortenex.polishairpollution.database.fire.Location;
import pl.nortenex.polishairpollution.database.fire.StationId;
import pl.nortenex.polishairpollution.database.fire.StationInfo;
import pl.nortenex.polishairpollution.database.fire.StationMeasurements;
import pl.nortenex.polishairpollution.util.AppSettings;

import static org.junit.Assert.assertEquals;

/** A second sign-in of each database listener delivers each station once, as the first did. */
public class RepeatedSignInTest extends AppTestBase {

    // The ids the listeners deliver, sorted, for the sample database (gios 1-3, look 11-12).
    private final List<String> delivered = new ArrayList<>();

    private String signInTwice(AnonymousAuthenticator sync, boolean idleBetween) {
        AppSettings.setSources(new HashSet<>(Arrays.asList("gios", "look")));
        // A bare Activity is built to serve as the argument to ensureSignedIn.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        sync.ensureSignedIn(activity);
        if (idleBetween)
            idle();
        sync.ensureSignedIn(activity);
        idle();
        // Sorting makes the text independent of the order in which the callbacks arrive.
        Collections.sort(delivered);
        return delivered.toString();
    }

    @Test
    public void aSecondSignInOfTheMeasurementsStreamAddsNoStationTwice() {
        MeasurementsSync sync = new MeasurementsSync(new MeasurementsSync.MeasurementCallback() {
            // Only onAdded records ids, so updates on the second sign-in are ignored and only a
            // second add of a station would show up as a duplicate.
            public void onAdded(StationMeasurements measurements) { delivered.add(measurements.id.toString()); }
            public void onUpdated(StationMeasurements measurements) { }
            public void onIndexChanged(StationId stationId) { }
        }, null);
        assertEquals("[0:1, 0:2, 0:3, 1:11, 1:12]", signInTwice(sync, true));
    }

    @Test
    public void aRepeatedSignInReplacesTheLocationListeners() {
        LocationsSync sync = new LocationsSync(locations -> {
            for (Location location : locations)
                delivered.add(location.id.toString());
        });
        assertEquals("[0:1, 0:2, 0:3, 1:11, 1:12]", signInTwice(sync, false));
    }

    @Test
    public void aRepeatedSignInReplacesTheStationSetListeners() {
        StationSetListener sync = new StationSetListener(new AbstractStationSync.StationListener() {
            public void onMeasurements(StationId sid, StationMeasurements sm) { delivered.add("latest " + sid); }
            public void onStationInfo(StationInfo si) { delivered.add("station " + si.id); }
        }, new HashSet<>(Arrays.asList(new StationId("gios", 1), new StationId("look", 12))), true);
        assertEquals("[latest 0:1, latest 1:12, station 0:1, station 1:12]", signInTwice(sync, false));
    }
}

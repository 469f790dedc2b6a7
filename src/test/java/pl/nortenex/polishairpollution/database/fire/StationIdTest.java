package pl.nortenex.polishairpollution.database.fire;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.nortenex.polishairpollution.AppTestBase;
import pl.nortenex.polishairpollution.database.fire.listeners.AbstractStationSync;
import pl.nortenex.polishairpollution.database.fire.listeners.AnonymousAuthenticator;
import pl.nortenex.polishairpollution.database.fire.listeners.LocationsSync;
import pl.nortenex.polishairpollution.database.fire.listeners.MeasurementsSync;
import pl.nortenex.polishairpollution.database.fire.listeners.StationSetListener;
import pl.nortenex.polishairpollution.util.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class StationIdTest extends AppTestBase {

    @Test
    public void parseReadsTheMarkerTitleThatToStringWrites() {
        StationId look = new StationId("look", 42);
        assertEquals("1:42", look.toString());
        StationId parsed = StationId.parse(look.toString());
        assertEquals(DataSource.LOOK, parsed.getSource());
        assertEquals(42, parsed.getIndex());
        assertEquals(look, parsed);
        assertEquals(new StationId(DataSource.GIOS, 7), StationId.parse("0:7"));
    }

    @Test
    public void idsMatchOnSourceAndIndex() {
        Set<StationId> ids = new HashSet<>();
        ids.add(new StationId("gios", 5));
        assertTrue(ids.contains(new StationId(DataSource.GIOS, 5)));
        assertFalse(ids.contains(new StationId("look", 5)));
        assertFalse(ids.contains(new StationId("gios", 6)));
        assertNotEquals(new StationId("look", 5), new StationId("gios", 5));
        // Any key but "look" is GIOS, and it is written back as "gios".
        assertEquals(new StationId("gios", 5), new StationId((String) null, 5));
        assertEquals("gios", new StationId("other", 5).getKey());
        assertEquals("look", new StationId("look", 5).getKey());
    }

    @Test
    public void anIdSavedWithItsIndexAloneIsAGiosId() {
        assertEquals("0:7", new StationId(7).toString());
    }

    // The ids the listeners deliver, sorted, for the sample database (gios 1-3, look 11-12).
    private final List<String> delivered = new ArrayList<>();

    private String signInTwice(AnonymousAuthenticator sync, boolean idleBetween) {
        AppSettings.setSources(new HashSet<>(Arrays.asList("gios", "look")));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        sync.ensureSignedIn(activity);
        if (idleBetween)
            idle();
        sync.ensureSignedIn(activity);
        idle();
        Collections.sort(delivered);
        return delivered.toString();
    }

    @Test
    public void aSecondSignInOfTheMeasurementsStreamAddsNoStationTwice() {
        MeasurementsSync sync = new MeasurementsSync(new MeasurementsSync.MeasurementCallback() {
            public void onAdded(StationMeasurements measurements) { delivered.add(measurements.id.toString()); }
            public void onUpdated(StationMeasurements measurements) { }
            public void onIndexChanged(int index) { }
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

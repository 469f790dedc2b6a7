package pl.nortenex.polishairpollution.database.fire.listeners;

import com.google.firebase.h.b_2;
import com.google.firebase.h.c_2;
import com.google.firebase.h.e_2;
import com.google.firebase.h.o;

import pl.nortenex.polishairpollution.AirPollutionApplication;
import pl.nortenex.polishairpollution.database.fire.StationId;
import pl.nortenex.polishairpollution.database.fire.StationInfo;
import pl.nortenex.polishairpollution.database.fire.StationMeasurements;
import pl.nortenex.polishairpollution.util.StationRegistry;

/**
 * Subclasses must set listener before any snapshot arrives, since the handlers call it without a
 * null check.
 */
public abstract class AbstractStationSync extends AnonymousAuthenticator {

    StationListener listener;

    public interface StationListener {
        void onMeasurements(StationId sid, StationMeasurements sm);

        void onStationInfo(StationInfo si);
    }

    o measurementsListener = new o() {
        @Override
        public void a(b_2 dataSnapshot) {
            handleMeasurements(dataSnapshot);
        }

        @Override
        public void a(c_2 databaseError) {
            databaseError.b();
        }
    };
    o stationInfoListener = new o() {
        @Override
        public void a(b_2 dataSnapshot) {
            handleStationInfo(dataSnapshot);
        }

        @Override
        public void a(c_2 databaseError) {
            databaseError.b();
        }
    };

    AbstractStationSync() {
    }

    private void handleMeasurements(b_2 dataSnapshot) {
        StationMeasurements sm = dataSnapshot.a(StationMeasurements.class);
        // Parsed even when sm is null, so the listener receives the id along with null
        // measurements.
        StationId sid = parseStationId(dataSnapshot);
        if (sm != null) {
            sm.id = sid;
        }

        listener.onMeasurements(sid, sm);
    }

    /**
     * Chains the section, the source key and the index in that order, e.g. "latest", "gios", "42".
     */
    e_2 buildReference(String section, StationId sid) {
        e_2 ls = AirPollutionApplication.databaseRoot.b(section).b(sid.getKey()).b(String.valueOf(sid.getIndex()));
        return ls;
    }

    /**
     * The snapshot's b() value must be an integer index, otherwise NumberFormatException
     * propagates to the caller.
     */
    StationId parseStationId(b_2 dataSnapshot) {
        int index = Integer.valueOf(dataSnapshot.b());
        String srcKey = dataSnapshot.c().d().c();
        StationId sid = new StationId(srcKey, index);
        return sid;
    }

    void handleStationInfo(b_2 dataSnapshot) {
        StationInfo si = dataSnapshot.a(StationInfo.class);
        if (si != null) {
            si.id = parseStationId(dataSnapshot);
            // Registered before notifying, so the listener finds the station in StationRegistry. A
            // null si is still forwarded.
            StationRegistry.putStation(si);
        }

        listener.onStationInfo(si);
    }

}

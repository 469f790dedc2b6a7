/*
 * Keeps value listeners on a chosen set of stations: latest/<source>/<index> for measurements, and
 * stations/<source>/<index> for station info when withStations is true. Events are handled by the
 * parent class. Ids arrive through setStations or addStation(s): setStations attaches nothing on
 * its first call and leaves that to onSignedIn, while addStation attaches at once. removeStations
 * detaches latest listeners, and detachAll detaches everything and forgets the ids.
 */
package pl.nortenex.polishairpollution.database.fire.listeners;

import com.google.firebase.database.DatabaseReference;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.nortenex.polishairpollution.database.fire.StationId;

/**
 * latestRefs holds one "latest" reference per id. stationRefs holds the "stations" references,
 * which are tracked only for detachAll.
 */
public class StationSetSync extends AbstractStationSync {
    /**
     * When false, no station-info listener is ever attached.
     */
    private boolean withStations;
    /**
     * Null until the first setStations or addStation, and null again after detachAll. After
     * setStations it is the caller's own set object, which addStation then adds to.
     */
    private Set<StationId> stationIds;
    private Map<StationId, DatabaseReference> latestRefs;
    private Set<DatabaseReference> stationRefs;

    public StationSetSync(StationListener stationListener, boolean withStations) {
        this.listener = stationListener;
        this.withStations = withStations;
        latestRefs = new HashMap<>();
        stationRefs = new HashSet<>();
    }

    private void subscribeLatest(Set<StationId> stationIds) {
        for (StationId sid : stationIds) {
            DatabaseReference ref = buildReference("latest", sid);
            latestRefs.put(sid, ref);
            // Replaces any earlier entry for the id without detaching it, so callers pass only new
            // ids; setStations passes the difference from the previous set.
            ref.addValueEventListener(measurementsListener);
        }
    }

    /**
     * Attaches only ids without an entry in latestRefs, so repeated sign-ins do not attach the
     * same id twice.
     */
    private void subscribeMissingLatest() {
        if (stationIds != null && stationIds.size() > 0) {
            for (StationId sid : stationIds) {
                DatabaseReference ref = latestRefs.get(sid);
                if (ref == null) {
                    ref = buildReference("latest", sid);
                    latestRefs.put(sid, ref);
                    ref.addValueEventListener(measurementsListener);
                }
            }
        }
    }

    private void subscribeStations() {
        if (stationIds != null && stationIds.size() > 0) {
            for (StationId sid : stationIds) {
                DatabaseReference ref = buildReference("stations", sid);
                stationRefs.add(ref);
                ref.addValueEventListener(stationInfoListener);
            }
        }
    }

    @Override
    protected void onSignedIn() {
        // Without a listener nothing is attached, because the parent's handlers call it on every
        // event.
        if (listener != null) {
            subscribeMissingLatest();
            if (withStations) {
                subscribeStations();
            }
        }
    }

    public void addStations(List<StationId> stationIds) {
        for (StationId sid : stationIds) {
            addStation(sid);
        }
    }

    public void setStations(Set<StationId> stationIds) {
        // Example: with {A, B} held and {B, C} passed, A's latest listener is removed and C's is
        // attached. An equal set does nothing, and station-info listeners are not changed here.
        if (!stationIds.equals(this.stationIds)) {
            Set<StationId> additions = new HashSet<>(stationIds);
            if (this.stationIds != null) {
                Set<StationId> removals = new HashSet<>(this.stationIds);
                removals.removeAll(stationIds);
                removeStations(removals);
                additions.removeAll(this.stationIds);
                subscribeLatest(additions);
            }
            this.stationIds = stationIds;
        }
    }

    public void addStation(StationId sid) {
        if (stationIds == null) {
            stationIds = new HashSet<>();
        }
        // An id already held is skipped, including one stored by setStations but not yet attached
        // by onSignedIn.
        if (!stationIds.contains(sid)) {
            DatabaseReference ref = buildReference("latest", sid);
            latestRefs.put(sid, ref);
            ref.addValueEventListener(measurementsListener);
            if (withStations) {
                ref = buildReference("stations", sid);
                stationRefs.add(ref);
                ref.addValueEventListener(stationInfoListener);
            }
            stationIds.add(sid);
        }
    }

    /**
     * Only latest listeners are removed; station-info listeners stay until detachAll, and the ids
     * stay in stationIds.
     */
    public void removeStations(Set<StationId> stationIds) {
        DatabaseReference ref;
        for (StationId sid : stationIds) {
            ref = latestRefs.get(sid);
            if (ref != null) {
                ref.removeEventListener(measurementsListener);
                latestRefs.remove(sid);
            }
        }
    }

    public void detachAll() {
        if (stationRefs != null) {
            for (DatabaseReference ref : stationRefs) {
                ref.removeEventListener(stationInfoListener);
            }
            stationRefs.clear();
        }
        if (!latestRefs.isEmpty()) {
            for (DatabaseReference ref : latestRefs.values()) {
                ref.removeEventListener(measurementsListener);
            }
            latestRefs.clear();
        }
        // With ids null, the next setStations only stores its set, and listeners come back on the
        // next onSignedIn or addStation.
        stationIds = null;
    }

}

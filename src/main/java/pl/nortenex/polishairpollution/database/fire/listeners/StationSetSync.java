package pl.nortenex.polishairpollution.database.fire.listeners;

import com.google.firebase.database.DatabaseReference;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.nortenex.polishairpollution.database.fire.StationId;

/**
 * listeners holds one "latest" reference per id. stationListeners holds the "stations" references,
 * which are tracked only for detachAll.
 */
public class StationSetSync extends AbstractStationSync {
    private boolean withStations;
    private Set<StationId> stationIds;
    private Map<StationId, DatabaseReference> listeners;
    private Set<DatabaseReference> stationListeners;

    public StationSetSync(StationListener l, boolean withStations) {
        this.listener = l;
        this.withStations = withStations;
        listeners = new HashMap<>();
        stationListeners = new HashSet<>();
    }

    private void subscribeLatest(Set<StationId> stationIds) {
        for (StationId c : stationIds) {
            DatabaseReference ls = buildReference("latest", c);
            listeners.put(c, ls);
            ls.addValueEventListener(measurementsListener);
        }
    }

    /**
     * Only ids without a stored reference are subscribed, so repeated sign-ins do not double the
     * latest listener.
     */
    private void subscribeMissingLatest() {
        if (stationIds != null && stationIds.size() > 0) {
            for (StationId c : stationIds) {
                DatabaseReference ref = listeners.get(c);
                if (ref == null) {
                    ref = buildReference("latest", c);
                    listeners.put(c, ref);
                    ref.addValueEventListener(measurementsListener);
                }
            }
        }
    }

    private void subscribeStations() {
        if (stationIds != null && stationIds.size() > 0) {
            for (StationId c : stationIds) {
                DatabaseReference ls = buildReference("stations", c);
                stationListeners.add(ls);
                ls.addValueEventListener(stationInfoListener);
            }
        }
    }

    @Override
    protected void onSignedIn() {
        if (listener != null) {
            subscribeMissingLatest();
            if (withStations) {
                subscribeStations();
            }
        }
    }

    public void addStations(List<StationId> stationIds) {
        for (StationId c : stationIds) {
            addStation(c);
        }
    }

    /**
     * The first call only stores the set, and its subscriptions come from onSignedIn. Later calls
     * detach removed ids and subscribe new ones. The set is kept by reference and must not be
     * null.
     */
    public void setStations(Set<StationId> stationIds) {
        if (!stationIds.equals(this.stationIds)) {
            Set<StationId> additions = new HashSet<>(stationIds);
            if (this.stationIds != null) {
                // Computed from the old set before that set is replaced.
                Set<StationId> removals = new HashSet<>(this.stationIds);
                removals.removeAll(stationIds);
                removeStations(removals);
                additions.removeAll(this.stationIds);
                subscribeLatest(additions);
            }
            this.stationIds = stationIds;
        }
    }

    /**
     * Subscribes at once without waiting for sign-in. Ids already present, judged by equals and
     * hashCode, are ignored.
     */
    public void addStation(StationId sid) {
        if (stationIds == null) {
            stationIds = new HashSet<>();
        }
        if (!stationIds.contains(sid)) {
            DatabaseReference ref = buildReference("latest", sid);
            listeners.put(sid, ref);
            ref.addValueEventListener(measurementsListener);
            if (withStations) {
                ref = buildReference("stations", sid);
                stationListeners.add(ref);
                ref.addValueEventListener(stationInfoListener);
            }
            stationIds.add(sid);
        }
    }

    /**
     * Ids without a latest reference are skipped.
     */
    public void removeStations(Set<StationId> stationIds) {
        DatabaseReference ref;
        for (StationId c : stationIds) {
            ref = listeners.get(c);
            if (ref != null) {
                ref.removeEventListener(measurementsListener);
                listeners.remove(c);
            }
        }
    }

    /**
     * Resetting stationIds to null makes the next setStations count as a first call.
     */
    public void detachAll() {
        if (stationListeners != null) {
            for (DatabaseReference ref : stationListeners) {
                ref.removeEventListener(stationInfoListener);
            }
            stationListeners.clear();
        }
        if (!listeners.isEmpty()) {
            for (DatabaseReference ref : listeners.values()) {
                ref.removeEventListener(measurementsListener);
            }
            listeners.clear();
        }
        stationIds = null;
    }

}

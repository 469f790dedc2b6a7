package pl.nortenex.polishairpollution.database.fire.listeners;

import com.google.firebase.h.e_2;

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
    private Map<StationId, e_2> listeners;
    private Set<e_2> stationListeners;

    public StationSetSync(StationListener l, boolean withStations) {
        this.listener = l;
        this.withStations = withStations;
        listeners = new HashMap<>();
        stationListeners = new HashSet<>();
    }

    private void subscribeLatest(Set<StationId> stationIds) {
        for (StationId c : stationIds) {
            e_2 ls = buildReference("latest", c);
            listeners.put(c, ls);
            ls.b(measurementsListener);
        }
    }

    /**
     * Only ids without a stored reference are subscribed, so repeated sign-ins do not double the
     * latest listener.
     */
    private void subscribeMissingLatest() {
        if (stationIds != null && stationIds.size() > 0) {
            for (StationId c : stationIds) {
                e_2 ref = listeners.get(c);
                if (ref == null) {
                    ref = buildReference("latest", c);
                    listeners.put(c, ref);
                    ref.b(measurementsListener);
                }
            }
        }
    }

    private void subscribeStations() {
        if (stationIds != null && stationIds.size() > 0) {
            for (StationId c : stationIds) {
                e_2 ls = buildReference("stations", c);
                stationListeners.add(ls);
                ls.a(stationInfoListener);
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
            e_2 ref = buildReference("latest", sid);
            listeners.put(sid, ref);
            ref.b(measurementsListener);
            if (withStations) {
                ref = buildReference("stations", sid);
                stationListeners.add(ref);
                ref.a(stationInfoListener);
            }
            stationIds.add(sid);
        }
    }

    /**
     * Ids without a latest reference are skipped.
     */
    public void removeStations(Set<StationId> stationIds) {
        e_2 ref;
        for (StationId c : stationIds) {
            ref = listeners.get(c);
            if (ref != null) {
                ref.c(measurementsListener);
                listeners.remove(c);
            }
        }
    }

    /**
     * Resetting stationIds to null makes the next setStations count as a first call.
     */
    public void detachAll() {
        if (stationListeners != null) {
            for (e_2 ref : stationListeners) {
                ref.c(stationInfoListener);
            }
            stationListeners.clear();
        }
        if (!listeners.isEmpty()) {
            for (e_2 ref : listeners.values()) {
                ref.c(measurementsListener);
            }
            listeners.clear();
        }
        stationIds = null;
    }

}

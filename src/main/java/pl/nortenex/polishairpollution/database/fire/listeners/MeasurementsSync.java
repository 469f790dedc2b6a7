/*
 * Streams the latest measurements of every station in each configured source, through one child
 * listener on latest/<source> per source. Each added or changed child is mapped to
 * StationMeasurements and passed to the callback; a removed child is reported by its station id.
 * Listening starts from onSignedIn, so callers go through signIn or ensureSignedIn, and
 * stopListening detaches it. The listening flag keeps a repeated sign-in from attaching twice.
 */
package pl.nortenex.polishairpollution.database.fire.listeners;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import pl.nortenex.polishairpollution.AirPollutionApplication;
import pl.nortenex.polishairpollution.database.fire.StationId;
import pl.nortenex.polishairpollution.database.fire.StationMeasurements;
import pl.nortenex.polishairpollution.util.AppSettings;

public class MeasurementsSync extends AbstractStationSync {

    public interface MeasurementCallback {

        void onAdded(StationMeasurements measurements);

        void onUpdated(StationMeasurements measurements);

        void onIndexChanged(StationId stationId);
    }

    /**
     * callback receives every event; subscriptions holds each reference the child listener was
     * attached to, so it can be detached later.
     */
    private MeasurementCallback callback;
    private List<DatabaseReference> subscriptions;
    /**
     * Created once and reused, so stopListening removes the same object that was attached.
     */
    private ChildEventListener latestListener;
    private boolean listening;

    public MeasurementsSync(MeasurementCallback callback, StationListener listener) {
        this.callback = callback;
        this.listener = listener;
        subscriptions = new ArrayList<>();
    }

    /**
     * With sources null or empty nothing is attached, yet startListening still marks the sync as
     * listening.
     */
    private void attachListeners(String root, ChildEventListener listener, List<DatabaseReference> subscriptions) {
        Set<String> sources = AppSettings.sources;
        if (sources != null && sources.size() > 0) {
            for (String src : AppSettings.sources) {
                DatabaseReference ref = AirPollutionApplication.databaseRoot.child(root).child(src);
                ref.addChildEventListener(listener);
                subscriptions.add(ref);
            }
        }
    }

    /**
     * Returns null when the child has no value; when the child's key is not an integer, the object
     * comes back with a null id.
     */
    private StationMeasurements handleMeasurements(DataSnapshot dataSnapshot) {
        StationMeasurements sm = dataSnapshot.getValue(StationMeasurements.class);
        if (sm != null) {
            try {
                sm.id = parseStationId(dataSnapshot);
            } catch (NumberFormatException e) {
            }
        }
        return sm;
    }

    private void startListening() {
        if (latestListener == null) {
            latestListener = new ChildEventListener() {
                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null) {
                        try {
                            // The parse only serves to reject a child whose key is not an integer;
                            // such a removal is dropped.
                            int index = Integer.valueOf(dataSnapshot.getKey());
                            callback.onIndexChanged(parseStationId(dataSnapshot));
                        } catch (NumberFormatException e) {
                        }
                    }
                }

                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                    // Firebase also delivers each existing child through onChildAdded when the
                    // listener is attached, so the callback first sees the whole current set this
                    // way. A null result is passed on unchanged.
                    StationMeasurements sm = handleMeasurements(dataSnapshot);
                    callback.onAdded(sm);
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {

                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                    StationMeasurements sm = handleMeasurements(dataSnapshot);
                    callback.onUpdated(sm);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
        }
        attachListeners("latest", latestListener, subscriptions);

        listening = true;
    }

    @Override
    protected void onSignedIn() {
        // A repeated sign-in while listening would attach latestListener to every source again.
        if (callback != null && !listening) {
            startListening();
        }
    }

    public boolean isListening() {
        return listening;
    }

    /**
     * Removes the listener from each recorded reference and clears the flag, so the next
     * onSignedIn attaches again.
     */
    public void stopListening() {
        if (!subscriptions.isEmpty()) {
            for (DatabaseReference dbRef : subscriptions) {
                dbRef.removeEventListener(latestListener);
            }
        }
        listening = false;
    }

}

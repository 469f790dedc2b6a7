package pl.nortenex.polishairpollution.database.fire.listeners;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import pl.nortenex.polishairpollution.AirPollutionApplication;
import pl.nortenex.polishairpollution.database.fire.Location;
import pl.nortenex.polishairpollution.database.fire.StationId;
import pl.nortenex.polishairpollution.util.AppSettings;

public class LocationsSync extends AnonymousAuthenticator {

    private List<DatabaseReference> subscriptions;
    private LocationsCallback callback;
    private ValueEventListener locationsListener;

    public interface LocationsCallback {

        void onLocationsLoaded(List<Location> locations);

    }

    public LocationsSync(LocationsCallback callback) {
        this.callback = callback;
        subscriptions = new ArrayList<>();
    }

    /**
     * Each child becomes a Location whose id takes its source key from the outer snapshot's getKey()
     * and its index from the child's getKey(). E.g. outer "look" with child "7" gives LOOK and 7. An
     * empty result is not reported, and a non-integer child key throws NumberFormatException.
     */
    private void handleLocations(DataSnapshot dataSnapshot) {
        List<Location> list = new ArrayList<>();
        Iterable<DataSnapshot> iter = dataSnapshot.getChildren();
        for (DataSnapshot ds : iter) {
            Location location = ds.getValue(Location.class);
            if (location != null) {
                int index = Integer.valueOf(ds.getKey());
                String key = dataSnapshot.getKey();
                location.id = new StationId(key, index);
                list.add(location);
            }
        }
        if (list.size() > 0) {
            callback.onLocationsLoaded(list);
        }
    }

    /**
     * Adds one reference per source. With null sources nothing is subscribed.
     */
    private void subscribe(String node, ValueEventListener listener, List<DatabaseReference> subscriptions) {
        Set<String> sources = AppSettings.sources;
        if (sources != null) {
            for (String src : sources) {
                DatabaseReference ref = AirPollutionApplication.databaseRoot.child(node).child(src);
                ref.addValueEventListener(listener);
                subscriptions.add(ref);
            }
        }
    }

    @Override
    protected void onSignedIn() {
        startListening();
    }

    public void startListening() {
        String locationsRef = "locations";
        // A repeated sign-in or start replaces the listeners of the earlier one.
        stopListening();
        locationsListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                handleLocations(dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                databaseError.toException();
            }
        };
        subscribe(locationsRef, locationsListener, subscriptions);
    }

    /**
     * Detaches what startListening attached; the owner calls it once it no longer needs locations.
     */
    public void stopListening() {
        for (DatabaseReference ref : subscriptions) {
            ref.removeEventListener(locationsListener);
        }
        subscriptions.clear();
    }

}

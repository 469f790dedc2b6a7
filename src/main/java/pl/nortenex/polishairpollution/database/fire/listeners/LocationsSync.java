package pl.nortenex.polishairpollution.database.fire.listeners;

import com.google.firebase.h.b_2;
import com.google.firebase.h.c_2;
import com.google.firebase.h.e_2;
import com.google.firebase.h.o;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import pl.nortenex.polishairpollution.AirPollutionApplication;
import pl.nortenex.polishairpollution.database.fire.Location;
import pl.nortenex.polishairpollution.database.fire.StationId;
import pl.nortenex.polishairpollution.util.AppSettings;

public class LocationsSync extends AnonymousAuthenticator {

    private List<e_2> subscriptions;
    private LocationsCallback callback;

    public interface LocationsCallback {

        void onLocations(List<Location> l);

    }

    public LocationsSync(LocationsCallback callback) {
        this.callback = callback;
        subscriptions = new ArrayList<>();
    }

    /**
     * Each child becomes a Location whose id takes its source key from the outer snapshot's b()
     * and its index from the child's b(). E.g. outer "look" with child "7" gives LOOK and 7. An
     * empty result is not reported, and a non-integer child key throws NumberFormatException.
     */
    private void handleLocations(b_2 dataSnapshot) {
        List<Location> list = new ArrayList<>();
        Iterable<b_2> iter = dataSnapshot.a();
        for (b_2 ds : iter) {
            Location l = ds.a(Location.class);
            if (l != null) {
                int index = Integer.valueOf(ds.b());
                String key = dataSnapshot.b();
                l.id = new StationId(key, index);
                list.add(l);
            }
        }
        if (list.size() > 0) {
            callback.onLocations(list);
        }
    }

    /**
     * Adds one reference per source. With null sources nothing is subscribed.
     */
    private void subscribe(String node, o listener, List<e_2> subscriptions) {
        Set<String> sources = AppSettings.sources;
        if (sources != null) {
            for (String src : sources) {
                e_2 ref = AirPollutionApplication.databaseRoot.b(node).b(src);
                ref.a(listener);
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
        subscribe(locationsRef, new o() {
            @Override
            public void a(b_2 dataSnapshot) {
                handleLocations(dataSnapshot);
            }

            @Override
            public void a(c_2 databaseError) {
                databaseError.b();
            }
        }, subscriptions);
    }

}

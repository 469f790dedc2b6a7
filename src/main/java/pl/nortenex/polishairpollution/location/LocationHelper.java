package pl.nortenex.polishairpollution.location;

import android.app.Activity;
import android.location.Location;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.List;
import java.util.Map;

import pl.nortenex.polishairpollution.database.fire.listeners.LocationsSync;

public class LocationHelper {

    /**
     * Requests the last known location.
     *
     * @param activity  the activity
     * @param onSuccess the listener receiving the location
     */
    public void requestLastLocation(Activity activity, OnSuccessListener<Location> onSuccess) {
        LocationServices.getFusedLocationProviderClient(activity).getLastLocation().addOnSuccessListener(activity, onSuccess);
    }

    /**
     * Loads the stations from the database.
     *
     * @param activity the activity
     * @param callback the callback
     */
    public void loadStations(Activity activity, LocationsSync.LocationsCallback callback) {
        new LocationsSync(callback).ensureSignedIn(activity);
    }

    /**
     * Keys are distances in metres from location to each station. Two stations at exactly the same
     * float distance share a key, so the later one replaces the earlier.
     */
    public void fillDistanceMap(Location location, List<pl.nortenex.polishairpollution.database.fire.Location> stations,
            Map<Float, pl.nortenex.polishairpollution.database.fire.Location> map) {
        // A null location leaves the map unchanged. Otherwise stations must not be null.
        if (location != null) {
            for (pl.nortenex.polishairpollution.database.fire.Location station : stations) {
                map.put(location.distanceTo(station.getAndrLocation()), station);
            }
        }
    }
}

package pl.nortenex.polishairpollution.location;

import android.app.Activity;
import android.location.Location;
import android.support.v4.app.Fragment;

import com.google.android.gms.tasks.OnSuccessListener;

import java.util.SortedMap;
import java.util.TreeMap;

import pl.nortenex.polishairpollution.util.AppSettings;

/**
 * Calculates the distances from the current location to the stations, if the location permission
 * is granted.
 */
public class LocationStationsUpdater {
    /**
     * Set only from a non-null location whose coordinates differ from the previous one.
     */
    private Location lastLocation;

    /**
     * Location helper is used for getting the last location and loading stations from the
     * database.
     */
    private LocationHelper locationHelper = new LocationHelper();

    /**
     * Returns the last location.
     *
     * @return the last location
     */
    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Requests the stations sorted by their distance from the current location.
     * If the location has not changed, the callback is told so instead.
     *
     * @param activity the activity
     * @param fragment the fragment
     * @param callback the callback
     */
    public void requestStations(Activity activity, Fragment fragment, StationsCallback callback) {
        PermissionHelper permissionHelper = new PermissionHelper();
        // Passing false means this never prompts. Nothing happens at all unless a location
        // permission is already granted.
        if (permissionHelper.hasLocationPermission(activity, fragment, false)) {
            // get current location and compute stationsList for this location
            locationHelper = new LocationHelper();
            // Shared by every loadStations callback below. TreeMap keeps the stations in ascending
            // distance.
            final TreeMap<Float, pl.nortenex.polishairpollution.database.fire.Location> stationsByDistance = new TreeMap<>();
            OnSuccessListener<Location> listener = new OnSuccessListener<Location>() {
                // Counts loadStations callbacks. The map is delivered only when this equals the
                // number of sources exactly, so extra callbacks never deliver it again.
                private int loaded = 0;
                @Override
                public void onSuccess(Location myLoc) {
                    // A null location produces no callback at all.
                    if (myLoc != null) {
                        // Compares coordinates for exact equality. Any tiny change counts as a new
                        // location and reloads the stations.
                        if (lastLocation != null && myLoc.getLatitude() == lastLocation.getLatitude() &&
                                myLoc.getLongitude() == lastLocation.getLongitude()) {
                            callback.onLocationUnchanged();
                            return;
                        }
                        // Stored before the stations load, so a second request with the same fix
                        // reports it as unchanged even if the first load has not finished.
                        lastLocation = myLoc;
                        locationHelper.loadStations(activity, (stations) -> {
                            locationHelper.fillDistanceMap(myLoc, stations, stationsByDistance);

                            // the map is complete once the stations of every source are loaded
                            loaded++;
                            if (loaded == AppSettings.sources.size()) {
                                callback.onStationsLoaded(stationsByDistance);
                            }
                        });
                    }
                }
            };
            locationHelper.requestLastLocation(activity, listener);
        }
    }

    public interface StationsCallback {
        void onStationsLoaded(SortedMap<Float, pl.nortenex.polishairpollution.database.fire.Location> stations);
        void onLocationUnchanged();
    }
}

/*
 * Database-mapped map point: lat and lng are stored, while the station id and the Android Location
 * and LatLng views are excluded from mapping. Each view is built from lat and lng on its first
 * request and then cached. Changing lat or lng afterwards leaves an already built view unchanged.
 */
package pl.nortenex.polishairpollution.database.fire;

import android.support.annotation.Keep;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.Exclude;

@Keep
public class Location {
    @Exclude
    public StationId id;
    public double lat;
    public double lng;
    @Exclude
    private android.location.Location andrLocation;
    @Exclude
    private LatLng latLng;

    public Location() {
    }

    public android.location.Location getAndrLocation() {
        if (andrLocation == null) {
            andrLocation = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
            andrLocation.setLatitude(lat);
            andrLocation.setLongitude(lng);
        }
        return andrLocation;
    }

    public LatLng getLatLng() {
        if (latLng == null) {
            latLng = new LatLng(lat, lng);
        }
        return latLng;
    }

    @Override
    public String toString() {
        return "Location{" +
                "id=" + id +
                ", lat=" + lat +
                ", lng=" + lng +
                '}';
    }
}

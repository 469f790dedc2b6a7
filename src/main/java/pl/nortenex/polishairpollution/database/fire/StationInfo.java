/*
 * Station description mapped from the database: city, street, province, position and a pro flag.
 * id, distance, the cached location and selection are excluded from mapping and set by app code.
 * Distance feeds DistanceComparator and the km label, and getSingleLineName gives the one-line
 * display form.
 */
package pl.nortenex.polishairpollution.database.fire;

import android.support.annotation.Keep;

import com.google.firebase.database.Exclude;

@Keep
public class StationInfo {
    public String city;
    public String street;
    public int provinceId;
    public double lat;
    public double lng;
    public boolean isPro;
    @Exclude
    public StationId id;
    @Exclude
    public Float distance;
    @Exclude
    private android.location.Location location;
    @Exclude
    private boolean isSelected;

    public StationInfo() {
        // Default constructor required for calls to DataSnapshot.getValue(StationInfo.class)
    }

    /**
     * Treats distance as metres shown with one decimal, e.g. 1530 gives "1.5 km". A null distance
     * throws on unboxing, and the decimal mark follows the default locale.
     */
    public String getDistanceString() {
        return String.format("%.1f km", distance / 1000);
    }

    /**
     * Built from lat and lng on the first call and cached, so a later setLatLng does not move it.
     */
    public android.location.Location getLocation() {
        if (location == null) {
            location = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
            location.setLatitude(lat);
            location.setLongitude(lng);
        }
        return location;
    }

    /**
     * Gives "city, street", city alone when street is null or empty, and null when city is null.
     */
    public String getSingleLineName() {
        String str;
        if (city != null) {
            if (street != null && !street.isEmpty()) {
                str = city + ", " + street;
            } else {
                str = city;
            }
            return str;
        }

        return null;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setLatLng(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    @Override
    public String toString() {
        return "StationInfo{" +
                "id=" + id +
                ", city='" + city + '\'' +
                ", street='" + street + '\'' +
                ", provinceId=" + provinceId +
                ", lat=" + lat +
                ", lng=" + lng +
                ", isPro=" + isPro +
                ", distance=" + distance +
                ", location=" + location +
                '}';
    }


}

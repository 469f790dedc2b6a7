// Stand-in for Google Maps' VisibleRegion (play-services-maps): the served Maps SDK is AndroidX-based and
// needs the Play services app, a host these machines lack. Filled by GoogleMap's projection (no tilt or bearing).
package com.google.android.gms.maps.model;

/**
 * Only the bounds; the library also gives four corner points.
 */
public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}

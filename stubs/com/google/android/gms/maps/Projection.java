// Stand-in for Google Maps' Projection (play-services-maps): the served Maps SDK is AndroidX-based and needs the
// Play services app, a host these machines lack. A snapshot of the visible region GoogleMap computed for its camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Holds only a fixed visible region; the library's Projection also converts screen points.
 */
public final class Projection {

    private final VisibleRegion visibleRegion;

    Projection(VisibleRegion visibleRegion) {
        this.visibleRegion = visibleRegion;
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }
}

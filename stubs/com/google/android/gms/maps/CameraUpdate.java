// Stand-in for Google Maps' CameraUpdate (play-services-maps): the served Maps SDK is AndroidX-based and needs
// the Play services app, a host these machines lack. It holds what CameraUpdateFactory was given; GoogleMap
// turns it into a camera position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    final CameraPosition position;
    final LatLng target;
    final Float zoom;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(CameraPosition position, LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}

// Stand-in for Google Maps' OnMapReadyCallback (play-services-maps): the served Maps SDK is AndroidX-based and
// needs the Play services app, a host these machines lack.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

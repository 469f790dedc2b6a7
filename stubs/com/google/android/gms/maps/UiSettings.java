// Stand-in for Google Maps' UiSettings (play-services-maps): the served Maps SDK is AndroidX-based and needs the
// Play services app, a host these machines lack. It keeps the switches; no map controls are drawn.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean myLocationButtonEnabled = true;
    private boolean mapToolbarEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}

// Stand-in for Google Maps' UiSettings (play-services-maps): the served Maps SDK is AndroidX-based and needs the
// Play services app, a host these machines lack. No map controls are drawn, so the switches change nothing.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}

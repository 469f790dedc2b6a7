// Stand-in for Google Play services' location LocationListener (play-services-location): the Play services
// app is a host these machines lack. Updates come from the platform LocationManager (see LocationServices).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}

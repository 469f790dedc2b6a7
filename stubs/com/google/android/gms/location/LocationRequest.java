// Stand-in for Google Play services' LocationRequest (play-services-location): the Play services app is a host
// these machines lack. Only the fastest interval is kept: the platform LocationManager is asked with it.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long fastestInterval = 600000L;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }
}

// Stand-in for Google Play services' LocationServices (play-services-location): the Play services app is a host
// these machines lack. The fused location API and client hand on to the platform LocationManager; the settings
// API answers SUCCESS.
package com.google.android.gms.location;

import android.app.Activity;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>();

    public static final FusedLocationProviderApi FusedLocationApi = PlatformLocations.INSTANCE;

    public static final SettingsApi SettingsApi = PlatformLocations.INSTANCE;

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}

// Stand-in for Google Play services' FusedLocationProviderClient (play-services-location): the Play services
// app is a host these machines lack. getLastLocation is the platform LocationManager's newest last known
// location, in a completed Task of the served play-services-tasks.
package com.google.android.gms.location;

import android.app.Activity;
import android.location.Location;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {

    private final Activity activity;

    public FusedLocationProviderClient(Activity activity) {
        this.activity = activity;
    }

    /**
     * The task is already complete when returned, while the library's task completes later, once
     * Play services answers.
     */
    public Task<Location> getLastLocation() {
        return Tasks.forResult(PlatformLocations.lastKnownLocation(activity));
    }
}

// Stand-in for Google Play services' LocationSettingsResult (play-services-location): the Play services app is a
// host these machines lack. Status is the served play-services-basement one.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class LocationSettingsResult implements Result {

    private final Status status;

    public LocationSettingsResult(Status status) {
        this.status = status;
    }

    @Override
    public Status getStatus() {
        return status;
    }
}

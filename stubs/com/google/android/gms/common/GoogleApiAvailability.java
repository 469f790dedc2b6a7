// Stand-in for Google Play services' GoogleApiAvailability (play-services-base): the Play services app is a
// host these machines lack, and the served releases are AndroidX-based. Play services always count as
// available here. ConnectionResult and GoogleApiAvailabilityLight are the served play-services-basement ones.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability extends GoogleApiAvailabilityLight {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Always SUCCESS, whatever the device; the library checks the installed Play services app.
     */
    @Override
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** A plain dialog naming the error; isUserResolvableError is the served one. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage(getErrorString(errorCode)).create();
    }
}

/*
 * Checks and requests location access through the support Fragment API, treating either coarse or
 * fine permission as enough.
 */
package pl.nortenex.polishairpollution.location;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

public class PermissionHelper {
    public void requestLocationPermission(Fragment fragment) {
        fragment.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 9999);
    }

    public boolean hasLocationPermission(Activity activity, Fragment fragment, boolean request) {
        // Returns false only when both permissions are denied; for example, coarse granted and
        // fine denied still returns true.
        if ((ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            // A request needs an attached fragment, so a detached one just gets false with no
            // prompt shown.
            if (request && fragment.isAdded()) {
                requestLocationPermission(fragment);
            }
            return false;
        } else {
            return true;
        }
    }
}

/*
 * Checks what the stations select screen does when the user refuses location. Sorting by distance
 * asks for location, and a denial is fed back through onRequestPermissionsResult. The dialog
 * tagged askAgainLocation must then show its title and text, and its positive button must start a
 * second system request with the expected code and permissions.
 */
package pl.nortenex.polishairpollution.dialog;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import pl.nortenex.polishairpollution.AppTestBase;
import pl.nortenex.polishairpollution.R;
import pl.nortenex.polishairpollution.activity.stationsselect.StationsSelectActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

public class LocationPermissionDialogTest extends AppTestBase {

    @Test
    public void deniedLocationAsksAgainAndAllowRequestsItOnceMore() {
        StationsSelectActivity activity = Robolectric.buildActivity(StationsSelectActivity.class).setup().get();
        idle();
        ShadowActivity shadow = shadowOf(activity);
        // Sorting by distance without a location asks for it; the user says no.
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The sort control lives in the first row of the list, so the row has to be laid out,
        // which is why idle runs after setup.
        list.getChildAt(0).findViewById(R.id.sortText).performClick();
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        // Both permissions are denied, one result for each permission that was requested.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("askAgainLocation")).getDialog();
        assertEquals(activity.getString(R.string.are_you_sure),
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(activity.getString(R.string.some_features_will_be_off),
                ((TextView) dialog.findViewById(R.id.dialogText)).getText().toString());
        // Allow asks the system once more.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest again = shadow.getLastRequestedPermission();
        // assertNotSame shows that a new request was made, not the first one read again.
        assertNotSame(asked, again);
        // The second request must use request code 9999 and ask for fine and then coarse location,
        // in that order, as assertArrayEquals compares position by position.
        assertEquals(9999, again.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                again.requestedPermissions);
    }
}

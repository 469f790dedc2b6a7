/*
 * Asks the user to reconsider granting location access, warning that some features will be off
 * without it. Allow triggers the system permission request for both fine and coarse location, and
 * Ignore only closes the dialog. The request is made on the host activity, so the result arrives
 * in that activity's permission-result callback and not in this fragment.
 */
package pl.nortenex.polishairpollution.dialog;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import pl.nortenex.polishairpollution.R;

public class LocationPermissionDialog extends DialogFragment {

    public static LocationPermissionDialog newInstance() { return new LocationPermissionDialog(); }

    private void requestLocationPermission() {
        String[] permissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
        // 9999 is the request code that the activity's callback receives, which lets it tell this
        // request apart from other permission requests.
        ActivityCompat.requestPermissions(getActivity(), permissions, 9999);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity context = getActivity();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_fragment, null);
        TextView textView = view.findViewById(R.id.dialogText);
        textView.setText(R.string.some_features_will_be_off);
        AlertDialog.Builder build = new AlertDialog.Builder(context, R.style.DialogTheme);
        build.setView(view);
        build.setTitle(R.string.are_you_sure);
        build.setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // There is no explicit dismiss here because AlertDialog closes itself after one of
                // its buttons is clicked.
                requestLocationPermission();
            }
        });
        build.setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return build.create();
    }
}

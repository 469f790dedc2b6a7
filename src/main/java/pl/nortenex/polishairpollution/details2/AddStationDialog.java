/*
 * Shows a confirmation dialog that offers to add one station to the user's list. newInstance packs
 * the station's index, source key and display text into the fragment arguments, and onCreateDialog
 * rebuilds the StationId from those arguments, so the dialog can be recreated from its Bundle
 * alone. Pressing the positive button may first show the disclaimer, then registers the station in
 * StationRegistry, refreshes the host's list and offers a snackbar shortcut to that list. The host
 * activity must be an InfoNewActivity, because the button handlers cast it to that type.
 */
package pl.nortenex.polishairpollution.details2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import pl.nortenex.polishairpollution.InfoNewActivity;
import pl.nortenex.polishairpollution.R;
import pl.nortenex.polishairpollution.database.fire.StationId;
import pl.nortenex.polishairpollution.dialog.DisclaimerDialog;
import pl.nortenex.polishairpollution.util.StationRegistry;

public class AddStationDialog extends DialogFragment {
    /**
     * Rebuilt in onCreateDialog from the arguments and read later by the button listeners, so it
     * is always set before either button can be pressed.
     */
    StationId station;

    /**
     * The id is split into an int index and a string key because a Bundle stores primitives and
     * strings; onCreateDialog reads them back under the same three keys.
     */
    public static AddStationDialog newInstance(StationId stationId, String stationString) {
        AddStationDialog frag = new AddStationDialog();
        Bundle args = new Bundle();
        args.putInt("stationId", stationId.getIndex());
        args.putString("stationSource",stationId.getKey());
        args.putString("stationString", stationString);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String stationString = getArguments().getString("stationString");
        
        int stIndex = getArguments().getInt("stationId");
        String stSource=getArguments().getString("stationSource");
        // Arguments go back in (source, index) order, matching how newInstance took them apart.
        station=new StationId(stSource,stIndex);

        final FragmentActivity activity = getActivity();
        View titleView = LayoutInflater.from(activity).inflate(R.layout.dialog_fragment, null);

        TextView title=titleView.findViewById(R.id.dialogText);
        title.setText(stationString);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);

        builder.setView(titleView);

        final SharedPreferences globalPrefs = PreferenceManager.getDefaultSharedPreferences(activity);

        builder.setTitle(R.string.map_add_station_from_maker_question);

        builder.setPositiveButton(getString(R.string.add), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // A missing preference counts as true, so the disclaimer shows until that flag is
                // set to false. The station is added right away either way, without waiting for
                // the disclaimer to close.
                if (globalPrefs.getBoolean("showDisclaimer", true)) {
                    DisclaimerDialog.newInstance().show(
                            activity.getSupportFragmentManager(),
                            "disclaimer");
                }

                // The station is registered before the list is refreshed, so refreshUserList
                // already sees the new selection.
                StationRegistry.addSelection(station);
                ((InfoNewActivity)activity).refreshUserList();

                // The snackbar is anchored to the activity's collapsing toolbar; its action jumps
                // to the same station in the user list.
                Snackbar.make(((InfoNewActivity)activity).collapsingToolbar, activity.getString(R.string.marker_added_to_userlist), Snackbar.LENGTH_LONG)
                        .setAction(activity.getString(R.string.go_to_userlist), new View.OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                ((InfoNewActivity)activity).showUserListForStation(station);
                            }
                        }).show();

                dialog.dismiss();
            }
        });

        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }
}

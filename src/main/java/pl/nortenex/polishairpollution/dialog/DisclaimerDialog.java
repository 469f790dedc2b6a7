/*
 * Shows the disclaimer with a don't-show-again checkbox. When OK is pressed with the box ticked,
 * it stores showDisclaimer = false in the app's default shared preferences. Nothing is written
 * when the box is left clear, so any value stored earlier is kept.
 */
package pl.nortenex.polishairpollution.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import pl.nortenex.polishairpollution.R;

public class DisclaimerDialog extends DialogFragment {

    public static DisclaimerDialog newInstance() { return new DisclaimerDialog(); }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Declared final so the anonymous click listener can still use it after onCreateDialog has
        // returned.
        final Context context = getActivity();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_disclaimer, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setView(view);
        // The checkbox is found once here, and the listener reads its state only when OK is
        // clicked, so the state the user leaves it in is the one that counts.
        final CheckBox checkBox = view.findViewById(R.id.dontShowCheckbox);
        builder.setTitle(R.string.disclaimer_title);
        String okText = getString(android.R.string.ok);
        builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(checkBox.isChecked()) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("showDisclaimer", false);
                    // apply writes the change to disk in the background, so the dismiss below does
                    // not wait on storage.
                    editor.apply();
                }
                dialog.dismiss();
            }
        });
        return builder.create();
    }
}

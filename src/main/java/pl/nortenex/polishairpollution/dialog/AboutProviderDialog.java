/*
 * Builds a themed alert dialog that describes a data provider, chosen by a key stored in the
 * fragment's arguments. newInstance packs the source into the arguments. onCreateDialog reads the
 * source back, records the screen with Firebase Analytics and fills a shared text layout. For the
 * LOOK source it adds a button that hands off to BuyLookDialog; every other source gets the GIOS
 * title and description.
 */
package pl.nortenex.polishairpollution.dialog;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import pl.nortenex.polishairpollution.R;
import pl.nortenex.polishairpollution.database.fire.DataSource;

public class AboutProviderDialog extends DialogFragment {

    private FirebaseAnalytics analytics;

    /**
     * The source is stored as a string key so it survives the fragment being recreated from its
     * arguments; onCreateDialog turns it back into a DataSource with DataSource.fromKey.
     */
    public static AboutProviderDialog newInstance(DataSource source) {
        AboutProviderDialog f = new AboutProviderDialog();
        Bundle args = new Bundle();
        args.putString("source", DataSource.toKey(source));
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity context = getActivity();
        analytics = FirebaseAnalytics.getInstance(context);
        analytics.setCurrentScreen(context, "aboutProviderDialog", AboutProviderDialog.class.getSimpleName());
        Bundle arguments = getArguments();
        // GIOS is the fallback when no arguments were set, for example when the fragment was made
        // with the plain constructor instead of newInstance.
        DataSource source = DataSource.GIOS;
        if(arguments != null) {
            String sourceType = arguments.getString("source", "gios");
            source = DataSource.fromKey(sourceType);
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        View view = inflater.inflate(R.layout.dialog_fragment, null);
        String title;
        if(source == DataSource.LOOK) {
            Resources r = getResources();
            // The sensor string is a format pattern, and its placeholder receives the LOOK name
            // string.
            title = String.format(r.getString(R.string.sensor), r.getString(R.string.look));
            TextView textView = view.findViewById(R.id.dialogText);
            textView.setText(R.string.sensor_description);
            // The buy dialog is shown through the activity's fragment manager before this dialog
            // is dismissed, so it belongs to the activity rather than to this fragment.
            builder.setNegativeButton(R.string.buy_sensor, (dialog, which) -> {
                BuyLookDialog buyLookDialog = BuyLookDialog.newInstance();
                buyLookDialog.show(getActivity().getSupportFragmentManager(), "buyLookDialog");
                dialog.dismiss();
            });
        } else {
            title = getString(R.string.station_gios);
            TextView textView = view.findViewById(R.id.dialogText);
            textView.setText(R.string.gios_description);
        }
        builder.setView(view);
        builder.setTitle(title);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
        return builder.create();
    }
}

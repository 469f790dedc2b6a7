/*
 * Shows a discount-code message for buying a sensor. On OK it opens the shop page in a browser and
 * logs the view to Firebase Analytics. The analytics field is set in onCreateDialog, and the
 * button that calls logItemView is only created there, so the field is assigned before any log
 * call.
 */
package pl.nortenex.polishairpollution.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import pl.nortenex.polishairpollution.R;

public class BuyLookDialog extends DialogFragment {

    private FirebaseAnalytics analytics;

    /**
     * Logs a view_item_list event whose only parameter is the item name.
     */
    private void logItemView() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "LookO2");
        analytics.logEvent("view_item_list", bundle);
    }

    public static BuyLookDialog newInstance() { return new BuyLookDialog(); }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        analytics = FirebaseAnalytics.getInstance(getActivity());
        FragmentActivity context = getActivity();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_fragment, null);
        TextView textView = view.findViewById(R.id.dialogText);
        textView.setText(R.string.buy_look_code);
        AlertDialog.Builder b = new AlertDialog.Builder(context, R.style.DialogTheme);
        b.setView(view);
        b.setTitle(R.string.buy_discount);
        b.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            // ACTION_VIEW with an https URI lets the system choose the app that opens the page,
            // and the dialog is dismissed after the event is logged.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://sklep.looko2.com/")));
            logItemView();
            dialog.dismiss();
        });
        b.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
        return b.create();
    }
}

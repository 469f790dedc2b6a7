/*
 * Shows the changelog, which is bundled as an HTML asset, in a WebView. It picks the English or
 * Polish file by device language and recolours the page in night mode. The version passed to
 * newInstanceForVersion, together with premium status and the promo check, decides whether a
 * tappable promo line that opens BuyActivity is shown. newInstance leaves the arguments empty,
 * which acts like a large nonzero saved version.
 */
package pl.nortenex.polishairpollution.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Locale;

import pl.nortenex.polishairpollution.BillingHelper;
import pl.nortenex.polishairpollution.BuyActivity;
import pl.nortenex.polishairpollution.R;
import pl.nortenex.polishairpollution.ui2.ResourceHelper;

public class WhatsNewDialog extends AppCompatDialogFragment {

    public static WhatsNewDialog newInstanceForVersion(int savedVersionNumber) {
        WhatsNewDialog f = new WhatsNewDialog();
        Bundle args = new Bundle();
        args.putInt("savedVersionNumber", savedVersionNumber);
        f.setArguments(args);
        return f;
    }

    public static WhatsNewDialog newInstance() { return new WhatsNewDialog(); }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // 1000000 is the fallback both when there are no arguments and when the key is missing.
        // Because it is nonzero, it does not hide the promo on its own.
        int savedVersionNumber = 1000000;
        if(arguments != null) savedVersionNumber = arguments.getInt("savedVersionNumber", 1000000);
        final Context context = getActivity();
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.dialog_whatsnew, null);
        // A saved version of 0 hides the promo whatever the premium status or the promo state.
        if(savedVersionNumber != 0 && !BillingHelper.isPremium() && BuyActivity.isChristmasPromoActive()) {
            TextView promotionTextView = v.findViewById(R.id.promoText);
            promotionTextView.setVisibility(View.VISIBLE);
            promotionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, BuyActivity.class);
                    startActivity(intent);
                }
            });
        }
        WebView webView = v.findViewById(R.id.webView1);
        String defaultLang = Locale.getDefault().getLanguage();
        // Any language other than en or pl, for example de, falls back to the English file; the
        // empty branch leaves en and pl unchanged.
        if(defaultLang.equals("en") || defaultLang.equals("pl")) { } else defaultLang = "en";
        ResourceHelper resHelper = ResourceHelper.getInstance();
        if(resHelper.isNightMode(context)) {
            // In night mode the HTML is read as text so that every #000000 literal can be swapped
            // for the dialog text colour. The asset base URL keeps relative references in the page
            // resolving against the assets folder.
            String changelogText = resHelper.readAsset(getContext(), "whats_new_".concat(defaultLang).concat(".html"));
            String nightModeHtml = changelogText.replace("#000000", resHelper.colorToHex(context, R.color.text_dialog));
            webView.loadDataWithBaseURL("file:///android_asset/", nightModeHtml, "text/html", "utf-8", null);
        } else webView.loadUrl("file:///android_asset/whats_new_".concat(defaultLang).concat(".html"));
        // The dialog background shows through the page.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        AlertDialog.Builder b = new AlertDialog.Builder(context, R.style.DialogTheme);
        b.setView(v);
        b.setTitle(getString(R.string.whatsnew));
        b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return b.create();
    }
}

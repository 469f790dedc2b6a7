package pl.nortenex.polishairpollution.ui2;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Random;

import pl.nortenex.polishairpollution.R;
import pl.nortenex.polishairpollution.database.fire.StationInfo;
import pl.nortenex.polishairpollution.database.fire.DataSource;
import pl.nortenex.polishairpollution.database.fire.StationId;
import pl.nortenex.polishairpollution.dialog.AboutProviderDialog;
import pl.nortenex.polishairpollution.util.AppSettings;

/**
 * Stateless helpers for building and filling the row of per-station cells; getInstance creates the
 * one instance on first use.
 */
public class StationViews {
    private static StationViews instance;

    private StationViews() {
    }

    public static StationViews getInstance() {
        if (instance == null) {
            instance = new StationViews();
        }
        return instance;
    }

    /**
     * Index i picks the same cell out of every id array filled by addRows. Clears the cell's
     * texts, hides its image and removes its click handler.
     */
    public void resetRows(int i, LinearLayout linearLayout, int[] iArr, int[] iArr2, int[] iArr3, int[] iArr4, int[] iArr5) {
        ((TextView) linearLayout.findViewById(iArr2[i])).setText("");
        ((TextView) linearLayout.findViewById(iArr4[i])).setText(R.string.no_data_symbol);
        ((ImageView) linearLayout.findViewById(iArr3[i])).setVisibility(View.GONE);
        // The unit label exists only when addRows ran with AppSettings.unit above zero, so this
        // lookup can come back null.
        TextView textView = linearLayout.findViewById(iArr5[i]);
        if (textView != null) {
            textView.setText("");
        }
        ((RelativeLayout) linearLayout.findViewById(iArr[i])).setOnClickListener(null);
    }

    /**
     * Adds i equal-width cells with background color i2 and records each child's id at index i3 of
     * the arrays, which must hold at least i entries. iArr5 is written only when the unit label is
     * built, so otherwise it keeps its earlier values.
     */
    public void addRows(Context context, LinearLayout linearLayout, int i, int i2, int[] iArr, int[] iArr2, int[] iArr3, int[] iArr4, int[] iArr5) {
        // Unit 1 is dip: a 3dp gap between cells and a 1dp bottom margin for the value label, e.g.
        // 6px and 2px at density 2.0, with the cast truncating.
        int applyDimension = (int) TypedValue.applyDimension(1, 3.0f, context.getResources().getDisplayMetrics());
        int applyDimension2 = (int) TypedValue.applyDimension(1, 1.0f, context.getResources().getDisplayMetrics());
        Random random = new Random();
        for (int i3 = 0; i3 < i; i3++) {
            RelativeLayout relativeLayout = new RelativeLayout(context);
            // Id is "2", a random 0..9998, a kind tag and the index, e.g. random 42 at index 3
            // gives 242153. With an index of up to two digits this fits in an int; a three-digit
            // index can exceed 2147483647 and make parseInt throw.
            relativeLayout.setId(Integer.parseInt("2" + random.nextInt(9999) + "15" + i3));
            iArr[i3] = relativeLayout.getId();
            relativeLayout.setBackgroundColor(i2);
            // Width 0 with weight 1 splits the row evenly; -1 is MATCH_PARENT height.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, -1, 1.0f);
            // Only the last cell drops the right gap so the row ends flush.
            if (i3 != i - 1) {
                layoutParams.setMargins(0, 0, applyDimension, 0);
            } else {
                layoutParams.setMargins(0, 0, 0, 0);
            }
            ImageView imageView = new ImageView(context);
            imageView.setId(Integer.parseInt("2" + random.nextInt(9999) + "16" + i3));
            // The image fills the cell and is stretched (FIT_XY); rule 12 aligns it to the parent
            // bottom.
            android.widget.RelativeLayout.LayoutParams layoutParams2 = new android.widget.RelativeLayout.LayoutParams(-1, -1);
            layoutParams2.addRule(12);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            relativeLayout.addView(imageView, layoutParams2);
            TextView textView = new TextView(context);
            textView.setId(Integer.parseInt("2" + random.nextInt(9999) + "96" + i3));
            // Gravity 17 centers the text; rules 14 and 10 pin it horizontally centered at the
            // top.
            textView.setGravity(17);
            textView.setTextColor(context.getResources().getColor(android.R.color.white));
            textView.setTextSize(2, 14.0f);
            android.widget.RelativeLayout.LayoutParams layoutParams3 = new android.widget.RelativeLayout.LayoutParams(-2, -2);
            layoutParams3.addRule(14);
            layoutParams3.addRule(10);
            relativeLayout.addView(textView, layoutParams3);
            if (AppSettings.unit > 0) {
                TextView textView2 = new TextView(context);
                textView2.setId(Integer.parseInt("1" + random.nextInt(9999) + "95" + i3));
                textView2.setGravity(17);
                textView2.setTextColor(context.getResources().getColor(android.R.color.white));
                textView2.setTextSize(2, 11.0f);
                android.widget.RelativeLayout.LayoutParams layoutParams4 = new android.widget.RelativeLayout.LayoutParams(-2, -2);
                layoutParams4.addRule(14);
                // Rule 3 places the unit label below the main text, so that view's id must be set
                // first.
                layoutParams4.addRule(3, textView.getId());
                relativeLayout.addView(textView2, layoutParams4);
                iArr5[i3] = textView2.getId();
            }
            TextView textView3 = new TextView(context);
            textView3.setId(Integer.parseInt("2" + random.nextInt(9999) + "17" + i3));
            textView3.setText(R.string.no_data_symbol);
            // Gravity 48 is top; the label has a fixed 17dp height and rule 12 pins it to the
            // bottom above a 1dp margin.
            textView3.setGravity(48);
            textView3.setTextColor(context.getResources().getColor(android.R.color.white));
            textView3.setTextSize(2, 12.0f);
            int smallView = (int) TypedValue.applyDimension(1, (float) 17, context.getResources().getDisplayMetrics());
            android.widget.RelativeLayout.LayoutParams layoutParams5 = new android.widget.RelativeLayout.LayoutParams(-2, smallView);
            layoutParams5.addRule(14);
            layoutParams5.addRule(12);
            layoutParams5.setMargins(0, 0, 0, applyDimension2);
            relativeLayout.addView(textView3, layoutParams5);
            linearLayout.addView(relativeLayout, layoutParams);
            iArr2[i3] = textView.getId();
            iArr3[i3] = imageView.getId();
            iArr4[i3] = textView3.getId();
        }
    }

    /**
     * With a street, the title shows the street and the city sits on a second line; without one
     * the city moves into the title and its line is hidden. A null station shows the no-data
     * symbol and hides the provider view.
     */
    public void bindStation(AppCompatActivity activity, StationInfo stationInfo, TextView titleTextView, TextView cityTextView,
            TextView sensorTextView, View providerView) {
        if (stationInfo != null) {
            String street = stationInfo.street;
            if (street != null) {
                titleTextView.setText(street);
                cityTextView.setText(stationInfo.city);
                cityTextView.setVisibility(View.VISIBLE);
            } else {
                titleTextView.setText(stationInfo.city);
                cityTextView.setText("");
                cityTextView.setVisibility(View.GONE);
            }
            providerView.setVisibility(View.VISIBLE);
            setSensorLabel(stationInfo.id, sensorTextView);
            setProviderClick(providerView, stationInfo.id, activity);
        } else {
            titleTextView.setText(R.string.no_data_symbol);
            cityTextView.setText(R.string.no_data_symbol);
            providerView.setVisibility(View.GONE);
        }
    }

    /**
     * The listener keeps stationId and activity, and the dialog is added under the tag
     * "aboutProviderDialog".
     */
    public void setProviderClick(View v, final StationId stationId, final AppCompatActivity activity) {
        v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AboutProviderDialog.newInstance(stationId.getSource())
                        .show(activity.getSupportFragmentManager(), "aboutProviderDialog");
            }
        });
    }

    /**
     * Only the LOOK source gets the formatted sensor label; every other source shows the station
     * text. stationId must not be null.
     */
    public void setSensorLabel(StationId stationId, TextView sensorTextView) {
        CharSequence label;

        if (stationId.getSource() == DataSource.LOOK) {
            Resources r = sensorTextView.getResources();
            label = String.format(r.getString(R.string.sensor), r.getString(R.string.look));
        } else {
            label = sensorTextView.getResources().getText(R.string.station_gios);
        }
        sensorTextView.setText(label);
    }

}

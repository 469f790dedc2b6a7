/*
 * Builds and fills the per-station UI. addRows adds a strip of equally wide cells to a
 * LinearLayout, each a RelativeLayout with a bar image, a value text, an optional unit text and a
 * bottom label, and writes the generated view ids into caller-owned arrays. resetRows later uses
 * the same arrays and index to find a cell's views and blank them, so the arrays must come from
 * addRows on that layout. bindStation fills the station header and hooks the provider dialog, and
 * setSensorLabel picks the sensor text from the data source.
 */
package pl.nortenex.polishairpollution.ui2;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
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

public class StationViews {
    private static StationViews instance;

    private StationViews() {
    }

    /**
     * Created on the first call and shared afterwards; it holds no state.
     */
    public static StationViews getInstance() {
        if (instance == null) {
            instance = new StationViews();
        }
        return instance;
    }

    /**
     * Index row picks the same cell out of every id array filled by addRows. Clears the cell's
     * texts, hides its image and removes its click handler.
     */
    public void resetRows(int row, LinearLayout linearLayout, int[] rowIds, int[] valueTextIds, int[] iconIds, int[] labelTextIds, int[] unitTextIds) {
        ((TextView) linearLayout.findViewById(valueTextIds[row])).setText("");
        ((TextView) linearLayout.findViewById(labelTextIds[row])).setText(R.string.no_data_symbol);
        linearLayout.findViewById(iconIds[row]).setVisibility(View.GONE);
        // unitTextIds holds a valid id only for cells built while the unit label was enabled, so
        // the lookup can come back null and is checked.
        TextView unitText = linearLayout.findViewById(unitTextIds[row]);
        if (unitText != null) {
            unitText.setText("");
        }
        // Removes the tap action until a new listener is attached.
        linearLayout.findViewById(rowIds[row]).setOnClickListener(null);
    }

    /**
     * Adds count equal-width cells with background color backgroundColor and records each child's
     * id at index row of the arrays, which must hold at least count entries. unitTextIds is
     * written only when the unit label is built, so otherwise it keeps its earlier values.
     */
    public void addRows(Context context, LinearLayout linearLayout, int count, int backgroundColor, int[] rowIds, int[] valueTextIds, int[] iconIds, int[] labelTextIds, int[] unitTextIds) {
        // A 3dp gap between cells and a 1dp bottom margin for the bottom label, e.g. 6px and 2px
        // at density 2.0, with the cast truncating.
        int cellGap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.0f, context.getResources().getDisplayMetrics());
        int labelBottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, context.getResources().getDisplayMetrics());
        Random random = new Random();
        for (int row = 0; row < count; row++) {
            RelativeLayout rowLayout = new RelativeLayout(context);
            // Ids are made by concatenating digits and parsing them, e.g. a draw of 42 for row 3
            // gives "242153" and the id 242153; the middle digits differ per view kind, and a
            // fresh random draw is taken for each view.
            rowLayout.setId(Integer.parseInt("2" + random.nextInt(9999) + "15" + row));
            // Recorded at index row, so later lookups pair the array index with the cell position.
            rowIds[row] = rowLayout.getId();
            rowLayout.setBackgroundColor(backgroundColor);
            // Width 0 with weight 1 splits the row evenly.
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            // Every cell but the last gets the gap on its right, so the strip has no trailing
            // space.
            if (row != count - 1) {
                rowParams.setMargins(0, 0, cellGap, 0);
            } else {
                rowParams.setMargins(0, 0, 0, 0);
            }
            ImageView barImage = new ImageView(context);
            barImage.setId(Integer.parseInt("2" + random.nextInt(9999) + "16" + row));
            // The image fills the cell and is stretched (FIT_XY).
            RelativeLayout.LayoutParams barImageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            barImageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            barImage.setScaleType(ImageView.ScaleType.FIT_XY);
            rowLayout.addView(barImage, barImageParams);
            TextView valueText = new TextView(context);
            valueText.setId(Integer.parseInt("2" + random.nextInt(9999) + "96" + row));
            valueText.setGravity(Gravity.CENTER);
            valueText.setTextColor(context.getResources().getColor(android.R.color.white));
            valueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
            RelativeLayout.LayoutParams valueParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            valueParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            valueParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rowLayout.addView(valueText, valueParams);
            // The unit label exists only when AppSettings.unit is positive; its id starts with 1
            // instead of 2.
            if (AppSettings.unit > 0) {
                TextView unitText = new TextView(context);
                unitText.setId(Integer.parseInt("1" + random.nextInt(9999) + "95" + row));
                unitText.setGravity(Gravity.CENTER);
                unitText.setTextColor(context.getResources().getColor(android.R.color.white));
                unitText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.0f);
                RelativeLayout.LayoutParams unitParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                unitParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                // The unit label goes below the main text, so that view's id must be set first.
                unitParams.addRule(RelativeLayout.BELOW, valueText.getId());
                rowLayout.addView(unitText, unitParams);
                unitTextIds[row] = unitText.getId();
            }
            TextView labelText = new TextView(context);
            labelText.setId(Integer.parseInt("2" + random.nextInt(9999) + "17" + row));
            // New cells show the no-data symbol until data is bound.
            labelText.setText(R.string.no_data_symbol);
            // The label has a fixed 17dp height and is pinned to the bottom above a 1dp margin.
            labelText.setGravity(Gravity.TOP);
            labelText.setTextColor(context.getResources().getColor(android.R.color.white));
            labelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
            // 17dp is truncated to whole pixels, e.g. 44 px at density 2.625.
            int labelHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17.0f, context.getResources().getDisplayMetrics());
            RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, labelHeight);
            labelParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            labelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            labelParams.setMargins(0, 0, 0, labelBottomMargin);
            rowLayout.addView(labelText, labelParams);
            linearLayout.addView(rowLayout, rowParams);
            // The other ids are stored at the same index as rowIds, completing the record that
            // resetRows reads.
            valueTextIds[row] = valueText.getId();
            iconIds[row] = barImage.getId();
            labelTextIds[row] = labelText.getId();
        }
    }

    /**
     * Shows the street as title with the city below when a street is known, otherwise the city as
     * title with the city line hidden. A null stationInfo shows the no-data symbol and hides the
     * provider view, leaving the sensor label and the city view's visibility as they were.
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
            // stationInfo.id must be non-null here, as both calls read its source.
            setSensorLabel(stationInfo.id, sensorTextView);
            setProviderClick(providerView, stationInfo.id, activity);
        } else {
            titleTextView.setText(R.string.no_data_symbol);
            cityTextView.setText(R.string.no_data_symbol);
            providerView.setVisibility(View.GONE);
        }
    }

    /**
     * The listener keeps stationId and activity and, on each tap, opens AboutProviderDialog for
     * the station's source under the tag aboutProviderDialog.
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
     * LOOK stations get the sensor string formatted with the look name; every other source gets
     * the station_gios text, read with getText so any styling in the resource is kept.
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

/*
 * Drives a RecyclerView of cards, all inflated from one layout: measurement cards with pollution
 * bars, map cards, and a first group topped by a spinner that picks how many nearest stations to
 * show. getItemViewType turns each item into a view type, onCreateViewHolder picks the holder
 * class for that type, and onBindViewHolder passes the item list and the shared
 * station-to-measurement map to the holder. Swipe and drag come in through ItemTouchHelperAdapter
 * and change the items list in place, setting hasChanges. The static premium and spinner-refresh
 * flags are read by holders while binding, so reloadSettings has to run before a rebind for new
 * settings to show.
 */
package pl.nortenex.polishairpollution.list;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionMenu;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import pl.nortenex.polishairpollution.AppPrefs;
import pl.nortenex.polishairpollution.BillingHelper;
import pl.nortenex.polishairpollution.InfoNewActivity;
import pl.nortenex.polishairpollution.R;
import pl.nortenex.polishairpollution.database.fire.StationId;
import pl.nortenex.polishairpollution.database.fire.StationInfo;
import pl.nortenex.polishairpollution.pollution.PollutionLevels;
import pl.nortenex.polishairpollution.pollution.PollutionWithoutStation;
import pl.nortenex.polishairpollution.pollution.StationData;
import pl.nortenex.polishairpollution.pollution.StationSummary;
import pl.nortenex.polishairpollution.ui.ImageUtils;
import pl.nortenex.polishairpollution.ui2.StationViews;
import pl.nortenex.polishairpollution.util.AppSettings;
import pl.nortenex.polishairpollution.util.StationRegistry;
import pl.nortenex.polishairpollution.util.model.FavouriteItem;
import pl.nortenex.views.RibbonSpinnerAdapter;

public class StationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements
        ItemTouchHelperAdapter {

    /**
     * Used by NearestViewHolder, which calls onLocationUnchanged on it after the user picks a new
     * nearest-station count.
     */
    public StationListFragment listener;
    /**
     * The three flags are static, so every adapter and holder shares them. spinnerNeedsRefresh is
     * set by reloadSettings and cleared by the first NearestViewHolder that binds at position 0
     * afterwards.
     */
    private static boolean spinnerNeedsRefresh = false;
    /**
     * Read by every holder at bind time and when the spinner adapter is built; refreshProFlag and
     * reloadSettings set it from BillingHelper.isPremium.
     */
    private static boolean isProVersion = false;
    /**
     * Captured once from the first inflated card, then used by bindLastUpdate to undo the red
     * colour given to stale dates.
     */
    private static ColorStateList defaultTextColors = null;
    private final Activity activity;
    /**
     * The constructor stores the caller's list reference, so removes, undo re-inserts and swaps
     * made here act on that same list.
     */
    private List<Object> items;
    /**
     * Keyed by station id; a hit replaces the StationData held in items when a card is bound.
     */
    private HashMap<StationId, StationData> stationMeasurements;
    /**
     * Set to true by every remove, undo and move; nothing in this class sets it back to false.
     */
    boolean hasChanges = false;

    StationListAdapter(Activity activity, StationListFragment listener, List<Object> items,
                       HashMap<StationId, StationData> stationMeasurements) {
        this.activity = activity;
        this.listener = listener;
        this.items = items;
        this.stationMeasurements = stationMeasurements;
        // Refreshes the shared flag so holders built for this adapter see the current premium
        // state.
        refreshProFlag();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onItemDismiss(final int position, RecyclerView.ViewHolder viewHolder) {
        // Type 2 cards, which carry the spinner and header, cannot be swiped away; the method
        // returns before touching the list.
        if (viewHolder.getItemViewType() == 2) {
            return;
        }
        // The item and its position are captured so the Snackbar undo can put the same object back
        // at that index.
        final Object item = items.get(position);
        items.remove(position);
        notifyItemRemoved(position);
        hasChanges = true;
        StationViewHolder stationViewHolder = (StationViewHolder) viewHolder;
        String removedItem;
        // The Snackbar label is built from the card's visible text, joining both lines with a
        // comma only when the second line is shown.
        if (stationViewHolder.secondLineText.getVisibility() == View.VISIBLE) {
            removedItem = stationViewHolder.firstLineText.getText() + ", " + stationViewHolder.secondLineText.getText();
        } else {
            removedItem = stationViewHolder.firstLineText.getText().toString();
        }
        Snackbar snackbar = Snackbar
                .make(stationViewHolder.firstLineText, activity.getString(R.string.removed) + " " + removedItem, Snackbar.LENGTH_LONG);
        snackbar.setAction(activity.getString(R.string.undo), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-inserts at the index the item had when removed and sets hasChanges again,
                // since the list differs from its state before the swipe.
                items.add(position, item);
                notifyItemInserted(position);
                hasChanges = true;
            }
        });
        snackbar.show();
        // Brings the floating menu button back into view after a swipe.
        FloatingActionMenu menu = activity.findViewById(R.id.floatingActionMenu);
        menu.showMenuButton(true);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Notify the adapter of the move
        Collections.swap(items, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        hasChanges = true;
        return true;
    }

    @Override
    public int getItemViewType(int position) {
        // StationSummary is tested before StationData, so an item that matched both checks would
        // still get type 2.
        if (items.get(position) instanceof StationSummary) {
            return 2;
        } else if (items.get(position) instanceof StationData) {
            return 0;
        } else if (items.get(position) instanceof FavouriteItem) {
            // A FavouriteItem supplies its own type, so its value picks the holder; a value other
            // than 0, 1 or 2 gives an EmptyViewHolder.
            return ((FavouriteItem) items.get(position)).type;
        } else {
            return 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_list_item, parent, false);
        // The colours are taken before any bind can change them, giving bindLastUpdate the
        // layout's original text colours.
        if (defaultTextColors == null) {
            defaultTextColors = ((TextView) v.findViewById(R.id.firstLineText)).getTextColors();
        }
        if (viewType == 0) {
            // barCount and unit are read when the holder is created, so holders already built keep
            // the bar count they were made with.
            return new BarsViewHolder(activity, v, AppSettings.barCount, AppSettings.unit);
        } else if (viewType == 1) {
            return new MapViewHolder(activity, v);
        } else if (viewType == 2) {
            return new NearestViewHolder(activity, this, v, AppSettings.barCount, AppSettings.unit);
        } else {
            // Any type other than 0, 1 or 2 gets a holder that onBindViewHolder never binds.
            return new EmptyViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder.getItemViewType() == 0) {
            BarsViewHolder barsViewHolder = (BarsViewHolder) holder;
            barsViewHolder.bindItem(activity, items, position, stationMeasurements);
        } else if (holder.getItemViewType() == 1) {
            MapViewHolder mapViewHolder = (MapViewHolder) holder;
            // The map card needs only the index of the favourite's item id, from which
            // MapViewHolder derives its flags.
            mapViewHolder.bindMeasurements(activity, ((FavouriteItem) items.get(position)).itemId.getIndex());
        } else if (holder.getItemViewType() == 2) {
            NearestViewHolder nearestViewHolder = (NearestViewHolder) holder;
            // NearestViewHolder binds through BarsViewHolder.bindItem first, then adds its header,
            // spinner and footer.
            nearestViewHolder.bindItem(activity, items, position, stationMeasurements);
        }
    }

    /**
     * Only marks the spinner for rebuild; the next bind of the holder at position 0 does the work.
     */
    void reloadSettings() {
        refreshProFlag();
        spinnerNeedsRefresh = true;
    }

    void refreshProFlag() {
        isProVersion = BillingHelper.isPremium();
    }

    /**
     * Common holder for one card. onItemClear() restores the background_card colour and
     * onItemSelected() turns the card light grey.
     */
    public static class StationViewHolder extends RecyclerView.ViewHolder implements
            ItemTouchHelperViewHolder {
        final LinearLayout barsContainer;
        final TextView firstLineText;
        final TextView secondLineText;
        final TextView dateText;
        final TextView distanceText;
        final View proRibbon;
        final View noDataLayout;
        final View stationDetailsLayout;
        final TextView providerText;

        StationViewHolder(Context context, View view) {
            super(view);

            firstLineText = view.findViewById(R.id.firstLineText);
            secondLineText = view.findViewById(R.id.secondLineText);
            dateText = view.findViewById(R.id.dateText);
            distanceText = view.findViewById(R.id.distanceText);
            barsContainer = view.findViewById(R.id.barsContainer);
            noDataLayout = view.findViewById(R.id.noDataLay);
            proRibbon = view.findViewById(R.id.proRibbonImage);
            stationDetailsLayout = view
                    .findViewById(R.id.stationDetailsLayout);
            providerText = view.findViewById(R.id.stationProviderText);
            setupTypeface(context);
        }

        /**
         * Each holder loads the font from assets again and applies it to the five text views.
         */
        private void setupTypeface(Context context) {
            Typeface tfLight = Typeface.createFromAsset(context.getAssets(),
                                                        "Roboto-Light.ttf");
            firstLineText.setTypeface(tfLight);
            secondLineText.setTypeface(tfLight);
            dateText.setTypeface(tfLight);
            distanceText.setTypeface(tfLight);
            providerText.setTypeface(tfLight);
        }

        @Override
        public void onItemClear() {
            // Called once a drag or swipe ends, so the card's normal colour comes back after
            // onItemSelected greyed it.
            CardView card = itemView.findViewById(R.id.cardView);
            card.setCardBackgroundColor(itemView.getResources()
                                                .getColor(R.color.background_card));
        }

        @Override
        public void onItemSelected() {
            CardView card = itemView.findViewById(R.id.cardView);
            card.setCardBackgroundColor(Color.LTGRAY);
        }
    }

    static class BarsViewHolder extends StationViewHolder {
        private StationViews barsRenderer;
        private int[] barLayoutIds;
        private int[] barValueIds;
        private int[] barIconIds;
        private int[] barLabelIds;
        private int[] barSecondaryIds;
        private int barsCount;
        final ImageView locationIcon;
        private int barBackgroundColor;

        BarsViewHolder(final Context context, View view, int barCount, int unit) {
            super(context, view);

            // Which icon view is used depends on useDistance at construction time, so later
            // changes to that setting need new holders.
            locationIcon = view.findViewById(AppSettings.useDistance ? R.id.locationIconDistance : R.id.locationIcon);

            barsRenderer = StationViews.getInstance();
            // Landscape gets two extra bar rows; for barCount 4 that is 6 rows in landscape and 4
            // in portrait.
            barsCount = barsContainer.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                        ? barCount + 2
                        : barCount;

            // Each array holds one view id per row; addRows fills them while building the rows,
            // and binding finds row views through them.
            barLayoutIds = new int[barsCount];
            barValueIds = new int[barsCount];
            barIconIds = new int[barsCount];
            barLabelIds = new int[barsCount];
            barSecondaryIds = new int[barsCount];
            barBackgroundColor = barsContainer.getResources().getColor(R.color.barBackground);
            barsRenderer.addRows(context, barsContainer, barsCount, barBackgroundColor, barLayoutIds, barValueIds, barIconIds, barLabelIds, barSecondaryIds);
        }

        /** Records with the -8684677 level or a type outside 0 to 7 get no bar. */
        private boolean hasNoBar(PollutionWithoutStation record) {
            return record.type <= -1 || record.type >= 8 || record.level == -8684677;
        }

        /**
         * Records without a bar are skipped, as in bindMeasurementBars, and at most barsCount of
         * the rest are looked at. The result is 0 when none are left. For percents 40, 75 and 30
         * with barsCount 2, it returns 75.
         */
        private int findMaxValue(int barsCount, StationData measurement) {
            int max = 0;
            int count = 0;
            for (PollutionWithoutStation record : measurement.pollutions) {
                if (hasNoBar(record)) {
                    continue;
                }
                // Pre-increment counts this record first, so with barsCount 2 the third barred
                // record stops the loop, matching how many rows bindMeasurementBars can fill.
                if (++count > barsCount) {
                    break;
                }
                if (max < record.percent) {
                    max = record.percent;
                }
            }

            return max;
        }

        void bindItem(final Context context, final List<Object> items, final int position, HashMap<StationId, StationData> stationMeasurements) {
            StationData measurement = (StationData) items.get(position);
            // Fresh data from the shared map takes priority over the StationData stored in the
            // list, if the map has an entry for this station.
            StationData runtimeMeasurement = stationMeasurements.get(measurement.station);
            if (runtimeMeasurement != null) {
                measurement = runtimeMeasurement;
            }
            StationInfo station = StationRegistry.findStation(measurement.station);

            bindStationInfo(context, station);
            // bindMeasurementBars makes barsContainer visible, and the premium check after it may
            // hide it again, so that order decides what is shown.
            bindLastUpdate(measurement.pollutions);
            bindMeasurementBars(context, measurement, items);
            // With no registry entry for the station the premium check is skipped and the bar
            // visibility set above stays.
            if (station != null) {
                if (station.isPro && !isProVersion) {
                    // INVISIBLE rather than GONE keeps the bar area's space so the ribbon is shown
                    // over a card of the same size.
                    barsContainer.setVisibility(View.INVISIBLE);
                    proRibbon.setVisibility(View.VISIBLE);
                    proRibbon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BillingHelper.startBuyActivity(context);
                        }
                    });
                } else {
                    barsContainer.setVisibility(View.VISIBLE);
                    proRibbon.setVisibility(View.GONE);
                }
            }
            // Click handlers are set on every bind, replacing the ones from the item this holder
            // showed before.
            bindClickHandlers(context, items);
        }

        private void bindClickHandlers(final Context context, final List<Object> items) {
            setStationClick(locationIcon, context, items);
            setStationClick(distanceText, context, items);
            setStationClick(firstLineText, context, items);
            setStationClick(secondLineText, context, items);
        }

        /**
         * The context must be an InfoNewActivity. With useDistance on but no station or distance,
         * the distance views are hidden, as in a new card.
         */
        private void bindStationInfo(final Context context, StationInfo station) {
            // The cast needs an InfoNewActivity as context, or it throws ClassCastException.
            barsRenderer.bindStation((InfoNewActivity) context, station, firstLineText, secondLineText, providerText, stationDetailsLayout);
            if (AppSettings.useDistance) {
                if (station != null && station.distance != null) {
                    distanceText.setVisibility(View.VISIBLE);
                    distanceText.setText(station.getDistanceString());
                    locationIcon.setVisibility(View.VISIBLE);
                    // The second line is forced visible while a distance is shown.
                    secondLineText.setVisibility(View.VISIBLE);
                } else {
                    distanceText.setVisibility(View.GONE);
                    locationIcon.setVisibility(View.GONE);
                }
            } else {
                distanceText.setVisibility(View.GONE);
                // With distance display off the icon stays visible and the distance text is
                // removed from the layout.
                locationIcon.setVisibility(View.VISIBLE);
            }
        }

        private void bindMeasurementBars(final Context context,
                                         StationData measurement, final List<Object> items) {
            // A station with no records shows the no-data layout instead of bars.
            if (measurement.pollutions.size() > 0) {
                noDataLayout.setVisibility(View.GONE);
                barsContainer.setVisibility(View.VISIBLE);
                int max = findMaxValue(barsCount, measurement);
                // Rows fill in order, so the n-th barred record lands in row n; records past
                // barsCount find no free row and are dropped.
                boolean[] usedRows = new boolean[barsCount];
                Resources resources = context.getResources();

                final String[] pollutionNames = resources.getStringArray(R.array.pollutionType_array);
                for (PollutionWithoutStation record : measurement.pollutions) {
                    if (hasNoBar(record)) {
                        continue;
                    }
                    // Fill the first free bar row with this record
                    for (int i = 0; i < barsCount; ++i) {
                        if (usedRows[i]) {
                            continue;
                        }
                        TextView valueText = barsContainer
                                .findViewById(barValueIds[i]);
                        // Unit 0 shows percent, 1 the value with the unit text below, 2 percent
                        // with the value in brackets, and 3 the value with the percent in
                        // brackets.
                        if (AppSettings.unit == 0) {
                            valueText.setText(record.percent + "%");
                        } else if (AppSettings.unit == 1) {
                            valueText.setText(String.valueOf(record.value));
                            valueText = barsContainer
                                    .findViewById(barSecondaryIds[i]);
                            // The secondary text view may be absent from a row, so it is checked
                            // before use.
                            if (valueText != null) {
                                valueText.setText(Html.fromHtml(context
                                                                        .getString(R.string.ugm3oneline)));
                            }
                        } else if (AppSettings.unit == 2) {
                            valueText.setText(record.percent + "%");
                            valueText = barsContainer
                                    .findViewById(barSecondaryIds[i]);
                            if (valueText != null) {
                                valueText.setText("(" + String.valueOf(record.value) + ")");
                            }
                        } else if (AppSettings.unit == 3) {
                            valueText.setText(String.valueOf(record.value));
                            valueText = barsContainer
                                    .findViewById(barSecondaryIds[i]);
                            if (valueText != null) {
                                valueText.setText("(" + record.percent + "%)");
                            }
                        }
                        TextView pollutionNameText = barsContainer
                                .findViewById(barLabelIds[i]);
                        // hasNoBar has already dropped types outside 0 to 7, so the type is a
                        // valid index into the names array of that size or more.
                        pollutionNameText
                                .setText(Html.fromHtml(pollutionNames[record.type]));


                        ImageView barImage = barsContainer
                                .findViewById(barIconIds[i]);

                        final int type = record.type;

                        barImage.setVisibility(View.VISIBLE);
                        if (AppSettings.colorsEnabled) {
                            // The level is computed again only when colours are on; otherwise the
                            // record's stored level goes to showBar.
                            record.computeLevel();
                        }
                        // The shared max lets every bar be drawn relative to the largest percent
                        // among the shown records.
                        ImageUtils.showBar(record.level, barImage, record.percent, max, false);
                        usedRows[i] = true;

                        // Only types below 7 get a row click that selects the station; a type 7
                        // row drops the click an earlier bind left on it.
                        if (type < 7) {
                            RelativeLayout barsRow = barsContainer
                                    .findViewById(barLayoutIds[i]);
                            barsRow.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The position is read at click time, so the click follows the
                                    // card after moves, and a card already removed does nothing.
                                    int pos = getAdapterPosition();
                                    if (pos != RecyclerView.NO_POSITION) {
                                        ((InfoNewActivity) context).selectStation(type,
                                                                                  ((StationData) items.get(pos)).station);
                                    }
                                }
                            });
                        } else {
                            barsContainer.findViewById(barLayoutIds[i]).setOnClickListener(null);
                        }
                        // Stops after filling one row so each record takes exactly one row.
                        break;
                    }
                }
                for (int i = 0; i < barsCount; ++i) {
                    if (usedRows[i]) {
                        continue;
                    }
                    // Rows left over from an earlier, longer station are cleared so no old values
                    // show.
                    barsRenderer.resetRows(i, barsContainer, barLayoutIds, barValueIds, barIconIds, barLabelIds, barSecondaryIds);
                }
            } else {
                // Invisible, not gone, so the no-data layout keeps the card at the same height.
                barsContainer.setVisibility(View.INVISIBLE);
                noDataLayout.setVisibility(View.VISIBLE);
            }
        }

        private void setStationClick(View view, final Context context,
                                     final List<Object> items) {
            // Text views are not clickable by default, so clickability is set before the listener.
            view.setClickable(true);
            view.setOnClickListener(v -> {
                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    ((InfoNewActivity) context).showMapForStation(((StationData) items.get(pos)).station);
                }
            });
        }

        private void bindLastUpdate(List<PollutionWithoutStation> list) {
            if (list.size() > 0) {
                // Only the first record's date is shown, taken as the station's last update time.
                PollutionWithoutStation latest = list.get(0);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                dateText.setText(sdf.format(latest.date));

                // The age, current time minus that date in milliseconds, is compared with the
                // refresh interval; an older value turns the date red.
                if (new Date().getTime() - latest.date > AppPrefs.getRefreshInterval()) {
                    dateText.setTextColor(Color.RED);
                } else {
                    dateText.setTextColor(defaultTextColors);
                }
            } else {
                // An empty list clears the text but leaves the colour from the previous bind.
                dateText.setText("");
            }
        }
    }

    /**
     * typeFlags holds the flags from getTypeFlags. [0] is the region (0 to 2), [1] the forecast
     * day (0 to 2), [2] the index kind (8 or 9), and [3] average or max (0 or 1).
     */
    static class MapViewHolder extends StationViewHolder implements ItemTouchHelperViewHolder {
        private int[] typeFlags;
        ImageView mapImage;
        final RelativeLayout mapContainer;

        MapViewHolder(final Context context, View view) {
            super(context, view);

            mapContainer = view.findViewById(R.id.relativeLay);
            setupMapImage(context);
        }

        private void bindMapText() {
            StringBuilder text = null;
            // typeFlags[2] picks the index name; any other value leaves text null.
            if (typeFlags[2] == 8) {
                text = new StringBuilder("CAQI, ");
            } else if (typeFlags[2] == 9) {
                text = new StringBuilder("AQI, ");
            }
            Context context = firstLineText.getContext();
            if (typeFlags[3] == 0) {
                text.append(context.getResources().getString(R.string.map_average));
            } else if (typeFlags[3] == 1) {
                text.append(context.getResources().getString(R.string.map_max));
            }
            firstLineText.setText(text);
            // typeFlags[0] picks the region line; a value outside 0 to 2 leaves the old text in
            // place.
            if (typeFlags[0] == 0) {
                secondLineText.setText(R.string.map_malopolskie);
            } else if (typeFlags[0] == 1) {
                secondLineText.setText(R.string.map_poland);
            } else if (typeFlags[0] == 2) {
                secondLineText.setText(R.string.map_europe);
            }
            String forecastText = null;
            // Each forecast day fills the same map_forecast template with a day string.
            if (typeFlags[1] == 0) {
                forecastText = context.getResources().getString(R.string.map_forecast,
                                                            context.getResources().getString(R.string.map_today));
            } else if (typeFlags[1] == 1) {
                forecastText = context.getResources().getString(R.string.map_forecast,
                                                            context.getResources().getString(R.string.map_tommorow));
            } else if (typeFlags[1] == 2) {
                forecastText = context.getResources().getString(R.string.map_forecast,
                                                            context.getResources().getString(
                                                                    R.string.map_dayaftertommorow));
            }
            dateText.setText(forecastText);
            // Map cards turn off clicks on both text lines, which a previous bars bind on other
            // holders would set.
            firstLineText.setClickable(false);
            secondLineText.setClickable(false);
        }

        private void setupMapImage(Context context) {
            // The image is built in code and put below the second text line, full width, keeping
            // its aspect ratio.
            mapImage = new ImageView(context);
            mapImage.setScaleType(ImageView.ScaleType.FIT_START);
            mapImage.setAdjustViewBounds(true);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.secondLineText);
            mapContainer.addView(mapImage, layoutParams);
            // Added last, the image would cover the ribbon.
            proRibbon.bringToFront();
        }

        private void bindMeasurements(final Context context,
                                      int index) {
            stationDetailsLayout.setVisibility(View.GONE);
            // Flags are derived before the image and text are bound, since both read them.
            typeFlags = PollutionLevels.getTypeFlags(index);
            loadMapImage(context);
            bindMapText();
        }

        private void loadMapImage(final Context c) {
            // Non-premium users see a warning drawable and a ribbon that opens the purchase screen
            // instead of the map.
            if (isProVersion) {
                ImageUtils.loadMapImage(mapImage, typeFlags);
                proRibbon.setVisibility(View.GONE);
            } else {
                Picasso.get().load(R.drawable.warn).into(mapImage);
                proRibbon.setVisibility(View.VISIBLE);
                proRibbon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BillingHelper.startBuyActivity(c);
                    }
                });
            }
        }
    }

    static class NearestViewHolder extends BarsViewHolder implements FixedViewHolder {
        private StationListAdapter adapter;
        private AppCompatSpinner nearestSpinner;
        private View nearestSpinnerLayout;
        private final TextView headerView;
        private final TextView footerView;

        NearestViewHolder(final Context context, StationListAdapter adapter, View view, int barCount, int unit) {
            super(context, view, barCount, unit);
            this.adapter = adapter;
            nearestSpinnerLayout = view.findViewById(R.id.nearestSpinnerLay);
            nearestSpinner = view.findViewById(R.id.nearestNumberSpinner);
            headerView = view.findViewById(R.id.headerText);
            footerView = view.findViewById(R.id.footerText);

            setupNearestSpinner();
        }

        private void setupNearestSpinner() {
            Context context = nearestSpinner.getContext();
            ArrayAdapter spinnerAdapter;
            // Premium users get a plain ArrayAdapter; others get RibbonSpinnerAdapter built with
            // the same items plus an int array.
            if (isProVersion) {
                spinnerAdapter = new ArrayAdapter<CharSequence>(context, R.layout.nearest_station_spinner_item,
                                                         context.getResources().getStringArray(R.array.nearest_number_array));
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            } else {
                spinnerAdapter = new RibbonSpinnerAdapter(context, R.layout.nearest_station_spinner_item,
                                                   context.getResources().getStringArray(R.array.nearest_number_array),
                                                   new int[]{2, 3, 4, 5});
            }
            nearestSpinner.setAdapter(spinnerAdapter);
            // Starts from the saved count, passing false so the selection is not animated.
            nearestSpinner.setSelection(AppSettings.nearestStations, false);
            nearestSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    // Only valid positions reach onNearestSelected.
                    if (position != AdapterView.INVALID_POSITION) {
                        onNearestSelected(position);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // A tap anywhere on the spinner's layout opens the spinner's dropdown.
            nearestSpinnerLayout.setOnClickListener(view -> {
                nearestSpinner.performClick();
            });
        }

        private void onNearestSelected(int nearestNum) {
            // Updates the in-memory setting, saves it as a string preference, then asks the
            // fragment to reload without a location change.
            AppSettings.nearestStations = nearestNum;
            AppPrefs.setPrefString(String.valueOf(nearestNum), "pref_nearest_stations",
                                   nearestSpinner.getContext());
            adapter.listener.onLocationUnchanged();
        }

        @Override
        void bindItem(final Context context, final List<Object> items,
                      final int position, HashMap<StationId, StationData> stationMeasurements) {
            super.bindItem(context, items, position, stationMeasurements);
            // Only the holder at position 0, which shows the spinner, rebuilds per reloadSettings
            // call, since the shared flag is cleared here.
            if (spinnerNeedsRefresh && position == 0) {
                setupNearestSpinner();
                spinnerNeedsRefresh = false;
            }
            // Only the first card shows the header and spinner; other cards of this type hide
            // them, since holders are recycled across positions.
            if (position == 0) {
                headerView.setText(R.string.nearest);
                headerView.setVisibility(View.VISIBLE);
                nearestSpinnerLayout.setVisibility(View.VISIBLE);
            } else {
                headerView.setVisibility(View.GONE);
                nearestSpinnerLayout.setVisibility(View.GONE);
            }

            // The favourites footer goes under the card at the insert index only if more items
            // follow it; with insert index 2 and 5 items it shows, with 3 items it does not.
            if (position == PendingRecords.getInsertIndex() && items.size() > PendingRecords.getInsertIndex() + 1) {
                footerView.setText(R.string.favourites);
                footerView.setVisibility(View.VISIBLE);
            } else {
                footerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holds a card for unknown view types; onBindViewHolder leaves it as inflated.
     */
    static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View view) {
            super(view);
        }
    }
}

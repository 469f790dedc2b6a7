/*
 * Backs a RecyclerView that shows one header row followed by one row per station, so a station at
 * list index i sits at adapter position i + 1. The header holds a sort toggle, a province spinner
 * and a progress bar, and calls back into the adapter to sort or filter. Clicking a station row
 * toggles it in selectedStations, or opens the purchase screen for a pro station while pro is not
 * unlocked. Both filters first restore the full list through restoreStations. They then edit the
 * visible list toward the result with per-item remove, insert and move notifications rather than a
 * full reset. The list passed to the constructor is edited in place, and allStations keeps the
 * full copy while isFiltered is true.
 */
package pl.nortenex.polishairpollution.activity.stationsselect;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.nortenex.polishairpollution.AppPrefs;
import pl.nortenex.polishairpollution.BillingHelper;
import pl.nortenex.polishairpollution.R;
import pl.nortenex.polishairpollution.database.fire.DataSource;
import pl.nortenex.polishairpollution.database.fire.StationInfo;
import pl.nortenex.polishairpollution.pollution.PollutionLevels;
import pl.nortenex.polishairpollution.ui.ImageUtils;

class StationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Visible rows in display order; this is the caller's list object and every add, remove, sort
     * and clear below changes it directly.
     */
    private List<StationInfo> stations;
    private StationsSelectActivity activity;
    private int sortMode;
    private StationSorter sorter;
    private Typeface lightTypeface, regularTypeface;
    private FilterHeaderHolder headerHolder;
    private List<StationInfo> selectedStations;
    /**
     * Adapter position of the most recently clicked row, or of a selected row at the time it was
     * bound.
     */
    private int selectedPosition;
    private boolean singleSelection;
    /**
     * Full list saved by restoreStations; it is only restored while isFiltered is true.
     */
    private List<StationInfo> allStations;
    private boolean isFiltered;
    /**
     * Static so the static StationViewHolder can read it in bind; refreshed from BillingHelper in
     * the constructor and in refreshProStatus.
     */
    private static boolean proUnlocked;

    StationsAdapter(List<StationInfo> stations, StationsSelectActivity activity,
                    int sortMode, List<StationInfo> selected, boolean singleSelection) {
        this.stations = stations;
        this.activity = activity;
        this.sortMode = sortMode;
        // Copied, so later selections and deselections do not change the list the caller passed
        // in.
        this.selectedStations = new ArrayList<>(selected);
        this.singleSelection = singleSelection;
        proUnlocked = BillingHelper.isPremium();
    }

    // Row 0 is the header, so adapter positions are shifted by one.
    private void insertStation(int position, StationInfo station) {
        stations.add(position, station);
        notifyItemInserted(position + 1);
    }

    /**
     * The order matters: removing first leaves only stations that stay, inserting then adds the
     * rest, and reordering fixes positions. For example, visible [A,B,C] with new [C,A] loses B to
     * give [A,C], inserts nothing, then moves A from index 0 to 1 to give [C,A].
     */
    private void replaceStations(List<StationInfo> newStations) {
        removeMissingStations(newStations);
        addNewStations(newStations);
        reorderStations(newStations);
    }

    private void addNewStations(List<StationInfo> newStations) {
        // Removals have already run, so by step i the visible list holds every earlier entry of
        // newStations and its size is at least i, which keeps the insert index valid; contains
        // relies on StationInfo equality.
        int newStationsSize = newStations.size();
        for (int i = 0; i < newStationsSize; i++) {
            StationInfo station = newStations.get(i);
            if (!stations.contains(station)) {
                insertStation(i, station);
            }
        }
    }

    private void moveStation(int from, int to) {
        // Both indexes are shifted by one for the header, e.g. moving list index 2 to 0 is
        // reported as adapter positions 3 to 1.
        StationInfo station = stations.remove(from);
        stations.add(to, station);
        notifyItemMoved(from + 1, to + 1);
    }

    private void reorderStations(List<StationInfo> sortedStations) {
        // Fills positions from the last one down. Once every position above i holds its final
        // station, the station for i can only sit at or below i, so moving it never disturbs
        // positions already placed.
        for (int i = sortedStations.size() - 1; i >= 0; i--) {
            StationInfo station = sortedStations.get(i);
            int currentPosition = stations.indexOf(station);
            if (currentPosition >= 0 && currentPosition != i) {
                moveStation(currentPosition, i);
            }
        }
    }

    private void removeMissingStations(List<StationInfo> newStations) {
        // Walks backward so each removal only shifts indexes that have already been visited.
        for (int i = stations.size() - 1; i >= 0; i--) {
            StationInfo currentStation = stations.get(i);
            if (!newStations.contains(currentStation)) {
                removeStation(i);
            }
        }
    }

    /**
     * Replaces the contents in place and redraws every row at once, without per-item animation.
     */
    private void setStations(List<StationInfo> stations) {
        this.stations.clear();
        this.stations.addAll(stations);
        notifyDataSetChanged();
    }

    private void removeStation(int position) {
        stations.remove(position);
        notifyItemRemoved(position + 1);
    }

    /**
     * Also sorts the saved full list while filtered, so clearing the filter later brings the
     * stations back in the same order.
     */
    private void sortStations(int sortMode) {
        if (sorter == null) {
            sorter = new StationSorter();
        }
        sorter.sort(stations, sortMode);
        notifyDataSetChanged();

        if (isFiltered) {
            if (allStations != null) {
                if (allStations.size() > 0) {
                    sorter.sort(allStations, sortMode);
                }
            }
        }
    }

    private void toggleSelection(int position) {
        // Position 0 is the header, and RecyclerView.NO_POSITION (-1) also fails this check, so
        // neither of them touches the list.
        if (position > 0) {
            StationInfo station = stations.get(position - 1);
            boolean selected = station.isSelected();
            if (!singleSelection) {
                if (!selected) {
                    selectedStations.add(station);
                } else {
                    selectedStations.remove(station);
                }
            } else {
                // In single mode, selecting a station ends the activity through
                // finishWithResultDelayed, while clicking the already selected station only
                // deselects it.
                if (!selected) {
                    // Only one station may be selected, so deselect the previous one.
                    if (!selectedStations.isEmpty()) {
                        StationInfo previous = selectedStations.get(0);
                        if (previous != null) {
                            previous.setSelected(false);
                            selectedStations.clear();
                            // Filtering moves rows without rebinding them, so the previous
                            // station's row is looked up now and redrawn as deactivated.
                            notifyItemChanged(stations.indexOf(previous) + 1);
                        }
                    }
                    selectedStations.add(station);
                    activity.finishWithResultDelayed();
                } else {
                    selectedStations.remove(station);
                }
            }
            // The flag is flipped only after the bookkeeping above, which depends on the old
            // value.
            station.setSelected(!selected);
            notifyItemChanged(position);
            // Runs after every toggle, deselections included.
            activity.showDoneIcon();
        }
    }

    /**
     * Distance sorting is allowed only when the activity reports that the location is known.
     */
    private boolean canSortByDistance() {
        return activity.ensureLocationKnown();
    }

    /**
     * While filtered, puts the saved full list back and clears the flag. Otherwise it snapshots
     * the current list as that saved copy. Either way allStations then holds the full list.
     */
    private void restoreStations() {
        if (isFiltered) {
            if (allStations != null) {
                setStations(allStations);
                isFiltered = false;
                return;
            }
        }
        // Also reached while filtered if no snapshot exists; in that case the current filtered
        // list becomes the snapshot.
        allStations = new ArrayList<>(stations);
    }

    @Override
    public int getItemCount() {
        // The extra row is the header.
        return stations.size() + 1;
    }

    /**
     * Matching always runs over the full saved list, so a text query replaces any province filter
     * instead of narrowing it; a null query clears filtering.
     */
    void filterByQuery(String query) {
        if (query != null) {
            restoreStations();
            // The query and station text are lowercased and passed through StringUtils.stripAccents,
            // so matching ignores case.
            String normalizedQuery = StringUtils.stripAccents(query.toLowerCase());
            List<StationInfo> filtered = new ArrayList<>();

            for (StationInfo station : allStations) {
                // A station is kept when its city, or its street if it has one, contains the
                // normalized query.
                String city = StringUtils.stripAccents(station.city).toLowerCase();
                if (!city.contains(normalizedQuery)) {
                    if (station.street != null) {
                        String street = StringUtils.stripAccents(station.street).toLowerCase();
                        if (!street.contains(normalizedQuery)) {
                            continue;
                        }
                    } else {
                        continue;
                    }
                }

                filtered.add(station);
            }

            replaceStations(filtered);
            isFiltered = true;
        } else {
            // When nothing was filtered, this only takes a fresh snapshot of the current list.
            restoreStations();
            isFiltered = false;
        }
    }

    void setFilterEnabled(boolean enabled) {
        if (headerHolder != null) {
            headerHolder.setFilterEnabled(enabled);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks the header and type 0 a station row; onCreateViewHolder branches on these
        // same values.
        return position == 0 ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both typefaces are loaded once and shared by every holder this adapter creates.
        if (lightTypeface == null) {
            lightTypeface = Typeface.createFromAsset(parent.getContext().getAssets(),
                    "Roboto-Light.ttf");
            regularTypeface = Typeface.createFromAsset(parent.getContext().getAssets(),
                    "Roboto-Regular.ttf");
        }
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.stations_select_row, parent, false);
            return new StationViewHolder(view, lightTypeface, regularTypeface);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.stations_select_header, parent, false);
            // Kept so that the adapter's filter, progress and sort calls can reach the header;
            // most of them do nothing while it is still null.
            headerHolder = new FilterHeaderHolder(view, sortMode, lightTypeface, this);
            return headerHolder;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof StationViewHolder) {
            // The header takes adapter position 0, hence the -1.
            StationInfo station = stations.get(position - 1);
            StationViewHolder stationHolder = (StationViewHolder) holder;
            stationHolder.bind(station);
            // Locked pro stations get a purchase click instead of selection, and their rows are
            // never shown as activated.
            if (station.isPro && !proUnlocked) {
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BillingHelper.startBuyActivity(activity);
                    }
                };
                holder.itemView.setOnClickListener(onClickListener);
                // A recycled row may still show the selection of the station it held before.
                holder.itemView.setActivated(false);
            } else {
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time because inserts, moves and removals
                        // shift rows without rebinding them.
                        toggleSelection(holder.getAdapterPosition());
                        selectedPosition = holder.getAdapterPosition();
                    }
                };
                holder.itemView.setOnClickListener(onClickListener);
                final boolean selected = station.isSelected();
                holder.itemView.setActivated(selected);

                // Remembers which row showed the selection when bound; rows may move since.
                if (selected) {
                    selectedPosition = holder.getAdapterPosition();
                }
            }
        }
    }

    void setProgressVisible(boolean visible) {
        if (headerHolder != null) {
            headerHolder.setProgressVisible(visible);
        }
    }

    void resetFilter() {
        if (headerHolder != null) {
            headerHolder.resetFilter();
        }
    }

    int getFilterPosition() {
        if (headerHolder != null) {
            return headerHolder.getFilterPosition();
        }
        // -1 means the header has not been created yet.
        return -1;
    }

    List<StationInfo> getSelectedStations() {
        return selectedStations;
    }

    /**
     * Unlike the header's own click handler, this does not check canSortByDistance. It
     * dereferences headerHolder directly, so the header row must already exist.
     */
    void setSortMode(int sortMode) {
        this.sortMode = sortMode;
        sortStations(sortMode);
        headerHolder.updateSortMode(sortMode);
    }

    int getSortMode() {
        if (headerHolder != null) {
            return headerHolder.sortMode;
        }
        // -1 means the header has not been created yet.
        return -1;
    }

    /**
     * restoreStations runs first, so the loop below sees every station rather than the result of
     * an earlier query; a provinceId of -1 keeps the restored full list.
     */
    void filterByProvince(int provinceId) {
        restoreStations();

        if (provinceId != -1) {
            List<StationInfo> filtered = new ArrayList<>();
            for (StationInfo station : stations) {
                if (station.provinceId == provinceId) {
                    filtered.add(station);
                }
            }
            replaceStations(filtered);
            isFiltered = true;
        } else {
            isFiltered = false;
        }
    }

    /**
     * Rows that are already bound keep their old ribbon and click handler until they are bound
     * again.
     */
    void refreshProStatus() {
        proUnlocked = BillingHelper.isPremium();
    }

    /**
     * Header row. Tapping the sort label or value switches between the two sort modes, and the
     * province spinner drives filterByProvince.
     */
    static class FilterHeaderHolder extends RecyclerView.ViewHolder {
        Spinner provinceSpinner;
        TextView sortValueText;
        TextView sortLabel;
        TextView provinceLabel;
        // 0 sorts by distance, 1 alphabetically
        private int sortMode = 0;
        StationsAdapter adapter;
        ProgressBar progressBar;

        FilterHeaderHolder(View itemView, int sortMode, Typeface typeface,
                           StationsAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            provinceSpinner = itemView.findViewById(R.id.filterProvinceSpinner);
            sortValueText = itemView.findViewById(R.id.sortValueText);
            sortLabel = itemView.findViewById(R.id.sortText);
            provinceLabel = itemView.findViewById(R.id.provinceText);
            progressBar = itemView.findViewById(R.id.locationProgressBar);

            applyTypeface(typeface);
            // Views are looked up before this because setSortMode and the spinner setup use them.
            // The spinner setup runs last because restoring the saved province goes through the
            // spinner, whose selection listener filters the adapter.
            setSortMode(sortMode);
            setupSortClicks();
            setupProvinceSpinner();
        }

        private void restoreLastProvince() {
            // Spinner index stored under "lastProvince"; the default of -1 means nothing is
            // stored, and the spinner then stays on its first entry.
            int lastProvince = AppPrefs.getPrefInt(provinceSpinner.getContext(),
                    "lastProvince", -1);
            if (lastProvince != -1) {
                provinceSpinner.setSelection(lastProvince);
            }
        }

        private void setupSortClicks() {
            View.OnClickListener sortClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int sortMode;
                    // Switching from distance to alphabetical is always allowed. Going back to
                    // distance needs adapter.canSortByDistance(), and a false result leaves the mode
                    // unchanged.
                    if (FilterHeaderHolder.this.sortMode == 0) {
                        sortMode = 1;
                    } else if (adapter.canSortByDistance()) {
                        sortMode = 0;
                    } else {
                        return;
                    }

                    setSortMode(sortMode);
                    // Passes the field that setSortMode just updated, so the header label and the
                    // list order agree.
                    adapter.sortStations(FilterHeaderHolder.this.sortMode);
                }
            };
            sortLabel.setOnClickListener(sortClickListener);
            sortValueText.setOnClickListener(sortClickListener);
        }

        private void setupProvinceSpinner() {
            Context context = provinceSpinner.getContext();
            // The spinner entries come from a string-array resource, and their order fixes the
            // position mapping in onProvinceSelected.
            List<String> provinces = Arrays.asList(
                    context.getResources().getStringArray(R.array.filter_province_array));
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(context,
                    R.layout.stations_select_filter_province_spinner_item, provinces);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            provinceSpinner.setAdapter(spinnerAdapter);
            provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    onProvinceSelected(position);
                }

                // Nothing is selected here, so the current filter stays as it is.
                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            provinceLabel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping the label opens the spinner's dropdown.
                    provinceSpinner.performClick();
                }
            });

            restoreLastProvince();
        }

        private void applyTypeface(Typeface typeface) {
            sortLabel.setTypeface(typeface);
            provinceLabel.setTypeface(typeface);
        }

        private void updateSortMode(int sortMode) {
            // Only acts when the mode actually changed, so a repeated distance mode does not hide
            // the progress bar again.
            if (sortMode != this.sortMode) {
                setSortMode(sortMode);
            }
        }

        private void onProvinceSelected(int position) {
            // Spinner position 0 is the "all provinces" entry
            int provinceId = PollutionLevels.getProvinceOrder(position - 1);
            adapter.filterByProvince(provinceId);
        }

        private void setSortMode(int sortMode) {
            this.sortMode = sortMode;

            // Any mode other than 0 or 1 is stored but leaves the label unchanged; distance mode
            // also hides the progress bar.
            switch (sortMode) {
                case 0:
                    sortValueText.setText(R.string.closest);
                    setProgressVisible(false);
                    break;
                case 1:
                    sortValueText.setText(R.string.alphabetic);
                    break;
            }
        }

        void resetFilter() {
            // Returns the spinner to its first entry without animation, skipping the call when it
            // is already there, and then disables the filter controls.
            if (provinceSpinner.getSelectedItemPosition() != 0) {
                provinceSpinner.setSelection(0, false);
            }
            setFilterEnabled(false);
        }

        int getFilterPosition() {
            if (provinceSpinner != null) {
                return provinceSpinner.getSelectedItemPosition();
            }
            return -1;
        }

        void setFilterEnabled(boolean enabled) {
            // The spinner and its label are always enabled or disabled together.
            provinceSpinner.setEnabled(enabled);
            provinceLabel.setEnabled(enabled);
        }

        void setProgressVisible(boolean visible) {
            // GONE rather than INVISIBLE, so the bar takes up no space while hidden.
            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * One station row. Typefaces are applied once when the holder is created, and bind refills
     * every field, since recycled rows otherwise keep the previous station's values.
     */
    private static class StationViewHolder extends RecyclerView.ViewHolder {
        private TextView cityText, streetText, distanceText, provinceText, forecastTypeText;
        private View proRibbonView;

        StationViewHolder(View itemView, Typeface lightTypeface, Typeface regularTypeface) {
            super(itemView);
            cityText = itemView.findViewById(R.id.cityText);
            streetText = itemView.findViewById(R.id.streetText);
            provinceText = itemView.findViewById(R.id.provinceText);
            distanceText = itemView.findViewById(R.id.distanceText);
            forecastTypeText = itemView.findViewById(R.id.forecastType);
            proRibbonView = itemView.findViewById(R.id.proRibbonImage);
            applyTypefaces(lightTypeface, regularTypeface);
        }

        private void applyTypefaces(Typeface lightTypeface, Typeface regularTypeface) {
            cityText.setTypeface(regularTypeface);
            streetText.setTypeface(lightTypeface);
            provinceText.setTypeface(lightTypeface);
            distanceText.setTypeface(lightTypeface);
            forecastTypeText.setTypeface(lightTypeface);
        }

        void bind(StationInfo station) {
            cityText.setText(station.city);
            if (station.street != null) {
                // The comma prefix makes the street read as a continuation of the city; the street
                // is cleared when absent so that a recycled row drops the old one.
                streetText.setText(", " + station.street);
            } else {
                streetText.setText("");
            }
            // LOOK sources fill the sensor template with the look string, and every other source
            // shows the station_gios text.
            if (station.id.getSource() == DataSource.LOOK) {
                Resources resources = forecastTypeText.getResources();
                String template = resources.getString(R.string.sensor);
                String info = resources.getString(R.string.look);
                forecastTypeText.setText(String.format(template, info));
            } else {
                forecastTypeText.setText(forecastTypeText.getResources().getText(
                        R.string.station_gios));
            }

            Float distance = station.distance;
            if (distance != null) {
                // The distance is divided by 1000 and shown in kilometres with one decimal, so
                // 2345.0 becomes "2.3 km". Formatting uses the default locale, so the decimal
                // separator may be a comma.
                distanceText.setText(String.format("%.1f km", distance / 1000.0f));
                // The 10 dp left padding is applied only when a distance is shown, and is reset to
                // 0 otherwise because rows are recycled.
                int padding = ImageUtils.dpToPx(distanceText.getResources().getDisplayMetrics(), 10);
                distanceText.setPadding(padding, 0, 0, 0);
            } else {
                distanceText.setText("");
                distanceText.setPadding(0, 0, 0, 0);
            }

            int provinceId = station.provinceId;
            if (provinceId != -1) {
                provinceText.setText(PollutionLevels.getProvinceName(provinceId));
            } else {
                provinceText.setText("");
            }

            // The ribbon uses the same locked-pro test as onBindViewHolder, so it appears exactly
            // on rows whose click opens the purchase screen.
            if (station.isPro && !proUnlocked) {
                proRibbonView.setVisibility(View.VISIBLE);
            } else {
                proRibbonView.setVisibility(View.GONE);
            }
        }
    }
}

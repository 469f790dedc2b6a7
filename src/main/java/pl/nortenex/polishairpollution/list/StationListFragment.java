/*
 * Shows the user's saved stations and nearest-location entries in a RecyclerView inside a
 * swipe-refresh layout. items is the adapter list, rebuilt from StationRegistry selections. It
 * holds StationData entries taken from the stationItems cache, or fresh placeholders, plus
 * FavouriteItem entries of type 1. The StationSetSync subscriber reports station info and
 * measurements back through the listener callbacks, which update the cache and refresh the
 * adapter. onResume subscribes to the selected ids, asks LocationStationsUpdater for nearby
 * stations and scrolls to any pending selection; onPause detaches the subscriber and saves the
 * list. Location results flow through onStationsLoaded into applyLocations, which swaps the
 * location entries and changes the subscriptions to match.
 */
package pl.nortenex.polishairpollution.list;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.github.clans.fab.FloatingActionMenu;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;

import pl.nortenex.polishairpollution.InfoNewActivity;
import pl.nortenex.polishairpollution.R;
import pl.nortenex.polishairpollution.database.fire.AirQualityCalculator;
import pl.nortenex.polishairpollution.database.fire.Location;
import pl.nortenex.polishairpollution.database.fire.StationInfo;
import pl.nortenex.polishairpollution.database.fire.StationMeasurements;
import pl.nortenex.polishairpollution.database.fire.StationId;
import pl.nortenex.polishairpollution.database.fire.listeners.AbstractStationSync;
import pl.nortenex.polishairpollution.database.fire.listeners.StationSetSync;
import pl.nortenex.polishairpollution.pollution.StationData;
import pl.nortenex.polishairpollution.pollution.StationSummary;
import pl.nortenex.polishairpollution.ui2.DialogHelper;
import pl.nortenex.polishairpollution.location.LocationStationsUpdater;
import pl.nortenex.polishairpollution.util.AppSettings;
import pl.nortenex.polishairpollution.util.StationRegistry;
import pl.nortenex.polishairpollution.util.model.FavouriteItem;

public class StationListFragment extends Fragment implements AbstractStationSync.StationListener, LocationStationsUpdater.StationsCallback {

    /**
     * This same list object is handed to the adapter in onViewCreated, so it is changed in place
     * rather than replaced.
     */
    public List<Object> items;//данные станции
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private FavouriteItem pendingSelection;
    private StationSetSync subscriber;
    /**
     * Latest computed data per station, filled by onMeasurements. The adapter also gets this map,
     * and rebuildItems copies entries from it.
     */
    private HashMap<StationId, StationData> stationItems;//все станции
    /**
     * Counts measurement callbacks since the last onResume. Together with done, it makes
     * updateWidgets run once per fragment instance.
     */
    private int updateCount;
    private boolean done;
    private LocationStationsUpdater locationTracker;
    private SortedMap<Float, Location> sortedLocations;

    public StationListFragment() {
    }

    /**
     * First N elements of sorted map.
     */
    private SortedMap<Float, Location> takeFirst(SortedMap<Float, Location> src, int n) {
        int i = 0;
        Float end = null;

        for (Float key : src.keySet()) {
            if (i++ == n) {
                end = key;
                break;
            }
        }

        // headMap returns a view backed by src, not a copy.
        return end == null ? src : src.headMap(end);
    }

    /**
     * Static Fragment constructor for specific station.
     */
    public static StationListFragment newInstanceForSelection(FavouriteItem selection) {
        StationListFragment fragment = new StationListFragment();

        if(selection.type==0){
        Bundle args = new Bundle();
        args.putInt("selected_id", selection.itemId.getIndex());
        args.putString("selected_source", selection.itemId.getKey());
        fragment.setArguments(args);
        }

        return fragment;
    }

    /**
     * Fills every registered station's distance in metres from the last known device location.
     * Nothing changes when there is no station list or no location fix yet.
     */
    private void updateDistances(){
        List<StationInfo> stations = StationRegistry.getStations();

        if(stations!=null) {
            android.location.Location lastLocation=locationTracker.getLastLocation();

            if(lastLocation!=null) {
                for (StationInfo station : stations) {
                    station.distance = lastLocation.distanceTo(station.getLocation());
                }
            }
        }
    }

    /**
     * Static Fragment constructor.
     */
    public static StationListFragment newInstance() {
        return new StationListFragment();
    }

    /**
     * Find selected station in adapter list.
     */
    private int findSelectedIndex() {
        int size = items.size();

        for (int i = 0; i < size; i++) {
            Object obj = items.get(i);
            if (obj instanceof StationData) {
                StationData item = (StationData) obj;

                if (item.station.equals(pendingSelection.itemId)) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Build adapter list.
     */
    private void rebuildItems() {
        if (items == null) {
            items = new ArrayList<>();
        } else {
            items.clear();
        }

        List<FavouriteItem> selStations = StationRegistry.getSelections();

        if (selStations != null && selStations.size() > 0) {
            for (FavouriteItem station : selStations) {
                if (station != null) {
                    // A type 0 selection reuses cached data when there is some, or else adds an
                    // empty StationData for that id. A type 1 selection is added as the
                    // FavouriteItem itself. Null entries and other types are skipped.
                    if (station.type == 0) {
                        if (stationItems.get(station.itemId) == null) {
                            items.add(new StationData(station.itemId));
                        } else {
                            items.add(stationItems.get(station.itemId));
                        }
                    } else if (station.type == 1) {
                        items.add(station);
                    }
                }
            }
        }
    }

    private void notifyAdapterChanged() {
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Parse recent sorted list of locations.
     */
    private void applyLocations() {
        if (sortedLocations != null) {
            int total = AppSettings.nearestStations;

            // With one nearest station, only the first key's location is synced as a single entry;
            // otherwise the first total locations replace the location entries together.
            if(total==1) {
                Float firstKey=sortedLocations.firstKey();
                updateLocationEntry(sortedLocations.get(firstKey));
            }
            else{
                replaceLocationEntries(takeFirst(sortedLocations, total).values());
            }

            // Save favorites.
            StationRegistry.setSelectionsFromObjects(items);

            updateDistances();
            notifyAdapterChanged();

            InfoNewActivity activity = (InfoNewActivity) getActivity();
            if (activity != null) {
                activity.hideTooltipsAnimated();
            }
        }
    }

    private void setupRecyclerView() {
        // RecyclerView is the holder for the UI elements.
        recyclerView = new RecyclerView(getContext());
        recyclerView.setId(R.id.userRecyclerListView);

        // Converts 6 dp to pixels for the top and bottom padding. With clip-to-padding off, items
        // can scroll through that padding.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                getResources().getDisplayMetrics());
        recyclerView.setClipToPadding(false);
        recyclerView.setPadding(0, padding, 0, padding);

        // Layout manager - vertical list.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        //скрытие кнопки
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    FloatingActionMenu fab = getActivity().findViewById(R.id.floatingActionMenu);

                    // A threshold of 20 pixels each way means small scroll steps leave the menu
                    // button alone. A step of dy = 25 hides it, dy = -25 shows it, and dy = 10
                    // changes nothing.
                    if (dy > 20) {
                        fab.hideMenuButton(true);
                    }
                    else if(dy < -20) {
                        fab.showMenuButton(true);
                    }
            }
        });

    }

    private void checkConnectivity() {
        DialogHelper uiHelper = DialogHelper.getInstance();
        Context context = getContext();

        if (context != null) {
            // Without a network, a snackbar is shown only while the fragment is attached. With a
            // network and a location selection, the refresh spinner starts; onMeasurements stops
            // it later.
            if (!uiHelper.isNetworkAvailable(context)) {
                if (isAdded()) {
                    Snackbar.make(swipeRefresh, getString(R.string.no_internet), Snackbar.LENGTH_LONG)
                            .show();
                }
            } else {
                if (StationRegistry.hasLocationSelection()) {
                    uiHelper.setRefreshing(true, swipeRefresh);
                }
            }
        }
    }

    /**
     * Replace location entries with pending station items.
     */
    public void replaceLocationEntries(Collection<Location> locations) {
        List<StationSummary> requestStations = new ArrayList<>();
        List<StationId> requestStationIds = new ArrayList<>();

        for (Location location : locations) {
            requestStations.add(new StationSummary(location.id));
            requestStationIds.add(location.id);
        }

        PendingRecords pendingRecords = new PendingRecords(items);
        Set<StationId> updateIds = pendingRecords.syncList(requestStations);
        subscriber.removeStations(updateIds);

        subscriber.addStations(requestStationIds);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStationsLoaded(SortedMap<Float, Location> locations) {
        // Keeps the first six locations in key order before applying them.
        sortedLocations = takeFirst(locations, 6);
        applyLocations();
    }

    /**
     * Single-location version of replaceLocationEntries, with the same remove-then-add order for
     * subscriptions.
     */
    public void updateLocationEntry(Location location) {
        StationSummary station = new StationSummary(location.id);
        PendingRecords pendingRecords = new PendingRecords(items);
        Set<StationId> updateIds = pendingRecords.syncOne(station);

        subscriber.removeStations(updateIds);
        subscriber.addStation(location.id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStationInfo(StationInfo stationInfo) {
        if (stationInfo != null) {
            android.location.Location lastLocation=locationTracker.getLastLocation();
            if(lastLocation!=null) {
                // The distance is updated only when a location fix exists. The adapter is
                // refreshed either way to show the new info.
                stationInfo.distance = lastLocation.distanceTo(stationInfo.getLocation());
            }

            notifyAdapterChanged();
        }
    }

    /**
     * Optionally set station id to target.
     */
    public void setPendingSelection(StationId stationId) {
        // Wrapped as a type 0 FavouriteItem so findSelectedIndex can compare its itemId.
        this.pendingSelection = new FavouriteItem(stationId, 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMeasurements(StationId stationId, StationMeasurements measurements) {
        if (measurements != null) {
            // Non-null data replaces the cached entry under the measurement's own id. Null removes
            // the cached entry for the reported id.
            StationData stData = AirQualityCalculator.getInstance().getMeasurementSet(measurements);
            // Replace station item in collection by new data.
            stationItems.put(measurements.id, stData);
        } else {
            stationItems.remove(stationId);
        }

        notifyAdapterChanged();

        if (!done && StationRegistry.getSelections() != null) {
            int count = StationRegistry.getSelections().size();

            // Widgets update when the callback count since onResume reaches the number of
            // selections. With 3 selections, that is the third callback. Every callback counts,
            // including repeats for the same station. done stays true afterwards, so this runs
            // only once.
            if (++updateCount == count) {
                InfoNewActivity activity = (InfoNewActivity) getActivity();
                if (activity != null) {
                    activity.updateWidgets();
                    done = true;
                }
            }
        }

        // The spinner is stopped after every measurement callback.
        DialogHelper.getInstance().setRefreshing(false, swipeRefresh);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLocationUnchanged() {
        applyLocations();
    }

    /**
     * A pull to refresh only re-binds the adapter and reports the result in a snackbar. The
     * spinner is stopped in both branches.
     */
    public void refreshStations() {
        if (!DialogHelper.getInstance().isNetworkAvailable(getContext())) {
            Snackbar.make(swipeRefresh, getString(R.string.no_internet), Snackbar.LENGTH_LONG)
                    .show();
        } else {
            notifyAdapterChanged();
            Snackbar.make(swipeRefresh, getString(R.string.data_synchronized), Snackbar.LENGTH_LONG)
                    .show();
        }

        swipeRefresh.setRefreshing(false);
    }

    public void reloadItems() {
        rebuildItems();

        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Assumes the adapter is already attached whenever the RecyclerView exists; reloadSettings
     * runs before the re-bind so rows use the new settings.
     */
    public void refreshAdapterViews() {
        if (recyclerView != null) {
            StationListAdapter adapter = (StationListAdapter) recyclerView.getAdapter();

            adapter.reloadSettings();
            adapter.notifyDataSetChanged();
        }
    }

    public void saveUserList() {
        if (recyclerView != null) {
            StationListAdapter adapter = (StationListAdapter) recyclerView.getAdapter();

            // Writes to the registry only when the adapter reports that the user changed the list.
            if (adapter != null && adapter.hasChanges) {
                StationRegistry.setSelectionsFromObjects(items);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The subscriber, cache and item list are created here, before any view, so onViewCreated
        // can pass them straight to the adapter.
        subscriber = new StationSetSync(this, true);
        stationItems = new HashMap<>();
        locationTracker = new LocationStationsUpdater();
        rebuildItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null container makes the fragment view-less and skips the rest of the setup.
        if(container == null) {
            return null;
        }

        Bundle args = getArguments();
        if (args != null) {
            // -1 means no station was passed in; otherwise the pending selection is rebuilt from
            // source and index.
            int selectedId = args.getInt("selected_id", -1);

            if (selectedId != -1) {
                String selectedSource = args.getString("selected_source");
                setPendingSelection(new StationId(selectedSource, selectedId));
            }
        }

        InfoNewActivity activity = (InfoNewActivity) getActivity();
        // Casts the host to InfoNewActivity to set the toolbar for the list screen.
        activity.updateToolbar(R.drawable.chimney,getString(R.string.app_name),R.id.all, false, false, false);

        FrameLayout content = new FrameLayout(container.getContext());
        content.setBackgroundColor(getResources().getColor(R.color.background));

        swipeRefresh = new SwipeRefreshLayout(container.getContext());
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshStations();
            }
        });

        // These four colours cycle on the refresh spinner.
        swipeRefresh.setColorSchemeColors(
                0xFF63CC06,
                0xFFEEC20B,
                0xFFC40000,
                0xFF7E0041

        );

        setupRecyclerView();
        // Nested scrolling is turned off so the list does not pass scroll events to its parent.
        ViewCompat.setNestedScrollingEnabled(recyclerView, false);

        swipeRefresh.addView(recyclerView);
        content.addView(swipeRefresh);
        return content;
    }


    @Override
    public void onPause() {
        // Subscriptions are detached before saving, so no callback changes items while they are
        // being persisted.
        subscriber.detachAll();
        saveUserList();
        super.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        checkConnectivity();

        if (AppSettings.nearestStations > 0) {
            locationTracker.requestStations(getActivity(), this, this);
        }

        // Reset before new subscriptions are set, so the widget-update count starts from the
        // callbacks of this resume.
        updateCount = 0;

        if (recyclerView != null) {
            StationListAdapter adapter = (StationListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.refreshProFlag();
            }
        }

        // Subscribes to the currently selected ids, then makes sure the sync is signed in.
        subscriber.setStations(StationRegistry.getSelectedStationIds());
        subscriber.ensureSignedIn(getActivity());

        // The pending selection is used once: the list scrolls to it if found, then it is cleared.
        if (pendingSelection != null) {
            int index = findSelectedIndex();

            if (index > -1) {
                RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
                manager.scrollToPosition(index);
            }

            pendingSelection = null;
        }

        super.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter gets the same items list and stationItems map that this fragment changes, so
        // notifyDataSetChanged is enough to show updates.
        StationListAdapter stationListAdapter = new StationListAdapter(getActivity(), this,
                items, stationItems);

        recyclerView.setAdapter(stationListAdapter);

        // Swipe and drag gestures on rows go through this callback, which is given the adapter and
        // the swipe-refresh layout.
        ItemTouchHelperCallback touchCallback = new ItemTouchHelperCallback(swipeRefresh, stationListAdapter);

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(touchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

}

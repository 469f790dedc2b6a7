/*
 * Lets the user pick favourite stations, or in widget mode a single station, from what each
 * configured source delivers through CityNameListener. onResume starts a load when the activity is
 * new or was paused longer than the refresh interval. Each onStationChanged call appends one
 * source's stations, and once the call count equals AppSettings.sources.size() the list gets
 * distances if a location is known, is sorted and goes into a new StationsAdapter. Back and the up
 * button both go through finishWithResult, which saves the selection to StationRegistry or returns
 * the chosen station to the widget caller.
 */
package pl.nortenex.polishairpollution.activity.stationsselect;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.nortenex.polishairpollution.AppPrefs;
import pl.nortenex.polishairpollution.BillingHelper;
import pl.nortenex.polishairpollution.R;
import pl.nortenex.polishairpollution.activity.BaseLocationActivity;
import pl.nortenex.polishairpollution.database.fire.DataSource;
import pl.nortenex.polishairpollution.database.fire.StationId;
import pl.nortenex.polishairpollution.database.fire.StationInfo;
import pl.nortenex.polishairpollution.database.fire.listeners.CityNameListener;
import pl.nortenex.polishairpollution.ui2.DialogHelper;
import pl.nortenex.polishairpollution.util.AppSettings;
import pl.nortenex.polishairpollution.util.StationRegistry;
import pl.nortenex.polishairpollution.util.model.FavouriteItem;

public class StationsSelectActivity extends BaseLocationActivity implements CityNameListener.Callback {
    private RecyclerView recyclerView;
    private StationsAdapter adapter;

    private SwipeRefreshLayout swipeRefresh;
    private SearchView searchView;
    private StationSorter sorter;
    private CityNameListener stationsLoader;

    private List<StationInfo> stations;
    /**
     * Set in onCreate; onLocationReady measures its 600 ms window from here.
     */
    private long startTime;
    /**
     * Set by onLocationEnabled when location was switched on without a fix yet, so the next
     * onLocationReady switches to distance sorting however late it arrives.
     */
    private boolean refreshPending;
    private boolean widgetMode;

    private StationId widgetStation;

    /**
     * Stations marked selected while loading; in normal mode finishWithResult compares the final
     * selection against this list to decide whether anything changed.
     */
    private List<StationInfo> selectedStations;

    private boolean proPurchased;

    /**
     * Zero until the first onPause, which makes the first onResume always load.
     */
    private long pauseTime;

    /**
     * Counts onStationChanged calls since the last reset in onResume; the adapter is built only
     * when it equals the number of configured sources.
     */
    private int loadedSources;

    private FirebaseAnalytics analytics;

    private void showSnackbar(int text)
    {
        Snackbar.make(swipeRefresh, text, Snackbar.LENGTH_LONG).show();
    }

    private void setupAdapter(int mode, List<StationInfo> selected)
    {
        adapter = new StationsAdapter(stations, this, mode, selected, widgetMode);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The extra is only put after a purchase succeeded in this activity, so its absence carries no
     * pro information.
     */
    private void addProExtra(Intent intent) {
        if(proPurchased)
            intent.putExtra("proPurchased", proPurchased);
    }

    private void filterStations(String query) {
        if(adapter != null) {
            adapter.filterByQuery(query);
            recyclerView.scrollToPosition(0);
        }
    }

    private void setRefreshing(boolean refreshing)
    {
        swipeRefresh.setRefreshing(refreshing);

        // Stopping also disables the layout so it cannot be pulled again; setRefreshing(true)
        // shows the spinner but does not re-enable pulling.
        if(!refreshing)
            swipeRefresh.setEnabled(false);
    }

    private void sortStations(int sortMode)
    {
        // Created on first use; mode 0 is chosen when a location is known, mode 1 otherwise.
        if(sorter == null)
            sorter = new StationSorter();

        sorter.sort(stations, sortMode);
    }

    private void updateDistances() {
        // Needs a non-null location; every station's distance is overwritten.
        for(StationInfo station : stations)
            station.distance = location.distanceTo(station.getLocation());

        // During loading the adapter may not exist yet; setupAdapter then shows the new distances.
        if(adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * A stationId of -1 means the widget has no preselected station. stationSource is the
     * source key the widget settings send; anything but "look" means GIOS.
     */
    private void readWidgetExtras() {
        Bundle extras = getIntent().getExtras();

        if(extras != null) {
            // A missing "widget" key reads as false, which keeps normal favourites mode.
            widgetMode = extras.getBoolean("widget");

            if(widgetMode) {
                int stationId = extras.getInt("stationId", -1);

                if(stationId != -1) {
                    DataSource source = DataSource.fromKey(extras.getString("stationSource"));
                    widgetStation = new StationId(source, stationId);
                }
            }
        }
    }

    private void setupRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                layoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
    }

    private void saveLastProvince()
    {
        int filterPosition = adapter.getFilterPosition();
        // -1 means no province filter is active; the previously saved province is then kept.
        if(filterPosition != -1)
            AppPrefs.setPrefInt(filterPosition, "lastProvince", this);
    }

    private void finishWithResult() {
        // Before the first full load there is no adapter, so nothing is returned or saved.
        if(adapter == null || adapter.getSelectedStations() == null)
            return;

        saveLastProvince();

        List<StationInfo> selectionResult = adapter.getSelectedStations();

        if(!widgetMode) {
            // List.equals compares element by element in order, so an added, removed or reordered
            // station counts as a change and rewrites StationRegistry; an unchanged selection
            // finishes without setting a result.
            if(!selectedStations.equals(selectionResult)) {
                StationRegistry.setStations(selectionResult);

                Intent intent = new Intent();
                intent.putExtra("stationsRefreshed", true);
                addProExtra(intent);
                setResult(RESULT_OK, intent);
            }

            finish();

            overridePendingTransition(R.anim.stay, R.anim.slide_down);
        }
        else {
            Intent intent = new Intent();

            // Only the first selected station is returned; an empty selection still finishes with
            // RESULT_OK but without id, source, city or street extras.
            if(!selectionResult.isEmpty()) {
                intent.putExtra("id", selectionResult.get(0).id.getIndex());
                intent.putExtra("source", selectionResult.get(0).id.getKey());

                intent.putExtra("city", selectionResult.get(0).city);
                intent.putExtra("street", selectionResult.get(0).street);
            }

            addProExtra(intent);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void setupSwipeRefresh() {
        swipeRefresh = findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            }
        });

        swipeRefresh.setColorSchemeColors(-10236922, -1129973, -3932160, -8519615);
        // The spinner starts on because the first load begins in onResume right after creation.
        swipeRefresh.setRefreshing(true);
    }

    private void onProPurchased() {
        // The adapter re-reads the pro status before a full redraw, the ad is hidden, and the flag
        // makes later result intents carry proPurchased.
        adapter.refreshProStatus();
        adapter.notifyDataSetChanged();
        AdView adView = findViewById(R.id.adView);
        adView.setVisibility(View.GONE);

        proPurchased = true;
    }

    @Override
    public void onCleared() {
        // Failure path of CityNameListener: the spinner stops, and the retry action shows it again
        // and calls signIn anew.
        setRefreshing(false);

        DialogHelper.getInstance().showRetrySnackbar(swipeRefresh, R.string.failed_to_get_station_infos, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRefreshing(true);
                stationsLoader.signIn(StationsSelectActivity.this);
            }
        });
    }

    @Override
    public void onStationChanged(DataSnapshot dataSnapshot) {
        // In widget mode selections and item stay null and only widgetStation decides the
        // preselected station.
        List<FavouriteItem> selections = null;
        FavouriteItem item = null;

        if(!widgetMode) {
            selections = StationRegistry.getSelections();
            // One FavouriteItem is reused as the probe for contains; its itemId is set to each
            // station's id before the lookup.
            item = new FavouriteItem(0);
        }

        for(DataSnapshot child : dataSnapshot.getChildren()) {
            StationInfo station = child.getValue(StationInfo.class);

            if (station != null) {

                // The parent key names the source and the child's own key is the numeric station
                // index; together they form the StationId.
                String key = child.getRef().getParent().getKey();
                int id = Integer.valueOf(child.getKey());
                station.id = new StationId(key, id);

                if(!widgetMode) {
                    item.itemId = station.id;

                    if(selections != null && selections.contains(item)) {
                        station.setSelected(true);
                        selectedStations.add(station);
                    }
                }
                else if(widgetStation != null && widgetStation.equals(station.id))
                {
                    station.setSelected(true);
                    selectedStations.add(station);
                }

                stations.add(station);
            }
        }

        // Example: with sources {gios, look} the first callback raises the count to 1 and only
        // appends stations; the second raises it to 2, matching the set size, and the sorted
        // adapter is built.
        loadedSources++;

        int sources = AppSettings.sources.size();

        // Every selected source has delivered its stations
        if(loadedSources == sources) {
            boolean isLocationReady = location != null;

            // Without a location the distances stay as loaded and the list is sorted with mode 1.
            if(isLocationReady)
                updateDistances();

            // Sort by distance only when the location is known
            int sortMode = isLocationReady ? 0 : 1;

            sortStations(sortMode);

            setupAdapter(sortMode, selectedStations);

            setRefreshing(false);
        }
    }

    @Override
    public void onLocationReady() {
        if(stations != null && stations.size() > 0)
            updateDistances();

        long currentTime = System.currentTimeMillis();

        // Switch to distance sorting if the location came right after start or was awaited
        if((currentTime - startTime < 600 || refreshPending)) {
            // Example: a fix 400 ms after onCreate, or any fix after refreshPending was set,
            // switches mode 1 to 0; a fix after 2 s otherwise keeps the current order. A mode
            // other than 1 is never changed here.
            if(adapter != null && adapter.getSortMode() == 1)
                adapter.setSortMode(0);
        }
    }

    @Override
    protected void onLocationEnabled() {
        // With a fix already present the list switches to distance sorting now; otherwise a
        // progress indicator shows until onLocationReady makes the pending switch.
        if(location != null)
            adapter.setSortMode(0);
        else {
            adapter.setProgressVisible(true);

            refreshPending = true;
        }
    }

    @Override
    protected void onLocationDenied() {
        adapter.setProgressVisible(false);
    }

    /**
     * Returns true only when a location is already known. Otherwise it starts the missing step,
     * asking to enable location settings if permission is granted or asking for the permission if
     * not, and returns false.
     */
    public boolean ensureLocationKnown() {
        if(location != null)
            return true;

        if(hasLocationPermission()) {
            adapter.setProgressVisible(true);
            showSnackbar(R.string.location_not_known_yet);
            requestLocationSettings();

            return false;
        }

        showSnackbar(R.string.location_blocked);
        requestLocationPermission();

        return false;
    }

    public void finishWithResultDelayed() {
        // The Handler binds to the calling thread's looper, so finishWithResult runs 100 ms later
        // on that thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finishWithResult();
            }
        }, 100);
    }

    public void loadAd() {
        // The view is shown before loading, and the listener hides it again if the request fails.
        final AdView adView = findViewById(R.id.adView);
        adView.setVisibility(View.VISIBLE);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                adView.setVisibility(View.GONE);
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });

        runOnUiThread(() -> {
            AdRequest.Builder adBuilder = new AdRequest.Builder();

            adBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");

            AdRequest adRequest = adBuilder.build();
            adView.loadAd(adRequest);
        });
    }

    public void showDoneIcon() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_done);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode)
        {
            // Request code 8104 with RESULT_OK marks a successful purchase; every other request
            // code goes to the base class.
            case 8104:
                if(resultCode == RESULT_OK)
                    onProPurchased();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // setResult only reaches the caller before the activity finishes, so finishWithResult runs
        // before super.
        finishWithResult();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stations_select_activity);

        overridePendingTransition(R.anim.slide_up, R.anim.stay);

        // Read before the lists exist, because onStationChanged branches on widgetMode and
        // widgetStation.
        readWidgetExtras();

        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        stations = new ArrayList<>();
        selectedStations = new ArrayList<>();

        setupRecyclerView();

        // Created but not subscribed; loading starts in onResume, which follows onCreate.
        stationsLoader = new CityNameListener(this);

        startTime = System.currentTimeMillis();

        setupSwipeRefresh();

        if(!BillingHelper.isPremium())
            loadAd();

        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setCurrentScreen(this, "stationSelect", StationsSelectActivity.class.getSimpleName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.stations_select_menu, menu);

        MenuItem search = menu.findItem(R.id.action_search);
        searchView = (SearchView) search.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filtering runs only on submit; typed text alone leaves the list unchanged.
                filterStations(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                filterStations(null);
                return false;
            }
        });

        // Expanding the search resets the adapter's filter; collapsing re-enables it and clears
        // the query filter.
        MenuItemCompat.setOnActionExpandListener(search, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if(adapter != null)
                    adapter.setFilterEnabled(true);
                // The collapsed SearchView never calls onClose once its text is empty.
                filterStations(null);
                return true;  // Return true to collapse action view
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if(adapter != null)
                    adapter.resetFilter();
                return true;  // Return true to expand action view
            }
        });

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cities are unsubscribed on every pause, and pauseTime records when so onResume can tell
        // how long the screen was away.
        stationsLoader.unsubscribeCities();
        pauseTime = (new Date()).getTime();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Example: a resume sooner than AppPrefs.getRefreshInterval() after the pause keeps the
        // current list and does not subscribe again; a later one reloads everything.
        if(pauseTime == 0 || (new Date()).getTime() - pauseTime > AppPrefs.getRefreshInterval()) {
            // The counter and the lists restart so that the next round of source callbacks
            // rebuilds the adapter without listing the stations twice.
            loadedSources = 0;
            stations = new ArrayList<>();
            selectedStations = new ArrayList<>();
            stationsLoader.ensureSignedIn(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if(searchView != null) {
            String query = searchView.getQuery().toString();

            // The query and the first visible row are saved only while the query is non-empty.
            if (!TextUtils.isEmpty(query)) {
                savedInstanceState.putString("searchViewQuery", query);

                int scrollPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                savedInstanceState.putInt("currentSearchPosition", scrollPosition);
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Same path as back but without super.onBackPressed, so the activity stays open whenever
        // finishWithResult returns early.
        finishWithResult();
        return true;
    }
}

/*
 * Shows air-quality stations as coloured markers on a Google map and keeps their measurements
 * fresh for the part of the map in view. Station positions arrive through the locations listener,
 * and the callbacks are counted against the number of configured sources; once that count is
 * reached, the camera is placed and marker icons are drawn. Each processed camera change filters
 * markers to the visible bounds and downloads measurements for visible stations whose last update
 * is older than the refresh interval, using a batch listener for small sets and a broad
 * measurements listener for large ones. Measurement callbacks are moved onto the main thread,
 * where they recolour markers. A tapped marker opens the host activity's bottom sheet and
 * subscribes to that station's details; the host must be an InfoNewActivity, since it is cast to
 * that type throughout.
 */
package pl.nortenex.polishairpollution.details2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.nortenex.polishairpollution.AppPrefs;
import pl.nortenex.polishairpollution.InfoNewActivity;
import pl.nortenex.polishairpollution.R;
import pl.nortenex.polishairpollution.database.fire.AirQualityCalculator;
import pl.nortenex.polishairpollution.database.fire.StationId;
import pl.nortenex.polishairpollution.database.fire.StationInfo;
import pl.nortenex.polishairpollution.database.fire.StationMeasurements;
import pl.nortenex.polishairpollution.database.fire.listeners.AbstractStationSync;
import pl.nortenex.polishairpollution.database.fire.listeners.AnonymousAuthenticator;
import pl.nortenex.polishairpollution.database.fire.listeners.LocationsSync;
import pl.nortenex.polishairpollution.database.fire.listeners.MeasurementsSync;
import pl.nortenex.polishairpollution.database.fire.listeners.StationFeedListener;
import pl.nortenex.polishairpollution.database.fire.listeners.StationSetSync;
import pl.nortenex.polishairpollution.dialog.LocationPermissionDialog;
import pl.nortenex.polishairpollution.ui.ImageUtils;
import pl.nortenex.polishairpollution.ui2.DialogHelper;
import pl.nortenex.polishairpollution.ui2.ResourceHelper;
import pl.nortenex.polishairpollution.ui2.ScreenshotTaker;
import pl.nortenex.polishairpollution.util.AppSettings;
import pl.nortenex.polishairpollution.util.StationRegistry;
import pl.nortenex.polishairpollution.util.model.FavouriteItem;

/**
 * Acts as the map-ready callback and as the listener for every loader it creates, so the loaders
 * built in initLoaders report straight back into this fragment.
 */
public class MapFragment extends SupportMapFragment implements OnMapReadyCallback,
        MeasurementsSync.MeasurementCallback,
        AbstractStationSync.StationListener,
        LocationsSync.LocationsCallback {

    /**
     * Minimum pause, in milliseconds, between camera changes before cameraListener acts on new
     * bounds.
     */
    private static int cameraThrottleMs = 600;
    /**
     * Static, so it is shared by every instance; read from the pref_map_fade preference in
     * onCreate and changed through setFadeEnabled.
     */
    static boolean mapFadeEnabled;

    /**
     * Number of locations callbacks since creation or the last resetStations; marker drawing and
     * bounds filtering wait until it equals the size of AppSettings.sources.
     */
    private int loadedCount;
    /**
     * All known stations by id, created lazily by whichever of onLocationsLoaded or
     * storeMeasurements runs first; null means no station is known yet.
     */
    private Map<StationId, StationMarker> markers;

    private Activity activity;
    private GoogleMap map;

    /**
     * Station to centre on, from the arguments or selectStation; cleared once the camera has been
     * aimed at it.
     */
    private StationId selectedStation;
    /**
     * Map marker currently drawn as clicked; its title is parsed back to a StationId to find its
     * StationMarker.
     */
    private Marker selectedMarker;
    /**
     * Camera move prepared by zoomToStations or moveCameraToLocation and applied later by
     * updateCamera or animateToPendingCamera.
     */
    private CameraUpdate pendingCameraUpdate;

    /**
     * Created once in initLoaders; downloadPendingStations switches between measurementsLoader and
     * batchLoader.
     */
    private LocationsSync locationsLoader;
    private MeasurementsSync measurementsLoader;
    private StationSetSync batchLoader;
    private StationFeedListener detailLoader;

    /**
     * Station whose details the bottom sheet shows; onMeasurements forwards measurements only for
     * this id.
     */
    private StationId focusedStation;

    private DialogHelper connectionHelper;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Saved or selected camera position; when set, it takes priority over every other choice in
     * updateCamera.
     */
    private CameraPosition cameraPosition;
    /**
     * Set by selectStation so that resumeMap aims the camera at the new station on the next
     * resume.
     */
    private boolean pendingSelection;
    /**
     * Set when refreshMarkerIcons ran before the map or markers existed, so setupMap draws the
     * icons once the map is ready.
     */
    private boolean markersPending;

    /**
     * Zoom of the last processed camera change; markers are created and drawn with it.
     */
    private float currentZoom;
    /**
     * Bounds of the last processed camera change, null until the first one; used to skip changes
     * that leave the view as it was.
     */
    private LatLngBounds lastBounds;

    /**
     * Markers inside the bounds last passed to filterMarkersByBounds, rebuilt on each call there;
     * collectStaleStationIds checks only these.
     */
    Map<StationId, StationMarker> visibleMarkers;

    /**
     * Loaders
     */
    private void initLoaders() {
        // The locations listener starts at once; the other three loaders stay idle until
        // downloadPendingStations or a marker click uses them.
        locationsLoader = new LocationsSync(this);
        locationsLoader.ensureSignedIn(activity);

        measurementsLoader = new MeasurementsSync(this, this);
        batchLoader = new StationSetSync(this, false);
        detailLoader = new StationFeedListener(this);
    }

    /**
     * Called before a download: with no network only a snackbar appears; otherwise the refresh
     * spinner turns on, and storeMeasurements or onMeasurements turns it off when data or an empty
     * result arrives.
     */
    private void checkInternetConnection() {
        Context context = getContext();
        if (context != null) {
            if (!connectionHelper.isNetworkAvailable(context)) {
                // isAdded guards getString, which needs the fragment attached.
                if (isAdded()) {
                    Snackbar.make(refreshLayout, getString(R.string.no_internet), Snackbar.LENGTH_LONG).show();
                }
            } else {
                connectionHelper.setRefreshing(true, refreshLayout);
            }
        }
    }

    private void onVisibleBoundsChanged(LatLngBounds visibleBounds) {
        // lastBounds is null until the first processed camera change, so the call from
        // onLocationsLoaded can arrive with nothing to filter.
        if (visibleBounds != null) {
            filterMarkersByBounds(visibleBounds);
            downloadPendingStations();
        }
    }

    /**
     * The timestamp is set only while the network is up, so data received offline leaves the
     * marker stale and collectStaleStationIds asks for it again on a later camera change.
     */
    private void updateMarkerTimestamp(StationMarker marker) {
        Context context = getContext();
        if (context != null) {
            if (connectionHelper.isNetworkAvailable(context)) {
                marker.updatedAt = new Date().getTime();
            }
        }
    }

    /**
     * A null id leaves the bundle empty, and readArguments then reads the default -1 as no
     * selection.
     */
    public static MapFragment newInstance(StationId selectId) {
        MapFragment mapFragment = new MapFragment();
        Bundle bundle = new Bundle();
        if(selectId != null) {
            bundle.putInt("selected_station_id", selectId.getIndex());
            bundle.putString("selected_station_source", selectId.getKey());
        }
        mapFragment.setArguments(bundle);
        return mapFragment;
    }

    /**
     * Latitude 0, the default returned when nothing was saved, counts as no saved position and
     * gives false; longitude and zoom are read but not checked.
     */
    private boolean restoreCameraFromPrefs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        float lat = prefs.getFloat("map_lat", 0);
        float lng = prefs.getFloat("map_lng", 0);
        float zoom = prefs.getFloat("map_zoom", 0);
        if (lat != 0) {
            CameraPosition.Builder builder = new CameraPosition.Builder();
            builder.target(new LatLng(lat, lng));
            builder.zoom(zoom);
            cameraPosition = builder.build();
            return true;
        }
        return false;
    }

    /**
     * Called from onPause so the next instance reopens at the same place through
     * restoreCameraFromPrefs; commit writes synchronously.
     */
    private void saveCameraToPrefs() {
        if (map != null) {
            CameraPosition cameraPosition = map.getCameraPosition();
            LatLng center = cameraPosition.target;
            float lat = (float) center.latitude;
            float lng = (float) center.longitude;
            float zoom = cameraPosition.zoom;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat("map_lat", lat);
            editor.putFloat("map_lng", lng);
            editor.putFloat("map_zoom", zoom);
            editor.commit();
        }
    }

    /**
     * Prepares a camera update covering the favourite stations
     */
    private boolean zoomToStations() {
        // Stays null when there are no favourites, which makes the method return false; a
        // non-empty favourites list returns true even if none of them has a known position.
        List<LatLng> markersToInclude = null;
        List<FavouriteItem> favouriteItems = StationRegistry.getSelections();
        if (favouriteItems != null && favouriteItems.size() > 0) {
            markersToInclude = new ArrayList<>();
            for (FavouriteItem item : favouriteItems) {
                // Only items with type 0 are looked up in markers, by their itemId.
                if (item != null && item.type == 0) {
                    if (markers != null) {
                        StationMarker marker = markers.get(item.itemId);
                        if (marker != null) {
                            LatLng position = marker.position;
                            if (position != null) {
                                markersToInclude.add(position);
                            }
                        }
                    }
                }
            }
        }
        if (markersToInclude != null) {
            CameraUpdate update;
            if (markersToInclude.size() > 1) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (LatLng latLng : markersToInclude) {
                    builder.include(latLng);
                }
                LatLngBounds bounds = builder.build();

                // 64 dp of padding around the bounds; if getResources throws because the fragment
                // is detached, the value 64 is used as raw pixels.
                int paddingPx = 64;
                try {
                    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                    paddingPx = ImageUtils.dpToPx(displayMetrics, 64);
                } catch (IllegalStateException e) {
                    /* ignore */
                }
                update = CameraUpdateFactory.newLatLngBounds(bounds, paddingPx);
            } else if (markersToInclude.size() == 1) {
                // A single station is centred at zoom 12.
                update = CameraUpdateFactory.newLatLngZoom(markersToInclude.get(0), 12);
            } else {
                // Favourites exist but none has a position: true is returned without preparing a
                // camera update.
                return true;
            }
            pendingCameraUpdate = update;
            return true;
        }
        return false;
    }

    private void focusSelectedStation() {
        // Only when the marker has a position are cameraPosition set and selectedStation cleared;
        // otherwise the selection stays for a later try.
        StationMarker marker = markers.get(selectedStation);
        LatLng position = marker != null ? marker.position : null;
        if (position != null) {
            CameraPosition.Builder builder = new CameraPosition.Builder();
            builder.target(position);
            builder.zoom(12);
            cameraPosition = builder.build();
            selectedStation = null;
        }
    }

    private CameraUpdate getPolandCameraUpdate() {
        // Fixed southwest and northeast corners shown with 30 px of padding; the last camera
        // fallback and the target of the first map button.
        return CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(49.0020252, 14.1228641), new LatLng(54.835784, 24.1458931)), 30);
    }

    /**
     * Chooses in priority order: a saved or selected cameraPosition, a prepared
     * pendingCameraUpdate, the last network-provider location when permission is held, and finally
     * the fixed bounds. With requestPermission true a missing permission is also requested, while
     * the fixed bounds are shown meanwhile.
     */
    private void updateCamera(boolean requestPermission) {
        if (cameraPosition != null) {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } else if (pendingCameraUpdate != null) {
            map.moveCamera(pendingCameraUpdate);
        } else if (!ensureLocationPermission(requestPermission) || !updateLocationFromProvider(true)) {
            map.moveCamera(getPolandCameraUpdate());
        } else {
            // updateLocationFromProvider returned true, so moveCameraToLocation has just filled
            // pendingCameraUpdate.
            map.moveCamera(pendingCameraUpdate);
        }
    }

    private void animateToPendingCamera() {
        // Any open station is closed before the camera moves away from it; the move lasts 300 ms.
        deselectStation();
        map.animateCamera(pendingCameraUpdate, 300, null);
    }

    /**
     * Does not move the camera: it only prepares a zoom-12 update on the location and records the
     * location in StationRegistry and the app preferences, which updateLocationFromProvider falls
     * back to later.
     */
    private void moveCameraToLocation(Location location) {
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        pendingCameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 12);

        StationRegistry.setLocation(location);
        AppPrefs.saveLastLocation(getContext());
    }

    private void requestLocationUpdate() {
        // Used when no last location is known; the listener is bound to the activity and moves the
        // camera only when a non-null location arrives.
        LocationServices.getFusedLocationProviderClient(activity).getLastLocation().addOnSuccessListener(activity, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null) {
                    moveCameraToLocation(location);
                    animateToPendingCamera();
                }
            }
        });
    }

    /**
     * Callers check the location permission first. networkOnly reads just the network provider's
     * last fix; otherwise the my-location layer is turned on and the best provider's fix is tried,
     * then StationRegistry, then the saved preference. Returns true only when some location was
     * found and prepared as pendingCameraUpdate.
     */
    private boolean updateLocationFromProvider(boolean networkOnly) {
        Location location = null;
        if (networkOnly) {
            LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } else {
            if (!map.isMyLocationEnabled()) {
                map.setMyLocationEnabled(true);
            }
            LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            // false lets a disabled provider be chosen, so its last known fix can still be read.
            String provider = manager.getBestProvider(criteria, false);
            location = manager.getLastKnownLocation(provider);
            /* if old one missing, check StationRegistry */
            if (location == null) {
                location = StationRegistry.getLocation();
            }
            /* still missing, check Preferences */
            if (location == null) {
                location = AppPrefs.getLastLocation(getContext());
            }
        }
        if (location != null) {
            moveCameraToLocation(location);
            return true;
        }
        return false;
    }

    /**
     * Recomputes visibleMarkers from scratch for the given bounds; a marker without a position, as
     * storeMeasurements can create, stays hidden.
     */
    private void filterMarkersByBounds(LatLngBounds visibleBounds) {
        if(visibleMarkers == null) {
            visibleMarkers = new HashMap<>();
        } else {
            visibleMarkers.clear();
        }
        if(markers == null) {
            return;
        }
        for (Map.Entry<StationId, StationMarker> entry: markers.entrySet()) {
            StationMarker marker = entry.getValue();

            boolean visible = false;
            LatLng position = marker.position;
            if(position != null && visibleBounds.contains(position)) {
                visibleMarkers.put(marker.station, marker);
                visible = true;
            }

            // Every marker is told its visibility, not only the visible ones, so markers that left
            // the view are hidden.
            marker.setVisible(visible);
        }
    }

    /**
     * Either coarse or fine permission counts as granted. Request code 9999 must match the case in
     * onRequestPermissionsResult, which receives the answer later; this call still returns false.
     */
    private boolean ensureLocationPermission(boolean requestIfMissing) {
        int coarseState = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        int fineState = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean granted = coarseState == PackageManager.PERMISSION_GRANTED
                || fineState == PackageManager.PERMISSION_GRANTED;

        if (!granted) {
            if (requestIfMissing) {
                String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                requestPermissions(permissions, 9999);
            }
            return false;
        }
        return true;
    }

    private void bindMapButtons(View buttonsLayout) {
        final ImageButton polandBtn = buttonsLayout.findViewById(R.id.polandBtn);
        // The same grey tint is applied to all three buttons.
        polandBtn.setColorFilter(Color.argb(255, 102, 102, 102));
        polandBtn.setOnClickListener(v -> {
            deselectStation();
            map.animateCamera(getPolandCameraUpdate(), 300, null);
        });

        final ImageButton listBtn = buttonsLayout.findViewById(R.id.listBtn);
        listBtn.setColorFilter(Color.argb(255, 102, 102, 102));
        listBtn.setOnClickListener(v -> {
            // false means there are no favourites at all; with true the camera moves only if
            // pendingCameraUpdate is set.
            if (zoomToStations()) {
                if (pendingCameraUpdate != null) {
                    animateToPendingCamera();
                }
            } else {
                Snackbar.make(v, getString(R.string.map_unable_zoom_to_list), Snackbar.LENGTH_LONG).show();
            }
        });

        final ImageButton locationBtn = buttonsLayout.findViewById(R.id.myLocBtn);
        locationBtn.setColorFilter(Color.argb(255, 102, 102, 102));
        locationBtn.setOnClickListener(v -> {
            // A missing permission is requested here, and the answer is handled in
            // onRequestPermissionsResult.
            if (ensureLocationPermission(true)) {
                if (updateLocationFromProvider(false)) {
                    animateToPendingCamera();
                } else {
                    // With no fix anywhere, a fresh one is asked from the fused provider, which
                    // animates the camera itself when it arrives.
                    Snackbar.make(v, getString(R.string.location_not_known_yet), Snackbar.LENGTH_LONG).show();
                    requestLocationUpdate();
                }
            }
        });
    }

    /**
     * Markers
     */
    private void setSelectedMarkerState(boolean selected) {
        // The marker title must parse back to its station id; a marker with no matching
        // StationMarker is left as it is.
        StationMarker marker = markers.get(StationId.parse(selectedMarker.getTitle()));
        if (marker != null) {
            marker.setClicked(activity, selected);
        }
    }

    /**
     * Runs on the main thread from onAdded, onUpdated and onMeasurements. A station not yet known
     * from locations gets a marker without a position, which is never drawn or counted as visible.
     */
    private void storeMeasurements(StationMeasurements measurements) {
        if(measurements != null) {
            if(markers == null) {
                markers = new HashMap<>();
            }
            StationMarker marker = markers.get(measurements.id);
            if(marker == null) {
                marker = new StationMarker(currentZoom);
                markers.put(measurements.id, marker);
                marker.station = measurements.id;
            }

            marker.measurements = measurements;
            // The marker colour follows the highest index among the station's measurements, mapped
            // to a threshold colour by AppSettings.
            int maxIndex = AirQualityCalculator.getInstance().getMaxIndex(measurements);
            marker.color = AppSettings.thresholdColor(maxIndex);
            marker.refreshMarker(getActivity());

            updateMarkerTimestamp(marker);
        }
        // Runs even for null measurements, so a finished request stops the spinner started by
        // checkInternetConnection.
        connectionHelper.setRefreshing(false, refreshLayout);
    }

    /**
     * Removes and re-adds every drawn map marker at the current zoom; stations without a position
     * get none. Before the map and markers both exist it only sets markersPending.
     */
    private void refreshMarkerIcons() {
        if (map == null || markers == null) {
            markersPending = true;
            return;
        }

        for (StationMarker stationMarker : markers.values()) {
            Marker marker = stationMarker.marker;
            if (marker != null) {
                marker.remove();
                stationMarker.marker = null;
            }

            if (stationMarker.position != null) {
                MarkerOptions markerOptions = stationMarker.toMarkerOptions(activity, currentZoom);
                stationMarker.marker = map.addMarker(markerOptions);
            }
        }
    }

    private void showAskAgainDialog() {
        // Delayed 200 ms; the Handler is bound to the calling thread, the main thread for
        // permission results.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Detached or saved within the delay, the fragment can no longer add the dialog.
                if (!isAdded() || isStateSaved()) return;
                LocationPermissionDialog locationPermissionDialog = LocationPermissionDialog.newInstance();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(locationPermissionDialog, "askAgainDialog");
                transaction.commit();
            }
        }, 200);
    }

    /* Utils */
    private void readArguments() {
        Bundle arguments = getArguments();
        // -1 is the default when newInstance got no id, meaning no preselected station.
        int stationIndex = arguments.getInt("selected_station_id", -1);
        if(stationIndex == -1) {
            selectedStation = null;
        } else {
            String source = arguments.getString("selected_station_source");
            selectedStation = new StationId(source, stationIndex);
        }
    }

    private void clearMap() {
        if(map != null) {
            map.clear();
        }
    }

    /**
     * Any result other than ConnectionResult.SUCCESS counts as unavailable.
     */
    private boolean isPlayServicesAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }

    /**
     * Returns null before the first bounds filter. A visible marker is stale when now minus
     * updatedAt reaches the refresh interval, all in milliseconds: with an interval of 600000, a
     * marker updated 700000 ms ago is added and one updated 100000 ms ago is not.
     */
    private Set<StationId> collectStaleStationIds() {
        if(visibleMarkers == null) {
            return null;
        }

        long time = new Date().getTime();
        int refreshInterval = AppPrefs.getDataRefreshInterval();

        Set<StationId> idsToDownload = new HashSet<>();
        for (Map.Entry<StationId,StationMarker> entry: visibleMarkers.entrySet()) {
            StationMarker marker = entry.getValue();
            long updatedTime = marker.updatedAt;
            if (time - updatedTime >= refreshInterval) {
                idsToDownload.add(marker.station);
            }
        }
        return idsToDownload;
    }

    private void downloadPendingStations() {
        Set<StationId> idsToDownload = collectStaleStationIds();
        if(idsToDownload == null || idsToDownload.isEmpty()) {
            return;
        }

        // Both loaders share the AnonymousAuthenticator type, so one ensureSignedIn call starts
        // whichever was chosen.
        AnonymousAuthenticator loader;
        // Fewer than 120 stale stations, say 30: the broad listener stops and the batch loader
        // gets exactly these ids. From 120 up the broad measurements listener starts and batch
        // listeners are detached, unless it already listens, in which case nothing is done.
        if(idsToDownload.size() < 120) {
            loader = batchLoader;
            checkInternetConnection();
            measurementsLoader.stopListening();
            batchLoader.setStations(idsToDownload);
        } else if(!measurementsLoader.isListening()) {
            loader = measurementsLoader;
            checkInternetConnection();
            batchLoader.detachAll();
        } else {
            return;
        }
        loader.ensureSignedIn(getActivity());
    }

    /**
     * Listeners
     */
    private void setMapListeners() {
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Any previous selection is first drawn unclicked, whether or not the same marker
                // was tapped again.
                if (selectedMarker != null) {
                    setSelectedMarkerState(false);
                }

                // A tap on a new marker selects it, opens the bottom sheet, centres on it and
                // subscribes to its station details and latest measurements; a second tap on the
                // selected marker only collapses the sheet and clears the selection.
                if (!marker.equals(selectedMarker)) {
                    selectedMarker = marker;
                    setSelectedMarkerState(true);
                    ((InfoNewActivity) activity).setBottomSheetState(true);
                    ((InfoNewActivity) activity).setBottomSheetExpanded(true);
                    map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), 300, null);

                    focusedStation = StationId.parse(marker.getTitle());
                    detailLoader.subscribeStation(focusedStation);
                    detailLoader.subscribeLatest(focusedStation);
                } else {
                    ((InfoNewActivity) activity).setBottomSheetExpanded(false);
                    selectedMarker = null;
                    focusedStation = null;
                }
                // true consumes the click, so the map's default marker handling is skipped.
                return true;
            }
        });

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A tap on empty map closes any open station.
                deselectStation();
            }
        });
    }

    private final GoogleMap.OnCameraChangeListener cameraListener = new GoogleMap.OnCameraChangeListener() {

        // Long.MIN_VALUE lets the first check pass, since MIN_VALUE + 600 stays far below the
        // current time without overflowing.
        private long lastCameraUpdate = Long.MIN_VALUE;

        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            // Bounds are compared field by field with the last processed ones; identical bounds
            // end the call early.
            LatLngBounds projectionBounds = map.getProjection().getVisibleRegion().latLngBounds;
            boolean boundsChanged = lastBounds == null || (lastBounds.northeast.latitude != projectionBounds.northeast.latitude || lastBounds.northeast.longitude != projectionBounds.northeast.longitude
                            || lastBounds.southwest.latitude != projectionBounds.southwest.latitude || lastBounds.southwest.longitude != projectionBounds.southwest.longitude);
            if(!boundsChanged) {
                return;
            }

            /* throttle bounds checks */
            long currentTime = System.currentTimeMillis();
            // A change within cameraThrottleMs of the previous one, processed or skipped, is
            // skipped and resets the clock, so only a pause brings processing. With 600 ms,
            // changes at 0, 400 and 900 ms process only the one at 0; a change at 1600 ms is
            // processed.
            if ((lastCameraUpdate + cameraThrottleMs) > currentTime) {
                lastCameraUpdate = currentTime;
                return;
            } else if (loadedCount == AppSettings.sources.size()) {
                onVisibleBoundsChanged(projectionBounds);
            }

            lastCameraUpdate = currentTime;
            lastBounds = projectionBounds;
            if(cameraPosition.zoom != currentZoom) {
                float previousZoom = currentZoom;
                currentZoom = cameraPosition.zoom;
                // Icons are rebuilt only when zoom crosses 9.9 in either direction, e.g. 9.5 to
                // 10.2 or 10.0 to 9.8; a move on one side, like 8 to 9.5, keeps the current icons.
                if((previousZoom >= 9.9f && currentZoom < 9.9f)
                    || (previousZoom < 9.9f && currentZoom >= 9.9f)) {
                    clearMap();
                    refreshMarkerIcons();
                }
            }
        }
    };

    private void setupMap() {
        map.getUiSettings().setMapToolbarEnabled(false);
        // The my-location layer is turned on only when permission is already held; no prompt is
        // shown here.
        if (ensureLocationPermission(false)) {
            map.setMyLocationEnabled(true);
        }
        // The built-in location button is hidden; myLocBtn bound in bindMapButtons takes its
        // place.
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.setMinZoomPreference(5.3f);

        // One-shot listener: the first camera change sets the starting camera, with a permission
        // prompt, and then installs cameraListener for all later changes.
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                updateCamera(true);
                map.setOnCameraChangeListener(cameraListener);
            }
        });

        map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                if(reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                    deselectStation();
                }
            }
        });

        if(ResourceHelper.getInstance().isNightMode(getContext())) {
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.dark_map_style));
        } else {
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.day_map_style));
        }

        // Replays a refreshMarkerIcons call that came before the map was ready.
        if(markersPending) {
            refreshMarkerIcons();
            markersPending = false;
        }

        setMapListeners();
    }

    /**
     * With no preselected station the saved camera wins, falling back to favourites once markers
     * exist; a preselected station is focused only once markers exist, so before that nothing
     * changes.
     */
    private void applyStartupCamera() {
        if (selectedStation == null) {
            if (!restoreCameraFromPrefs() && markers != null) {
                /* not found, fallback */
                zoomToStations();
            }
        } else if (markers != null) {
            focusSelectedStation();
        }
    }

    /**
     * The first resume requests the map, and onMapReady sets it up; later resumes apply a station
     * chosen through selectStation.
     */
    private void resumeMap() {
        if (map == null) {
            getMapAsync(this);
        } else {
            if (pendingSelection) {
                if (selectedStation != null && markers != null) {
                    focusSelectedStation();
                    // focusSelectedStation clears selectedStation only once it has set the camera.
                    if (selectedStation == null) {
                        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    }
                }
                pendingSelection = false;
            }
        }
    }

    /**
     * Run when every source has loaded: chooses the startup camera, then applies it without asking
     * for permission.
     */
    private void refreshMapState() {
        applyStartupCamera();

        if (map != null) {
            updateCamera(false);
        }
    }

    /**
     * Events of map
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        setupMap();
    }

    /**
     * Events of locations loader
     */
    @Override
    public void onLocationsLoaded(List<pl.nortenex.polishairpollution.database.fire.Location> changedLocations) {
        // The first callback creates all markers from the list; later ones add unknown stations,
        // update positions and clear the drawn markers, which are redrawn only when the callback
        // count reaches the number of sources.
        boolean firstPass = markers == null;
        if(firstPass) {
            markers = new HashMap<>();
            for (pl.nortenex.polishairpollution.database.fire.Location changedLocation : changedLocations) {
                StationMarker marker = new StationMarker(currentZoom);
                marker.station = changedLocation.id;
                marker.position = changedLocation.getLatLng();

                markers.put(marker.station, marker);
            }
        } else {
            for (pl.nortenex.polishairpollution.database.fire.Location changedLocation : changedLocations) {
                StationMarker marker = markers.get(changedLocation.id);
                if (marker == null) {
                    marker = new StationMarker(currentZoom);
                    marker.station = changedLocation.id;

                    markers.put(marker.station, marker);
                }
                marker.position = changedLocation.getLatLng();
            }
            clearMap();
        }

        // With two sources, the first callback leaves loadedCount at 1 and draws nothing; the
        // second reaches 2, so the camera is set, icons are drawn and the recorded bounds are
        // filtered.
        loadedCount++;
        if (loadedCount == AppSettings.sources.size()) {
            refreshMapState();
            refreshMarkerIcons();
            onVisibleBoundsChanged(lastBounds);
        }
    }

    /**
     * Events of detail loader
     */
    @Override
    public void onStationInfo(StationInfo info) {
        ((InfoNewActivity) activity).showStationInfo(info);
    }

    @Override
    public void onAdded(final StationMeasurements measurements) {
        // storeMeasurements runs on the main thread, where the callbacks arrive and the markers are
        // read, so the markers map is never changed while it is iterated.
        activity.runOnUiThread(() -> storeMeasurements(measurements));
    }

    @Override
    public void onMeasurements(final StationId stationId, final StationMeasurements measurements) {
        activity.runOnUiThread(() -> {
            final StationId compareStationId = focusedStation;
            if (compareStationId != null && compareStationId.equals(stationId)) {
                // Only measurements for the station currently open in the bottom sheet are shown.
                ((InfoNewActivity) activity).showStationMeasurements(measurements);
            }

            if (measurements != null) {
                storeMeasurements(measurements);
            } else {
                // A null result still refreshes the timestamp while online, so the station is not
                // asked for again until the interval passes, and the spinner stops.
                StationMarker marker = markers.get(stationId);
                if(marker != null) {
                    updateMarkerTimestamp(marker);
                }
                connectionHelper.setRefreshing(false, refreshLayout);
            }
        });

    }

    @Override
    public void onUpdated(final StationMeasurements measurements) {
        activity.runOnUiThread(() -> storeMeasurements(measurements));
    }

    @Override
    public void onIndexChanged(StationId stationId) {
        // The station is drawn white and its measurements dropped until new ones arrive through
        // storeMeasurements.
        if (markers != null) {
            StationMarker marker = markers.get(stationId);
            if (marker != null) {
                marker.setColor(getContext(), Color.WHITE);
                marker.measurements = null;
            }
        }
    }

    /**
     * Functions
     */
    public void selectStation(StationId stationId) {
        // Only recorded here; resumeMap moves the camera on the next resume, while any open
        // station is closed now.
        selectedStation = stationId;
        pendingSelection = true;

        deselectStation();
    }

    public void setFadeEnabled(boolean enabled) {
        // MarkerCache is cleared and every icon rebuilt so the new setting shows at once.
        mapFadeEnabled = enabled;
        MarkerCache.clear();
        clearMap();
        refreshMarkerIcons();
    }

    public void resetStations() {
        // Reset so the next full round of locations callbacks redraws the map. The null check
        // skips everything before onCreate has built the loaders; markers of sources no longer in
        // AppSettings.sources are dropped before locations are listened to again.
        loadedCount = 0;
        if(measurementsLoader != null) {
            measurementsLoader.stopListening();
            batchLoader.detachAll();

            clearMap();
            removeUnknownMarkers();
            locationsLoader.startListening();
        }
    }

    public void deselectStation() {
        // Clears the clicked look and the bottom-sheet station; the sheet is collapsed even when
        // nothing was selected.
        if(selectedMarker != null) {
            setSelectedMarkerState(false);
            selectedMarker = null;
            focusedStation = null;
        }

        if(activity != null) {
            ((InfoNewActivity) activity).setBottomSheetExpanded(false);
        }
    }

    public void takeScreenshot() {
        final InfoNewActivity activity = (InfoNewActivity) this.activity;
        // The snapshot arrives later; the callback decorates it, saves it to the cache directory
        // and asks the activity to share it, with any exception reported in a snackbar.
        GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                ScreenshotTaker screenshotTaker = new ScreenshotTaker(activity);
                try {
                    String directory = screenshotTaker.getCacheDirectory();
                    if (directory != null) {
                        Bitmap decoratedBitmap = screenshotTaker.decorateBitmap(bitmap);
                        if(screenshotTaker.saveBitmap(directory, decoratedBitmap)) {
                            activity.shareAirQualityImage();
                        }
                    }
                } catch (Exception e) {
                    screenshotTaker.showSnackbarMessage(R.string.cant_save_screenshoot);
                    e.printStackTrace();
                }
            }
        };

        // Before the map is ready nothing happens.
        if(map != null) {
            map.snapshot(callback);
        }
    }

    /**
     * The iterator's remove lets entries be dropped while iterating; a station stays only if its
     * id's key is one of AppSettings.sources.
     */
    private void removeUnknownMarkers() {
        if(markers != null && markers.size() > 0) {
            Iterator<Map.Entry<StationId, StationMarker>> iterator = markers.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<StationId, StationMarker> entry = iterator.next();
                String stationKey = entry.getKey().getKey();
                if(!AppSettings.sources.contains(stationKey)){
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Override fragment functionality
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept here because onCreate and the later callbacks use it for preferences, system
        // services and the casts to InfoNewActivity.
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        connectionHelper = DialogHelper.getInstance();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        mapFadeEnabled = prefs.getBoolean("pref_map_fade", true);
        // Settings replace the map, so a fade changed there reaches only a new map: icons cached
        // under the old setting are dropped.
        MarkerCache.clear();

        initLoaders();
        // readArguments must run before applyStartupCamera, which branches on selectedStation.
        readArguments();

        // While markers is still null, only the saved camera can be restored here.
        if (isPlayServicesAvailable()) {
            applyStartupCamera();
        }

        ((InfoNewActivity) activity).ensureBottomSheet();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((InfoNewActivity) activity).updateToolbar(R.drawable.chimney, getString(R.string.menu_map), R.id.map, false, true, true);

        // The map view from SupportMapFragment is wrapped: FrameLayout, then SwipeRefreshLayout,
        // then the map.
        View mapLayout = super.onCreateView(inflater, container, savedInstanceState);
        mapLayout.setBackgroundColor(getResources().getColor(R.color.background_solid));

        /* FrameLayout for hosting MapView and SwipeRefreshLayout */
        FrameLayout frameLayout = new FrameLayout(activity);

        refreshLayout = new SwipeRefreshLayout(activity);
        // Four colours cycled by the spinner.
        refreshLayout.setColorSchemeColors(0xFF63CC06, 0xFFEEC20B, 0xFFC40000, 0xFF7E0041);
        // Disabled so a pull gesture never triggers it; the layout serves only as the progress
        // spinner driven through setRefreshing.
        refreshLayout.setEnabled(false);

        /* Bind - Buttons layout */
        View buttonsLayout = inflater.inflate(R.layout.map_buttons, null);
        bindMapButtons(buttonsLayout);
        // The buttons are laid over the map's first child when it is a FrameLayout; otherwise they
        // are left out.
        try {
            FrameLayout mapView = (FrameLayout) ((ViewGroup) mapLayout).getChildAt(0);
            mapView.addView(buttonsLayout);
        } catch (ClassCastException ignore) {
        }

        refreshLayout.addView(mapLayout);
        frameLayout.addView(refreshLayout);

        return frameLayout;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Measurement listeners stop while paused and start again on the next camera change that
        // finds stale stations; the locations listener keeps running until onDestroy.
        saveCameraToPrefs();

        measurementsLoader.stopListening();
        batchLoader.detachAll();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The activity's refresh action is hidden and disabled while the map is shown.
        menu.findItem(R.id.action_refresh).setVisible(false).setEnabled(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 9999: {
                // Either result is enough, as in ensureLocationPermission: the first is
                // ACCESS_FINE_LOCATION and the second ACCESS_COARSE_LOCATION, the approximate one.
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                        || grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    if (updateLocationFromProvider(false)) {
                        animateToPendingCamera();
                    }
                } else {
                    // On denial the snackbar shows at once and the dialog is added 200 ms later.
                    showAskAgainDialog();
                    Snackbar.make(getView(), getString(R.string.location_blocked), Snackbar.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeMap();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The locations listener lasts until now, so a discarded map gets no more locations.
        locationsLoader.stopListening();
    }
}

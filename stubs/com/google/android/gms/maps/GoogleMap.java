// Stand-in for Google Maps' GoogleMap (play-services-maps): the served Maps SDK is AndroidX-based and needs the
// Play services app, a host these machines lack. It draws no map: it keeps the markers, the camera, the
// settings and the listeners. Camera moves apply at once (animations too) and are reported on the main looper.
// The projection is plain Web Mercator without tilt or bearing: the world is 256 dp wide at zoom 0 (256 px
// tiles scaled by the display density, as on Android), over the map view's size (the display's size while the
// view is not laid out). Zoom stays within 2..21 and the min/max zoom preferences.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    private static final double MAX_LATITUDE = 85.05112878;

    private final SupportMapFragment fragment;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private float minZoomPreference = MIN_ZOOM;
    private boolean myLocationEnabled;
    private boolean rendered;

    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        move(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        move(update);
    }

    public void setMinZoomPreference(float minZoomPreference) {
        this.minZoomPreference = minZoomPreference;
        if (camera.zoom < clampZoom(camera.zoom)) {
            camera = new CameraPosition(camera.target, clampZoom(camera.zoom));
            report(camera, false);
        }
    }

    /**
     * Always true without reading the style, while the library returns false when the style cannot
     * be parsed.
     */
    public boolean setMapStyle(MapStyleOptions style) {
        return true;
    }

    /**
     * Only the flag is kept: no location layer is drawn, and no SecurityException is thrown
     * without location permission as in the library.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return new Projection(visibleRegion());
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    /** Posts a bitmap of the fragment's map view, at the view's size. */
    public void snapshot(final SnapshotReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                int[] size = viewSize();
                Bitmap bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
                View view = fragment.getMapView();
                if (view != null) {
                    view.draw(new Canvas(bitmap));
                }
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    /** The first frame after onMapReady: camera listeners hear the starting camera once. */
    void onFirstRender() {
        if (!rendered) {
            rendered = true;
            report(camera, false);
        }
    }

    private void move(CameraUpdate update) {
        CameraPosition position;
        if (update.position != null) {
            position = update.position;
        } else if (update.bounds != null) {
            position = fit(update.bounds, update.padding);
        } else {
            position = new CameraPosition(update.target, update.zoom != null ? update.zoom : camera.zoom);
        }
        camera = new CameraPosition(position.target, clampZoom(position.zoom));
        report(camera, true);
    }

    private void report(final CameraPosition position, final boolean started) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (started && cameraMoveStartedListener != null) {
                    cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
                }
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(position);
                }
            }
        });
    }

    private float clampZoom(float zoom) {
        return Math.max(Math.max(MIN_ZOOM, minZoomPreference), Math.min(MAX_ZOOM, zoom));
    }

    private DisplayMetrics metrics() {
        View view = fragment.getMapView();
        return (view != null ? view.getResources() : Resources.getSystem()).getDisplayMetrics();
    }

    private int[] viewSize() {
        View view = fragment.getMapView();
        if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            return new int[] {view.getWidth(), view.getHeight()};
        }
        DisplayMetrics metrics = metrics();
        return new int[] {metrics.widthPixels, metrics.heightPixels};
    }

    /** Pixels across the whole world at this zoom. */
    private double worldSize(double zoom) {
        return 256 * metrics().density * Math.pow(2, zoom);
    }

    /** Web Mercator, as fractions of the world: x from the 180th meridian eastwards, y from the north. */
    private static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double longitude(double x) {
        return x * 360 - 180;
    }

    private static double latitude(double y) {
        y = Math.max(0, Math.min(1, y));
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
    }

    private VisibleRegion visibleRegion() {
        int[] size = viewSize();
        double world = worldSize(camera.zoom);
        double cx = x(camera.target.longitude);
        double cy = y(camera.target.latitude);
        double halfWidth = size[0] / 2.0 / world;
        double halfHeight = size[1] / 2.0 / world;
        double north = latitude(cy - halfHeight);
        double south = latitude(cy + halfHeight);
        double west = longitude(cx - halfWidth);
        double east = longitude(cx + halfWidth);
        if (halfWidth * 2 >= 1) {
            west = -180;
            east = Math.nextDown(180.0);
        }
        return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    /** The camera that shows the bounds as large as they fit inside the view less the padding. */
    private CameraPosition fit(LatLngBounds bounds, int padding) {
        int[] size = viewSize();
        int width = size[0] - 2 * padding;
        int height = size[1] - 2 * padding;
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): "
                    + "View size is too small after padding is applied.");
        }
        double west = x(bounds.southwest.longitude);
        double east = x(bounds.northeast.longitude);
        if (east < west) {
            east += 1;
        }
        double north = y(bounds.northeast.latitude);
        double south = y(bounds.southwest.latitude);
        double zoomX = Math.log(width / ((east - west) * worldSize(0))) / Math.log(2);
        double zoomY = Math.log(height / ((south - north) * worldSize(0))) / Math.log(2);
        LatLng center = new LatLng(latitude((north + south) / 2), longitude((west + east) / 2));
        return new CameraPosition(center, (float) Math.min(zoomX, zoomY));
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    /** The project passes none. */
    public interface CancelableCallback {
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }
}

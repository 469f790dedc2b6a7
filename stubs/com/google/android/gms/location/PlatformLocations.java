// Part of the stand-in for Google Play services' location API (play-services-location; the Play services app
// is a host these machines lack): the fused location and settings calls handed on to the platform
// LocationManager (Robolectric's in tests). Not a class of the real library; nothing outside this package uses it.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

final class PlatformLocations implements FusedLocationProviderApi, SettingsApi {

    static final PlatformLocations INSTANCE = new PlatformLocations();

    private final Map<LocationListener, android.location.LocationListener> registered = new HashMap<>();

    /** The newest last known location of the enabled providers, or null. */
    static Location lastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        // A provider refused for lack of permission is skipped, so this gives another provider's
        // fix or null, where the library throws SecurityException.
        for (String provider : manager.getProviders(true)) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            } catch (SecurityException ignored) {
            }
        }
        return newest;
    }

    /** A result delivered to its callback on the main looper. */
    static <R extends Result> PendingResult<R> answer(final R result) {
        return new PendingResult<R>() {
            @Override
            public void setResultCallback(final ResultCallback<? super R> callback) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        };
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    @Override
    public Location getLastLocation(GoogleApiClient client) {
        return client.isConnected() ? lastKnownLocation(client.getContext()) : null;
    }

    /** Listens to every platform provider but the passive one, no more often than the fastest interval. */
    @Override
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            final LocationListener listener) {
        checkConnected(client);
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        removeUpdates(manager, listener);
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        for (String provider : manager.getAllProviders()) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                try {
                    // A missing permission is ignored here, where the library throws
                    // SecurityException; the request's priority and interval play no part.
                    manager.requestLocationUpdates(provider, request.getFastestInterval(), 0, platformListener,
                            Looper.getMainLooper());
                } catch (SecurityException ignored) {
                }
            }
        }
        registered.put(listener, platformListener);
        return answer(Status.RESULT_SUCCESS);
    }

    @Override
    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        checkConnected(client);
        removeUpdates((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE), listener);
        return answer(Status.RESULT_SUCCESS);
    }

    private void removeUpdates(LocationManager manager, LocationListener listener) {
        android.location.LocationListener platformListener = registered.remove(listener);
        if (platformListener != null) {
            manager.removeUpdates(platformListener);
        }
    }

    /**
     * Answers SUCCESS without looking at the device's settings, where the library reports
     * RESOLUTION_REQUIRED while location is off.
     */
    @Override
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
            LocationSettingsRequest request) {
        return answer(new LocationSettingsResult(new Status(LocationSettingsStatusCodes.SUCCESS)));
    }
}

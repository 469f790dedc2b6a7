// Stand-in for Google Maps' SupportMapFragment (play-services-maps): the served Maps SDK is AndroidX-based and
// needs the Play services app, a host these machines lack. Its view is a FrameLayout holding a FrameLayout and
// draws no map; getMapAsync answers on the main looper with the fragment's one GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private FrameLayout mapView;
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is an empty FrameLayout, unlike the library, which draws map tiles in it.
        mapView = new FrameLayout(inflater.getContext());
        mapView.addView(new FrameLayout(inflater.getContext()));
        return mapView;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) {
            map = new GoogleMap(this);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
                map.onFirstRender();
            }
        });
    }

    /** The view made in onCreateView, or null before it. */
    View getMapView() {
        return mapView;
    }
}

// Stand-in for Google Maps' Marker (play-services-maps): the served Maps SDK is AndroidX-based and needs the
// Play services app, a host these machines lack. A marker is an entry in its GoogleMap's list; nothing draws it.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

    private final Collection<Marker> owner;
    private final LatLng position;
    private final String title;
    private BitmapDescriptor icon;
    private boolean visible = true;

    /** Made by GoogleMap.addMarker; owner is the map's marker list that remove() leaves. */
    public Marker(MarkerOptions options, Collection<Marker> owner) {
        this.owner = owner;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(BitmapDescriptor iconDescriptor) {
        this.icon = iconDescriptor;
    }

    /**
     * Kept only for toString; there is no isVisible here, unlike the library.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        owner.remove(this);
    }

    @Override
    public String toString() {
        return "Marker{title=" + title + ", position=" + position + ", icon=" + icon + ", visible=" + visible + "}";
    }
}

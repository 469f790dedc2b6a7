// Stand-in for Google Maps' MapStyleOptions (play-services-maps): the served Maps SDK is AndroidX-based and
// needs the Play services app, a host these machines lack. Nothing draws a style, so none is kept.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;

public final class MapStyleOptions {

    private MapStyleOptions() {
    }

    /** The resource is opened, so a missing one throws as in the library. */
    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) throws Resources.NotFoundException {
        try {
            // The library reads the whole resource into the style; here it is only opened and
            // closed.
            context.getResources().openRawResource(resourceId).close();
        } catch (IOException e) {
            throw new Resources.NotFoundException("Failed to read resource " + resourceId + ": " + e);
        }
        return new MapStyleOptions();
    }
}

// Stand-in for Google Maps' BitmapDescriptorFactory (play-services-maps): the served Maps SDK is AndroidX-based
// and needs the Play services app, a host these machines lack.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        // The library throws before Maps is initialized; this never checks.
        return new BitmapDescriptor(image);
    }
}

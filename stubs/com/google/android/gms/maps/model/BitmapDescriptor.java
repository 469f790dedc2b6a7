// Stand-in for Google Maps' BitmapDescriptor (play-services-maps): the served Maps SDK is AndroidX-based and
// needs the Play services app, a host these machines lack. It keeps the bitmap it was made from (see toString).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public String toString() {
        // Unlike the library's descriptor, toString shows the bitmap and its size.
        return bitmap == null ? "BitmapDescriptor{bitmap=null}"
                : "BitmapDescriptor{bitmap=" + bitmap + " " + bitmap.getWidth() + "x" + bitmap.getHeight() + "}";
    }
}

// Stand-in for Google Mobile Ads' AdSize (play-services-ads): an ad service these machines cannot reach.
// Sizes are in dp; SMART_BANNER is the screen's width and 32, 50 or 90 dp high for a screen up to 400 dp,
// up to 720 dp, or taller.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {

    public static final int FULL_WIDTH = -1;
    public static final int AUTO_HEIGHT = -2;
    public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, AUTO_HEIGHT);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidthInPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return width == FULL_WIDTH ? metrics.widthPixels : Math.round(width * metrics.density);
    }

    public int getHeightInPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int heightDp = height;
        if (height == AUTO_HEIGHT) {
            int screenDp = (int) (metrics.heightPixels / metrics.density);
            heightDp = screenDp <= 400 ? 32 : screenDp <= 720 ? 50 : 90;
        }
        return Math.round(heightDp * metrics.density);
    }
}

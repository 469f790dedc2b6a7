/*
 * Builds a shareable PNG of what the activity shows and writes it as air_quality.png in the app's
 * external cache folder. takeScreenshot picks the route: the map fragment takes its own
 * screenshot, the station list is redrawn item by item into one tall bitmap and framed by
 * decorateBitmap with the app bar and a banner, and other screens are copied from the window and
 * trimmed by cropAndAppendAd. Each step recycles the bitmaps it consumes, so an input bitmap must
 * not be used after it is passed on.
 */
package pl.nortenex.polishairpollution.ui2;

import android.support.v4.content.ContextCompat;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.google.android.gms.ads.AdSize;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;

import pl.nortenex.polishairpollution.BillingHelper;
import pl.nortenex.polishairpollution.InfoNewActivity;
import pl.nortenex.polishairpollution.R;
import pl.nortenex.polishairpollution.list.StationListAdapter;
import pl.nortenex.polishairpollution.list.StationListFragment;
import pl.nortenex.polishairpollution.details2.MapFragment;

public class ScreenshotTaker {
    private InfoNewActivity activity;
    private int permissionRequestCode;

    public ScreenshotTaker(InfoNewActivity activity) {
        this.activity = activity;
    }

    /**
     * With the status bar, the bar is cut from the top and
     * the nav bar plus bottom inset from the bottom, e.g. 1920 - (63 + 126 + 0) gives 1731 rows
     * starting at y = 63.
     */
    private Bitmap cropAndAppendAd(Bitmap screenshot, boolean hasStatusBar) {
        int width = screenshot.getWidth();
        int height = screenshot.getHeight();

        int statusBarHeight = 0;
        if (hasStatusBar) {
            statusBarHeight = getStatusBarHeight();
            height -= statusBarHeight + getNavBarHeight() + BillingHelper.getAdVisibility(activity);
        }
        Bitmap bmpToAdd = BitmapFactory.decodeResource(activity.getResources(), R.drawable.sharead);
        int bannerWidth = bmpToAdd.getWidth();
        int bannerHeight = bmpToAdd.getHeight();
        // A banner wider than the smart banner width is scaled down keeping its ratio; the
        // multiply comes before the divide, so a 1440x180 image at a width of 1080 becomes
        // 1080x135.
        if (bannerWidth > AdSize.SMART_BANNER.getWidthInPixels(activity)) {
            bannerHeight = bannerHeight * AdSize.SMART_BANNER.getWidthInPixels(activity) / bannerWidth;
            bannerWidth = AdSize.SMART_BANNER.getWidthInPixels(activity);
            Bitmap bmpToAddScaled = Bitmap.createScaledBitmap(bmpToAdd, bannerWidth, bannerHeight, true);
            // createScaledBitmap can return its input unchanged, so the source is recycled only
            // when a new bitmap was made; the same check guards each recycle below.
            if (bmpToAdd != bmpToAddScaled)
                bmpToAdd.recycle();
            bmpToAdd = bmpToAddScaled;
        }
        // Takes the rows from y = statusBarHeight downward; a height of zero or less, or one
        // reaching past the bottom, throws IllegalArgumentException, which captureWindowScreenshot
        // catches.
        Bitmap cropedBitmap = Bitmap.createBitmap(screenshot,
                0, statusBarHeight, width, height);
        if (cropedBitmap != screenshot)
            screenshot.recycle();

        // The banner goes under the cropped image, centered at x = (width - banner width) / 2.
        Bitmap result = Bitmap.createBitmap(width, height + bannerHeight, cropedBitmap.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(cropedBitmap, 0f, 0f, null);
        if (result != cropedBitmap)
            cropedBitmap.recycle();
        canvas.drawBitmap(bmpToAdd, (width - bmpToAdd.getWidth()) / 2, height, null);
        if (result != bmpToAdd)
            bmpToAdd.recycle();
        return result;
    }


    /**
     * Renders every adapter item off screen instead of reading visible rows, so the image covers
     * the whole list. The first pass binds and measures each item, keeps its drawing cache and
     * sums heights; the second draws them onto one canvas. Returns null without an adapter, and an
     * OutOfMemoryError from the half-size fallback reaches takeScreenshot.
     */
    private Bitmap captureList(final RecyclerView recyclerView) throws OutOfMemoryError {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            int size = adapter.getItemCount();

            Paint paint = new Paint();
            int height = 0;
            LruCache bitmapCache = null;
            // maxMemory is in kilobytes; with LruCache's default sizeOf each entry counts as one,
            // so the limit is an entry count, e.g. 262144 / 8 = 32768 for a 256 MB heap.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            // Use 1/8th of the available memory for this memory cache.
            final int cacheSize = maxMemory / 8;
            bitmapCache = new LruCache<>(cacheSize);

            for (int i = 0; i < size; i++) {
                // Every item is cast to StationViewHolder, so this works only for
                // StationListAdapter lists; another holder type throws ClassCastException.
                StationListAdapter.StationViewHolder holder = (StationListAdapter.StationViewHolder) adapter.createViewHolder(recyclerView, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                // The width is fixed to the list width minus both horizontal margins, matching the
                // x = horizontalMargin used when drawing; the height is left free so each item
                // takes its natural height.
                holder.itemView.measure(
                        View.MeasureSpec.makeMeasureSpec(recyclerView.getWidth() - (2 * activity.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin)), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0,
                                View.MeasureSpec.UNSPECIFIED));
                holder.itemView.layout(0, 0, holder.itemView.getMeasuredWidth(), holder.itemView.getMeasuredHeight());
                holder.itemView.setDrawingCacheEnabled(true);
                holder.itemView.buildDrawingCache();
                Bitmap drawingCache = holder.itemView.getDrawingCache();
                // Items whose drawing cache could not be built are left out of the cache and add
                // nothing to the total height.
                if (null != drawingCache) {
                    bitmapCache.put(String.valueOf(i), drawingCache);
                    // Each item also gets item_margin above and below, so a 300 px item with a 16
                    // px margin adds 332.
                    height += holder.itemView.getMeasuredHeight() + 2 * activity.getResources().getDimensionPixelSize(R.dimen.item_margin);
                }
            }
            Bitmap bmp = null;
            int scale = 1;
            try {
                bmp = Bitmap.createBitmap(recyclerView.getMeasuredWidth(), height, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                // Fall back to half resolution when memory is short.
                bmp = Bitmap.createBitmap(recyclerView.getMeasuredWidth() / 2, height / 2, Bitmap.Config.ARGB_8888);
                // scale records the halving so the second pass divides every item size and offset
                // by it.
                scale = 2;
            }
            Canvas bigCanvas = new Canvas(bmp);
            bigCanvas.drawColor(recyclerView.getResources().getColor(R.color.background));
            int itemMargin = activity.getResources().getDimensionPixelSize(R.dimen.item_margin);
            int horizontalMargin = activity.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
            height = 0;
            for (int i = 0; i < size; i++) {
                try {
                    Bitmap itemBitmap = (Bitmap) bitmapCache.get(String.valueOf(i));
                    if (scale == 1) {
                        bigCanvas.drawBitmap(itemBitmap, horizontalMargin, height + itemMargin, paint);
                    } else {
                        bigCanvas.drawBitmap(
                                Bitmap.createScaledBitmap(
                                        itemBitmap, itemBitmap.getWidth() / scale, itemBitmap.getHeight() / scale, true
                                ),
                                horizontalMargin / scale, (height + itemMargin) / scale, paint);
                    }
                    // The offset advances in full-size pixels and is divided by scale only when
                    // drawing, so rounding does not build up from item to item.
                    height += itemBitmap.getHeight() + 2 * itemMargin;
                    itemBitmap.recycle();
                } catch (Exception e) {
                    // A failure for one item prints its stack trace and skips it without advancing
                    // the offset, so the following items move up.
                    e.printStackTrace();
                }
            }
            return bmp;
        }
        return null;
    }

    /**
     * Returns true if write access is already granted; otherwise it starts the system permission
     * request, which completes asynchronously through the activity's permission callback, and
     * returns false at once.
     */
    private boolean checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            return false;
        }
        return true;
    }

    /**
     * The navigation bar height is the real display height minus the usable height, e.g. 2046 -
     * 1920 = 126; getRealMetrics needs API 17, so older versions get 0.
     */
    private int getNavBarHeight() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int usableHeight = metrics.heightPixels;
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int realHeight = metrics.heightPixels;
            if (realHeight > usableHeight)
                return realHeight - usableHeight;
            else
                return 0;
        }
        return 0;
    }

    private int getStatusBarHeight() {
        int statusBarHeight = 0;
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    private void disableFileUriExposure() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Copies the whole window including the system bars, then trims them and appends the banner.
     * An IllegalArgumentException from the copy or crop shows a message and yields null; the
     * drawing cache is turned off again in every case.
     */
    private Bitmap captureWindowScreenshot() {
        View rootView = activity.getWindow().getDecorView().getRootView();

        rootView.setDrawingCacheEnabled(true);
        Bitmap bitmap = null;
        try {
            bitmap = cropAndAppendAd(Bitmap.createBitmap(rootView.getDrawingCache()), true);
        } catch (IllegalArgumentException e) {
            showSnackbarMessage(R.string.cant_save_screenshoot);
        } finally {
            rootView.setDrawingCacheEnabled(false);
        }
        return bitmap;
    }

    /**
     * Same capture without exception handling, used as the fallback after the list render ran out
     * of memory, so its errors reach the caller.
     */
    private Bitmap captureWindow() {
        View rootView = activity.getWindow().getDecorView().getRootView();

        rootView.setDrawingCacheEnabled(true);
        Bitmap bitmap = cropAndAppendAd(Bitmap.createBitmap(rootView.getDrawingCache()), true);
        rootView.setDrawingCacheEnabled(false);
        return bitmap;
    }

    /**
     * Stacks the app bar snapshot, then bitmap, then the banner: total height is the bitmap's height
     * + app bar height + banner height. The app bar must be at least as wide as bitmap.
     */
    public Bitmap decorateBitmap(Bitmap bitmap) {

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        View appBarView = activity.findViewById(R.id.appBarLayout);
        appBarView.setDrawingCacheEnabled(true);
        // The copy is made before the cache is disabled, since disabling it destroys the cached
        // bitmap.
        Bitmap appBarBitmap = Bitmap.createBitmap(appBarView.getDrawingCache());
        appBarView.setDrawingCacheEnabled(false);
        TypedValue tv = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        // actionBarSize from the theme gives the toolbar height in pixels, e.g. 56dp is 168 px at
        // density 3.0.
        int appBarHeight = activity.getResources().getDimensionPixelSize(tv.resourceId);
        // A taller app bar snapshot keeps only its bottom appBarHeight rows, e.g. 231 px tall with
        // 168 wanted starts the crop at y = 63.
        if (appBarBitmap.getHeight() > appBarHeight) {
            int appBarBitmapHeight = appBarBitmap.getHeight();
            Bitmap appBarBitmapCroped = Bitmap.createBitmap(appBarBitmap,
                    0, appBarBitmapHeight - appBarHeight, width, appBarHeight);
            if (appBarBitmap != appBarBitmapCroped)
                appBarBitmap.recycle();
            appBarBitmap = appBarBitmapCroped;
        } else
            appBarHeight = appBarBitmap.getHeight();


        Bitmap bmpToAdd = BitmapFactory.decodeResource(activity.getResources(), R.drawable.sharead);
        int bannerWidth = bmpToAdd.getWidth();
        int bannerHeight = bmpToAdd.getHeight();
        if (bannerWidth > AdSize.SMART_BANNER.getWidthInPixels(activity)) {
            bannerHeight = bannerHeight * AdSize.SMART_BANNER.getWidthInPixels(activity) / bannerWidth;
            bannerWidth = AdSize.SMART_BANNER.getWidthInPixels(activity);
            Bitmap bmpToAddScaled = Bitmap.createScaledBitmap(bmpToAdd, bannerWidth, bannerHeight, true);
            if (bmpToAdd != bmpToAddScaled)
                bmpToAdd.recycle();
            bmpToAdd = bmpToAddScaled;
        }
        // With content 1080 x 3000, an app bar of 168 and a banner of 135, the result is 1080 x
        // 3303.
        Bitmap result = Bitmap.createBitmap(width, height + appBarHeight + bannerHeight, bitmap.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(appBarBitmap, 0f, 0f, null);
        appBarBitmap.recycle();
        canvas.drawBitmap(bmpToAdd, (width - bmpToAdd.getWidth()) / 2, height + appBarHeight, null);
        if (result != bmpToAdd)
            bmpToAdd.recycle();
        // The content is drawn last at y = appBarHeight, between the app bar and the banner, and
        // the input is then recycled.
        canvas.drawBitmap(bitmap, 0f, appBarHeight, null);
        if (result != bitmap)
            bitmap.recycle();
        return result;
    }

    /**
     * Returns the external storage path Android/data/<package>/cache, creating the folder if
     * needed, or null with a message when external storage is not mounted. The permission check
     * does not wait for the user's answer, so mkdirs runs at once; if it cannot create the folder,
     * that shows up later when saveBitmap cannot open the file.
     */
    public String getCacheDirectory() {
        String directory = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            directory = Environment.getExternalStorageDirectory().getAbsolutePath()
                    .concat(File.separator).concat("Android").concat(File.separator).concat("data")
                    .concat(File.separator).concat(activity.getPackageName())
                    .concat(File.separator).concat("cache");
            File folder = new File(directory);
            if (!folder.exists()) {
                checkStoragePermission();
                folder.mkdirs();
            }
        } else {
            showSnackbarMessage(R.string.cant_save_screenshoot);
        }
        return directory;
    }

    public void showSnackbarMessage(int stringId) {
        Snackbar.make(activity.collapsingToolbar, activity.getString(stringId), Snackbar.LENGTH_LONG).show();
    }

    /**
     * Writes air_quality.png into directory, replacing any earlier file, and returns true on
     * success. A null bitmap returns false with no message; a write failure shows a message and
     * returns false.
     */
    public boolean saveBitmap(String directory, Bitmap bitmap) {
        if (bitmap != null) {
            File shareFile = new File(directory.concat(File.separator).concat("air_quality.png"));
            try {
                OutputStream fout = new FileOutputStream(shareFile);
                // PNG is lossless, so the quality value 80 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 80, fout);
                fout.flush();
                fout.close();
                return true;
            } catch (FileNotFoundException ex) {
                ex.toString();
            } catch (IOException e1) {
                e1.toString();
            }
            showSnackbarMessage(R.string.cant_save_screenshoot);
        }
        return false;
    }

    /**
     * Returns true only when a file was written. File URI exposure checks are turned off first;
     * the map fragment takes its own screenshot and this returns false, as it also does when no
     * directory is available or the list is empty.
     */
    public boolean takeScreenshot() {
        disableFileUriExposure();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment instanceof MapFragment) {
            ((MapFragment) fragment).takeScreenshot();
            return false;
        }
        String directory = getCacheDirectory();
        if (directory == null)
            return false;
        Bitmap bitmap = null;
        if (fragment instanceof StationListFragment) {
            StationListFragment listFragment = (StationListFragment) fragment;
            if (listFragment.items != null && listFragment.items.size() > 0) {
                // If building the tall list image runs out of memory, a window screenshot is saved
                // instead and the user is told.
                try {
                    bitmap = decorateBitmap(
                            captureList(activity.findViewById(R.id.userRecyclerListView))
                    );
                } catch (OutOfMemoryError e) {
                    bitmap = captureWindow();
                    showSnackbarMessage(R.string.screenshoot_no_memory);
                }
            } else {
                showSnackbarMessage(R.string.screenshoot_no_items);
                return false;
            }
        } else {
            bitmap = captureWindowScreenshot();
        }
        return saveBitmap(directory, bitmap);
    }
}

/*
 * Holds one station's map marker state (color, a faded flag derived from zoom, and a clicked flag)
 * and builds its icon from that state. toMarkerOptions and refreshMarker both go through
 * createIcon, which first asks MarkerCache and only on a miss picks a size and drawable, tints it
 * with the color, and stores the result under the same key. station must be set before any icon is
 * built, and marker must be assigned from outside before setColor or setClicked can change what is
 * shown. All markers share MarkerCache, so markers with the same color, source and flags reuse one
 * icon.
 */
package pl.nortenex.polishairpollution.details2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import pl.nortenex.polishairpollution.R;
import pl.nortenex.polishairpollution.database.fire.DataSource;
import pl.nortenex.polishairpollution.database.fire.StationId;
import pl.nortenex.polishairpollution.database.fire.StationMeasurements;
import pl.nortenex.polishairpollution.util.AppSettings;

public class StationMarker {

  /**
   * This gray is both the default and a special case: createIcon and computeSize give it the
   * unfaded shape and the disabled sizes.
   */
  public int color = 0xff7b7b7b;
  StationId station;
  Marker marker;
  long updatedAt;
  LatLng position;
  StationMeasurements measurements;
  private boolean faded;
  private boolean clicked;
  private Integer size;

  StationMarker(float zoom) {
    applyZoom(zoom);
  }

  /**
   * Zoom 9.9 or more marks the marker faded; for example, 10 gives faded and 9.5 does not.
   */
  private void applyZoom(float zoom) {
    if (zoom >= 9.9f) {
      faded = true;
    } else faded = false;
  }

  /**
   * The cache is checked first, so the size and drawable are resolved only on a miss. Clicked and
   * unclicked icons are stored apart.
   */
  private BitmapDescriptor createIcon(Context context) {
    BitmapDescriptor cachedIcon = MarkerCache.getMarker(color, station.getSource(), faded, clicked);
    if (cachedIcon != null) return cachedIcon;

    // Must run before createBitmap, because size is a boxed Integer that stays null until
    // computeSize assigns it.
    computeSize(context);
    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Drawable shape;
    // The branch order matters: gray or fade-off wins over faded, and faded wins over clicked.
    if (color == 0xff7b7b7b || !MapFragment.mapFadeEnabled) {
      if (DataSource.GIOS.equals(station.getSource())) {
        shape = context.getResources().getDrawable(R.drawable.map_marker);
      } else shape = context.getResources().getDrawable(R.drawable.map_marker_rect);
    } else if (faded) {
      if (DataSource.GIOS.equals(station.getSource())) {
        shape = context.getResources().getDrawable(R.drawable.map_marker_fade);
      } else shape = context.getResources().getDrawable(R.drawable.map_marker_fade_rect);
    } else if (clicked) {
      if (DataSource.GIOS.equals(station.getSource())) {
        shape = context.getResources().getDrawable(R.drawable.map_marker);
      } else shape = context.getResources().getDrawable(R.drawable.map_marker_rect);
    } else {
      // Unfaded, unclicked colored markers use one drawable for both sources.
      shape = context.getResources().getDrawable(R.drawable.map_marker_small_fade);
    }
    // MULTIPLY tints the drawable's pixels with the value AppSettings.indexOfColor gives for this
    // color.
    shape.setColorFilter(AppSettings.indexOfColor(color), PorterDuff.Mode.MULTIPLY);
    shape.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
    shape.draw(canvas);
    BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);
    // Stored under the same color, source and flag key that getMarker read, so the next lookup for
    // this state hits.
    MarkerCache.putMarker(icon, color, station.getSource(), faded, clicked);

    return icon;
  }

  /**
   * Picks the bitmap edge length from the fade setting, the faded flag, whether the color is the
   * gray default, the source and the clicked flag, in that order of branching.
   */
  private void computeSize(Context context) {
    if (MapFragment.mapFadeEnabled) {
      if (faded) {
        if (color != 0xff7b7b7b) {
          if (DataSource.GIOS.equals(station.getSource())) {
            size = clicked ? context.getResources().getDimensionPixelSize(R.dimen.map_blur_marker_clicked_size) :
                context.getResources().getDimensionPixelSize(R.dimen.map_blur_marker_size);
          } else {
            size = clicked ? context.getResources().getDimensionPixelSize(R.dimen.map_blur_small_marker_clicked_size) :
                context.getResources().getDimensionPixelSize(R.dimen.map_blur_small_marker_size);
          }
        } else {
          size = clicked ? context.getResources().getDimensionPixelSize(R.dimen.map_disabled_marker_clicked_size) :
              context.getResources().getDimensionPixelSize(R.dimen.map_disabled_marker_size);
        }
      } else {
        if (color == 0xff7b7b7b) {
          size = clicked ? context.getResources().getDimensionPixelSize(R.dimen.map_small_disabled_marker_clicked_size) :
              context.getResources().getDimensionPixelSize(R.dimen.map_small_disabled_marker_size);
        } else {
          size = clicked ? context.getResources().getDimensionPixelSize(R.dimen.map_small_disabled_marker_clicked_size) :
              context.getResources().getDimensionPixelSize(R.dimen.map_small_blur_marker_size);
        }
      }
    } else {
      if (color == 0xff7b7b7b) {
        size = clicked ? context.getResources().getDimensionPixelSize(R.dimen.map_small_disabled_marker_clicked_size) :
            context.getResources().getDimensionPixelSize(R.dimen.map_small_disabled_marker_size);
      } else {
        if (DataSource.GIOS.equals(station.getSource())) {
          size = clicked ? context.getResources().getDimensionPixelSize(R.dimen.map_dot_marker_clicked_size) :
              context.getResources().getDimensionPixelSize(R.dimen.map_dot_marker_size);
        } else {
          size = clicked ? context.getResources().getDimensionPixelSize(R.dimen.map_dot_small_legacy_marker_clicked_size) :
              context.getResources().getDimensionPixelSize(R.dimen.map_dot_small_legacy_marker_size);
        }
      }
    }
  }

  /**
   * Two markers are equal only when they hold the very same StationId reference. Color, position
   * and flags are ignored.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof StationMarker)) return false;
    StationMarker that = (StationMarker) o;
    return this.station == that.station;
  }

  MarkerOptions toMarkerOptions(Context context, float zoom) {
    // Re-reads the zoom so the faded flag, and with it the cached icon chosen, matches the map's
    // current zoom.
    applyZoom(zoom);
    return new MarkerOptions()
        .position(position)
        .title(String.valueOf(this.station))
        .anchor(.5f, .5f) // anchor to the middle
        .icon(createIcon(context));
  }

  /**
   * Does nothing until a marker is set or without a context. The context is cast to Activity, so
   * it must be one. The icon is built on the UI thread.
   */
  void refreshMarker(final Context context) {
    if (marker != null && context != null) {
      ((Activity) context).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // An IllegalArgumentException while building or setting the icon is dropped, and the
          // marker keeps its previous icon.
          try {
            marker.setIcon(createIcon(context));
          } catch (IllegalArgumentException ignored) {
          }
        }
      });
    }
  }

  /**
   * Stores the color and redraws at once. With no marker or context this only stores it.
   */
  void setColor(Context context, int color) {
    this.color = color;
    refreshMarker(context);
  }

  void setClicked(Context context, boolean clicked) {
    this.clicked = clicked;
    refreshMarker(context);
  }

  /**
   * Has no effect until a marker has been assigned.
   */
  void setVisible(boolean visible) {
    if (marker != null) marker.setVisible(visible);
  }
}

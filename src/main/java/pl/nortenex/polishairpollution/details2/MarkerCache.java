package pl.nortenex.polishairpollution.details2;

import com.google.android.gms.maps.model.BitmapDescriptor;

import java.util.HashMap;
import java.util.Map;

import pl.nortenex.polishairpollution.database.fire.DataSource;

/**
 * Process-wide icon cache shared by every StationMarker, kept in four maps chosen by the two
 * flags. Entries are never evicted, only dropped together by clear().
 */
class MarkerCache {

  private static Map<Integer, BitmapDescriptor> markers = new HashMap<>();
  private static Map<Integer, BitmapDescriptor> markersFaded = new HashMap<>();
  private static Map<Integer, BitmapDescriptor> markersSmall = new HashMap<>();
  private static Map<Integer, BitmapDescriptor> markersSmallFaded = new HashMap<>();

  /**
   * Returns null on a miss. The caller then draws the icon and stores it with putMarker.
   */
  static BitmapDescriptor getMarker(int color, DataSource source, boolean faded, boolean small) {
    // GIOS keys are shifted by 31 so they are stored apart from the other sources' keys for the
    // same color. For example, color 5 gives key 36 for GIOS and 5 otherwise.
    return getCache(faded, small).get(DataSource.GIOS.equals(source) ? color + 31 : color);
  }

  private static Map<Integer, BitmapDescriptor> getCache(boolean faded, boolean small) {
    return small ? (faded ? markersFaded : markersSmallFaded) :
        (faded ? markers : markersSmall);
  }

  /**
   * The key does not include MapFragment.mapFadeEnabled or resources, so icons built before either
   * changes stay in use until this runs.
   */
  static void clear() {
    markers.clear();
    markersFaded.clear();
    markersSmall.clear();
    markersSmallFaded.clear();
  }

  /**
   * The key must be derived exactly as in getMarker, or stored icons will never be found.
   */
  static void putMarker(BitmapDescriptor marker, int color, DataSource source, boolean faded, boolean small) {
    getCache(faded, small).put(DataSource.GIOS.equals(source) ? color + 31 : color, marker);
  }
}

/*
 * Holds the built station-marker icons in four static maps, one for each pair of the faded and
 * clicked flags, keyed by color, so they are shared across every marker in the process. Lookup and
 * store use the same key rule, and clear empties all four maps.
 */
package pl.nortenex.polishairpollution.details2;

import com.google.android.gms.maps.model.BitmapDescriptor;

import java.util.HashMap;
import java.util.Map;

import pl.nortenex.polishairpollution.database.fire.DataSource;

class MarkerCache {

  private static Map<Integer, BitmapDescriptor> fadedIcons = new HashMap<>();
  private static Map<Integer, BitmapDescriptor> clickedFadedIcons = new HashMap<>();
  private static Map<Integer, BitmapDescriptor> plainIcons = new HashMap<>();
  private static Map<Integer, BitmapDescriptor> clickedIcons = new HashMap<>();

  static BitmapDescriptor getMarker(int color, DataSource source, boolean faded, boolean clicked) {
    // Returns null on a miss, which StationMarker then fills. GIOS adds 31 to the color so a GIOS
    // icon and a non-GIOS icon of the same color sit under different keys.
    return getCache(faded, clicked).get(DataSource.GIOS.equals(source) ? color + 31 : color);
  }

  private static Map<Integer, BitmapDescriptor> getCache(boolean faded, boolean clicked) {
    return clicked ? (faded ? clickedFadedIcons : clickedIcons) :
        (faded ? fadedIcons : plainIcons);
  }

  static void clear() {
    fadedIcons.clear();
    clickedFadedIcons.clear();
    plainIcons.clear();
    clickedIcons.clear();
  }

  static void putMarker(BitmapDescriptor icon, int color, DataSource source, boolean faded, boolean clicked) {
    getCache(faded, clicked).put(DataSource.GIOS.equals(source) ? color + 31 : color, icon);
  }
}

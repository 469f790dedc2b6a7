/*
 * Sorts stations by ascending distance. A station without a distance comes before one with a
 * distance, and two without compare equal.
 */
package pl.nortenex.polishairpollution.database.fire;

import java.util.Comparator;

public class DistanceComparator implements Comparator<StationInfo> {
    @Override
    public int compare(StationInfo x, StationInfo y) {
        if (x.distance != null && y.distance != null) {
            return x.distance.compareTo(y.distance);
        } else if (x.distance == null && y.distance == null) {
            return 0;
        } else if (x.distance != null) {
            return 1;
        }
        return -1;
    }
}

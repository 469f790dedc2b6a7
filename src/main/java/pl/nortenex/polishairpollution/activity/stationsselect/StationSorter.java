/*
 * Sorts a station list in place, either with DistanceComparator or with StationNameComparator,
 * chosen by an integer mode. StationsAdapter calls sort on its visible list and, while a filter is
 * active, on its saved full list too.
 */
package pl.nortenex.polishairpollution.activity.stationsselect;

import java.util.Collections;
import java.util.List;

import pl.nortenex.polishairpollution.database.fire.DistanceComparator;
import pl.nortenex.polishairpollution.database.fire.StationInfo;
import pl.nortenex.polishairpollution.database.fire.StationNameComparator;

class StationSorter {
    private void sortAlphabetically(List<StationInfo> stations) {
        // An empty list is left untouched, so no comparator is created for it.
        if (stations.size() > 0) {
            Collections.sort(stations, new StationNameComparator());
        }
    }

    private void sortByDistance(List<StationInfo> stations) {
        if (stations.size() > 0) {
            Collections.sort(stations, new DistanceComparator());
        }
    }

    // Sort mode 0 sorts by distance, anything else alphabetically
    void sort(List<StationInfo> stations, int sortMode) {
        if (sortMode == 0) {
            sortByDistance(stations);
        } else {
            sortAlphabetically(stations);
        }
    }
}

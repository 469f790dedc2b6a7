/*
 * Station data whose equality rests only on the station id. The measurement list is ignored, and
 * only an object of exactly this class can be equal, never a plain StationData or a subclass. Two
 * summaries with null stations are equal.
 */
package pl.nortenex.polishairpollution.pollution;

import pl.nortenex.polishairpollution.database.fire.StationId;

public class StationSummary extends StationData {
    public StationSummary(StationId station) {
        super(station);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || StationSummary.class != object.getClass()) return false;

        StationSummary that = (StationSummary) object;

        if (station != null ? !station.equals(that.station) : that.station != null)
            return false;

        return true;
    }
}

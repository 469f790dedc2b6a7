package pl.nortenex.polishairpollution.pollution;

import java.util.ArrayList;
import java.util.List;

import pl.nortenex.polishairpollution.database.fire.StationId;

/**
 * Groups the readings belonging to one station.
 */
public class StationData {
    public StationId station;
    public List<PollutionWithoutStation> pollutions;

    public StationData(StationId m){
        this.station = m;
        this.pollutions = new ArrayList<PollutionWithoutStation>();
    }

    /**
     * Keeps the given list itself, so later changes to it show here. The other constructor starts
     * with a new empty list.
     */
    public StationData(StationId m, List<PollutionWithoutStation> samples) {
        this.station = m;
        this.pollutions = samples;
    }
}

/*
 * Pairs a station id with its measurements. The one-argument constructor starts an empty
 * ArrayList, while the two-argument one keeps the given list itself, so later changes to that list
 * show up here.
 */
package pl.nortenex.polishairpollution.pollution;

import java.util.ArrayList;
import java.util.List;

import pl.nortenex.polishairpollution.database.fire.StationId;

public class StationData {
    public StationId station;
    public List<PollutionWithoutStation> pollutions;

    public StationData(StationId station){
        this.station = station;
        this.pollutions = new ArrayList<PollutionWithoutStation>();
    }

    public StationData(StationId station, List<PollutionWithoutStation> samples) {
        this.station = station;
        this.pollutions = samples;
    }
}

/*
 * Latest reading per pollutant as mapped from the database; any field may be null, and the station
 * id is excluded. asArray fixes the order PM10, PM25, NO2, SO2, O3, CO, C6H6, which differs from
 * field order.
 */
package pl.nortenex.polishairpollution.database.fire;

import android.support.annotation.Keep;

import com.google.firebase.database.Exclude;

@Keep
public class StationMeasurements {
    public Measurement PM10;
    public Measurement PM25;
    public Measurement NO2;
    public Measurement SO2;
    public Measurement C6H6;
    public Measurement CO;
    public Measurement O3;
    @Exclude
    public StationId id;

    public StationMeasurements() {
    }

    public Measurement[] asArray() {
        return new Measurement[]{PM10, PM25, NO2, SO2, O3, CO, C6H6};
    }
}

package pl.nortenex.polishairpollution.database.fire;

import android.support.annotation.Keep;

/**
 * Public fields are filled by name when read, so keep their names matching the stored keys.
 */
@Keep
public class Measurement {
    public double value;
    public long timestamp;

    public Measurement() {
        // Default constructor required for calls to DataSnapshot.getValue(StationMeasurements.class)
    }
}

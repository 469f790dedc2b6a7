/*
 * A measurement that also carries its station id, built the same way as the parent: round the
 * value, compute the percentage of the type's limit, then set level through
 * AppSettings.thresholdColor.
 */
package pl.nortenex.polishairpollution.pollution;

import pl.nortenex.polishairpollution.database.fire.StationId;
import pl.nortenex.polishairpollution.util.AppSettings;

public class StationPollution extends PollutionWithoutStation {
    public StationId station;

    public StationPollution() { }

    /**
     * Takes date before type, the reverse of the parent constructor's order. The parent's
     * computePercent is private, so this class has its own copy, and both copies must keep the
     * divisors that getLimit returns.
     */
    public StationPollution(StationId station, long date, int type, double value) {
        this.station = station;
        this.date = date;
        this.type = type;
        this.value = (int) Math.round(value);
        computePercent();
        this.level = AppSettings.thresholdColor(this.percent);
    }

    private void computePercent() {
        if (type == 0) {
            percent = Math.round((value * 100f) / 50f);
        } else if (type == 1) {
            percent = Math.round((value * 100f) / 25f);
        } else if (type == 2) {
            percent = Math.round((value * 100f) / 200f);
        } else if (type == 3) {
            percent = Math.round((value * 100f) / 125f);
        } else if (type == 4) {
            percent = Math.round((value * 100f) / 120f);
        } else if (type == 5) {
            percent = Math.round((value * 100f) / 10000f);
        } else if (type == 6) {
            percent = Math.round((value * 100f) / 5f);
        } else if (type == 7) {
            percent = Math.round((value * 100f) / 30f);
        }
    }

    @Override
    public String toString() {
        return "Pollution [id =" + station + ", date=" + this.date + ", type=" + this.type + ", value=" + this.value + ", level=" + this.level + ", percent=" + this.percent + "]";
    }
}

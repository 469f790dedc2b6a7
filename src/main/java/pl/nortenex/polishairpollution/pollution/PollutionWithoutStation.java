/*
 * Holds one measurement with no station: a type code, a timestamp, a value rounded to an int, a
 * percentage of the type's limit, and a level. The constructor fills percent and then level, and
 * computeLevel or computeLevelFromBands can later overwrite level from the stored percent.
 */
package pl.nortenex.polishairpollution.pollution;

import pl.nortenex.polishairpollution.util.AppSettings;

public class PollutionWithoutStation {
    public long date;
    public int type;
    public int value;
    public int level;
    public int percent;

    /**
     * Leaves every field zero; StationPollution's constructors reach it implicitly and then set
     * the fields themselves.
     */
    PollutionWithoutStation() {
    }

    public PollutionWithoutStation(int type, long date, double value) {
        this.date = date;
        this.type = type;
        // Rounding comes before computePercent, so the percentage uses the rounded value: type 1
        // with 37.6 stores 38, then gets 38 * 100 / 25 = 152.
        this.value = (int) Math.round(value);
        computePercent();
        this.level = AppSettings.thresholdColor(this.percent);
    }

    /**
     * Any type outside 0 to 7 leaves percent unchanged, which is 0 after construction.
     */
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

    public void computeLevel() {
        level = AppSettings.paletteColorForValue(percent);
    }

    /**
     * bands needs at least eight entries. Percent up to 50 picks bands[0], 51 to 100 picks
     * bands[1], then 200, 400, 600, 800 and 1000 are the next upper bounds, and anything above
     * 1000 picks bands[7]; so 152 picks bands[2]. A type of 8 or more leaves level untouched.
     */
    public void computeLevelFromBands(int[] bands) {
        if (type < 8) {
            level = percent < 51 ? bands[0] :
                    percent < 101 ? bands[1] :
                            percent < 201 ? bands[2] :
                                    percent < 401 ? bands[3] :
                                            percent < 601 ? bands[4] :
                                                    percent < 801 ? bands[5] :
                                                            percent < 1001 ? bands[6] : bands[7];
        }
    }

    @Override
    public String toString() {
        return "PollutionWithoutStation [date=" + this.date + ", type=" + this.type + ", value=" + this.value + ", level=" + this.level + ", percent=" + this.percent + "]";
    }
}

/*
 * Holds one widget's station and display options, reading the bars count and unit from keys
 * suffixed with the widget id, such as "barsNumber12" for widget 12, as SettingsWidgetActivity
 * saves them.
 */
package pl.nortenex.polishairpollution.widget;

import android.content.SharedPreferences;

import pl.nortenex.polishairpollution.BillingHelper;
import pl.nortenex.polishairpollution.database.fire.StationId;

public class StationWidgetSettings {
    private int widgetId;
    private StationId station;
    private int barsNumber;
    private int selectedUnit;

    public StationWidgetSettings(int widgetId, StationId station, SharedPreferences prefs, boolean isPro) {
        this.widgetId = widgetId;
        this.station = station;
        barsNumber = prefs.getInt("barsNumber" + widgetId, 5);
        if (isPro) {
            selectedUnit = prefs.getInt("selectedUnit" + widgetId, 0);
        } else {
            // A non-pro user keeps a stored bars count only if BillingHelper does not class it as
            // pro; otherwise it falls back to 5, and the unit stays 0.
            if (BillingHelper.isProBarsNumber(barsNumber)) {
                barsNumber = 5;
            }
        }
    }

    public int getBarsNumber() {
        return barsNumber;
    }

    public int getSelectedUnit() {
        return selectedUnit;
    }

    public StationId getStation() {
        return station;
    }

    public int getWidgetId() {
        return widgetId;
    }
}

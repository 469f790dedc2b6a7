/*
 * Checks that a pro widget, after a refresh from its tap menu, hides the menu and redraws from its
 * own saved settings. The test becomes premium first and creates a widget through Robolectric's
 * shadow manager. It writes the settings under keys that carry the widget id, then taps the root
 * and the menu's refresh button, idling the main looper after each tap so that the posted work
 * runs.
 */
package pl.nortenex.polishairpollution;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AirPollutionWidgetTest extends AppTestBase {

    @Test
    public void refreshFromTheWidgetMenuRedrawsProBarsInTheSavedUnitAndCount() {
        makePremium();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // This id is appended to each settings key below, so one widget's settings never touch
        // another's.
        int widgetId = widgets.createWidget(AirPollutionWidget.class, R.layout.widget_lay);
        // As SettingsWidgetActivity saves them for pro: Łódź, two bars (pro only), values in µg/m³.
        context.getSharedPreferences("WidgetSettings", 0).edit().putInt("stationId" + widgetId, 11)
                .putString("stationSource" + widgetId, "look").putInt("barsNumber" + widgetId, 2)
                .putInt("selectedUnit" + widgetId, 1).commit();

        // A tap shows the menu; its refresh sends APPWIDGET_UPDATE, which draws from the saved settings.
        widgets.getViewFor(widgetId).findViewById(R.id.widgetRoot).performClick();
        idle();
        // The view is fetched again after idling so that the assertions see the views last applied
        // to the widget.
        View view = widgets.getViewFor(widgetId);
        assertEquals(View.VISIBLE, view.findViewById(R.id.widgetMenuLayout).getVisibility());
        view.findViewById(R.id.widgetRefreshButton).performClick();
        idle();

        view = widgets.getViewFor(widgetId);
        assertEquals(View.GONE, view.findViewById(R.id.widgetMenuLayout).getVisibility());
        assertEquals("Łódź, ul. Piotrkowska", ((TextView) view.findViewById(R.id.widgetStationText)).getText().toString());
        // These are Łódź's PM10 30 and PM25 15 from the test database; with barsNumber set to 2,
        // the third bar stays gone.
        assertEquals("30", ((TextView) view.findViewById(R.id.widgetValueText0)).getText().toString());
        assertEquals("15", ((TextView) view.findViewById(R.id.widgetValueText1)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.widgetBar2).getVisibility());
    }
}

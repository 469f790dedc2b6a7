/*
 * Drives the widget configuration screen the way a launcher does when a widget is placed, and
 * checks both the saved widget settings and what the widget then draws. A station is picked by
 * starting StationsSelectActivity from the screen's intent and feeding its result back. OK asks
 * for confirmation, saves the choice under keys suffixed with the widget id and finishes with
 * RESULT_OK; OK without a station shows a dialog, and Cancel broadcasts HideMenu for that widget.
 * The last test draws the colour wheel with native graphics and taps its shade bar to check the
 * picked colour.
 */
package pl.nortenex.polishairpollution.widget;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import pl.nortenex.polishairpollution.AirPollutionWidget;
import pl.nortenex.polishairpollution.AppTestBase;
import pl.nortenex.polishairpollution.ColorPanelView;
import pl.nortenex.polishairpollution.R;
import pl.nortenex.polishairpollution.activity.stationsselect.StationsSelectActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsWidgetActivityTest extends AppTestBase {

    /** Starts the settings as the launcher does when a widget is added. */
    private SettingsWidgetActivity configure(int widgetId) {
        // The configure intent carries the widget id that tells the activity which widget it is
        // editing.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(SettingsWidgetActivity.class, intent).setup().get();
    }

    /** The layout's bottom row holds Cancel and OK. */
    private static void clickButton(Activity activity, int index) {
        // The first child of the content frame is the inflated layout root.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(index).performClick();
    }

    private String widgetText(ShadowAppWidgetManager widgets, int widgetId, int viewId) {
        // Reads a text view from the view the shadow built for the widget's latest RemoteViews.
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    @Test
    public void pickedStationIsSavedOnOkAndTheWidgetRedrawsWithItsBars() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int widgetId = widgets.createWidget(AirPollutionWidget.class, R.layout.widget_lay);
        // A new widget shows the select prompt until a station is saved.
        assertEquals(context.getString(R.string.select), widgetText(widgets, widgetId, R.id.widgetStationText));
        SettingsWidgetActivity activity = configure(widgetId);

        // Clicking the station text starts the picker, and the intent it started is replayed into
        // a real StationsSelectActivity.
        activity.findViewById(R.id.selectStationText).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        StationsSelectActivity select = Robolectric.buildActivity(StationsSelectActivity.class, pick).setup().get();
        idle();
        // Sorted by name without a location: header, Gdańsk, Kraków, Warszawa.
        ((RecyclerView) select.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(2).itemView.performClick();
        // In that order Kraków is at position 2; the tap sets the picker's result and finishes it.
        idle();
        assertTrue(select.isFinishing());
        // receiveResult hands the picker's result code and intent to the settings activity as a
        // returned activity result.
        shadowOf(activity).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals("Kraków, ul. Dietla", ((TextView) activity.findViewById(R.id.selectStationText)).getText().toString());

        // Index 1 of the bottom row is OK, which opens a confirmation dialog whose positive button
        // saves.
        clickButton(activity, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        SharedPreferences saved = context.getSharedPreferences("WidgetSettings", 0);
        // Settings are saved per widget: station index, source key and bar count, which is 5 here
        // because the test never changes it.
        assertEquals(1, saved.getInt("stationId" + widgetId, -1));
        assertEquals("gios", saved.getString("stationSource" + widgetId, null));
        assertEquals(5, saved.getInt("barsNumber" + widgetId, -1));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        // The PreferencesUpdated broadcast made the widget draw Kraków's PM10 75, PM25 20, NO2 40.
        assertEquals("Kraków, ul. Dietla", widgetText(widgets, widgetId, R.id.widgetStationText));
        // Each bar shows the percent of its pollutant's limit: PM10 75 over 50 gives 150%, PM25 20
        // over 25 gives 80%, and NO2 40 over 200 gives 20%.
        assertEquals("150%", widgetText(widgets, widgetId, R.id.widgetValueText0));
        assertEquals("80%", widgetText(widgets, widgetId, R.id.widgetValueText1));
        assertEquals("20%", widgetText(widgets, widgetId, R.id.widgetValueText2));
    }

    @Test
    public void okWithoutAStationAsksForOneAndCancelHidesTheWidgetMenu() {
        int widgetId = shadowOf(AppWidgetManager.getInstance(context)).createWidget(AirPollutionWidget.class, R.layout.widget_lay);
        SettingsWidgetActivity activity = configure(widgetId);

        // OK with no station shows the select-station dialog and neither saves nor finishes.
        clickButton(activity, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.select_station_dialog),
                ((TextView) dialog.findViewById(R.id.dialogText)).getText().toString());
        assertFalse(activity.isFinishing());
        assertFalse(context.getSharedPreferences("WidgetSettings", 0).contains("stationId" + widgetId));

        // Cancel finishes with RESULT_CANCELED, and the last broadcast sent is HideMenu carrying
        // this widget id.
        clickButton(activity, 0);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        List<Intent> sent = shadowOf((Application) context).getBroadcastIntents();
        Intent hide = sent.get(sent.size() - 1);
        assertEquals("pl.nortenex.polishairpollution.HideMenu", hide.getAction());
        assertEquals(widgetId, hide.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTapOnTheDrawnDarkEndOfTheShadeBarPicksANearlyBlackColour() {
        // Custom colours need premium. The check box is ticked before a panel's parent is clicked,
        // and that click opens the picker dialog.
        makePremium();
        int widgetId = shadowOf(AppWidgetManager.getInstance(context)).createWidget(AirPollutionWidget.class, R.layout.widget_lay);
        SettingsWidgetActivity activity = configure(widgetId);
        activity.findViewById(R.id.customColorsCheckBox).performClick();
        ColorPanelView panel = activity.findViewById(R.id.color0Panel);
        ((View) panel.getParent()).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        idle();
        // The wheel is the first child of the dialog's custom frame.
        View wheel = ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);

        // The shade bar is the only thing drawn this low; tap just inside its drawn left end.
        Bitmap drawn = draw(wheel);
        // At nine tenths of the height only the shade bar is drawn, so the first pixel with
        // non-zero alpha, scanning from the left, is its left end.
        int y = wheel.getHeight() * 9 / 10, x = 0;
        while (Color.alpha(drawn.getPixel(x, y)) == 0) x++;
        long time = SystemClock.uptimeMillis();
        // The touch lands two pixels inside that end, where the bar is darkest; down and up at the
        // same point and time make a tap.
        wheel.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x + 2, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x + 2, y, 0));
        // The dialog's OK passes the picked colour to the panel.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        int picked = panel.getColor();
        // All three channels below 16 count as nearly black, and the hex string is the failure
        // message.
        assertTrue(Integer.toHexString(picked), Color.red(picked) < 16 && Color.green(picked) < 16 && Color.blue(picked) < 16);
    }
}

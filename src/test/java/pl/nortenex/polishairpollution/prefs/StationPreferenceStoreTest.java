/*
 * Checks the one-way conversion of saved preferences from the old layout to the current one:
 * numbered infoItemList entries become favouriteList entries keyed by StationId, and each widget's
 * selectedStation/selectedProvince pair becomes a single stationId. The first test runs the
 * conversion through the application's onCreate and a widget update broadcast. The other two call
 * StationPreferenceStore directly on scratch preference files, so each mapping rule can be seen
 * entry by entry. Every conversion also deletes the old keys, and that is what keeps a second run
 * from redoing it.
 */
package pl.nortenex.polishairpollution.prefs;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

import pl.nortenex.polishairpollution.AirPollutionApplication;
import pl.nortenex.polishairpollution.AirPollutionWidget;
import pl.nortenex.polishairpollution.AppPrefs;
import pl.nortenex.polishairpollution.AppTestBase;
import pl.nortenex.polishairpollution.R;
import pl.nortenex.polishairpollution.database.fire.DataSource;
import pl.nortenex.polishairpollution.database.fire.StationId;
import pl.nortenex.polishairpollution.util.StationRegistry;
import pl.nortenex.polishairpollution.util.model.FavouriteItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class StationPreferenceStoreTest extends AppTestBase {

    /** One entry of the old favourites list; a negative province or id is left out. */
    private static void putOld(SharedPreferences.Editor editor, int i, int type, int province, int id) {
        // Type is always written; province and id are optional so that entries with a missing key
        // can be modelled.
        editor.putInt("infoItemList_type_" + i, type);
        if (province >= 0) editor.putInt("infoItemList_province_" + i, province);
        if (id >= 0) editor.putInt("infoItemList_id_" + i, id);
    }

    private static FavouriteItem item(DataSource source, int index, int type) {
        return new FavouriteItem(new StationId(source, index), type);
    }

    /**
     * Scans every key for the prefix, so the old entries are shown to be deleted rather than just
     * ignored.
     */
    private static boolean hasOldKeys(SharedPreferences prefs, String prefix) {
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(prefix)) return true;
        }
        return false;
    }

    @Test
    public void oldFavouritesAndWidgetStationsAreConvertedAtStart() {
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        // The size key tells the converter that two numbered entries, 0 and 1, are present.
        SharedPreferences.Editor editor = prefs.edit().putInt("infoItemList_size", 2);
        putOld(editor, 0, 0, 0, 17);   // Kraków province, old index 17
        putOld(editor, 1, 1, -1, 3);   // forecast map option 3
        editor.commit();
        ((AirPollutionApplication) context).onCreate();

        // The start-up conversion turns the station at old index 17 of province 0 into GIOS
        // station 10119, while the type-1 entry keeps its id 3 as a forecast map option.
        assertEquals(Arrays.asList(item(DataSource.GIOS, 10119, 0), item(DataSource.GIOS, 3, 1)),
                StationRegistry.getSelections());
        // The converted list is also written back, so loading favourites gives the same list the
        // registry holds.
        assertEquals(StationRegistry.getSelections(), AppPrefs.loadFavourites(context));
        assertFalse(hasOldKeys(prefs, "infoItemList"));

        // A widget placed by the old version keeps its station after the update broadcast.
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // createWidget gives a fresh widget id, and the old keys are then written for it the way
        // an older install would have left them.
        int widgetId = shadowOf(manager).createWidget(AirPollutionWidget.class, R.layout.widget_lay);
        SharedPreferences widgetPrefs = context.getSharedPreferences("WidgetSettings", Context.MODE_PRIVATE);
        widgetPrefs.edit().putInt("selectedStation" + widgetId, 0).putInt("selectedProvince" + widgetId, 1).commit();
        // The update broadcast reaches AirPollutionWidget, and the widget converts the old pair
        // while handling it.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, AirPollutionWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
        idle();
        // Province 1, index 0 maps to station 11.
        assertEquals(11, widgetPrefs.getInt("stationId" + widgetId, -1));
        assertFalse(hasOldKeys(widgetPrefs, "selected"));
    }

    @Test
    public void favouritesMapByTypeAndProvinceAndDropWhatHasNoStation() {
        SharedPreferences prefs = context.getSharedPreferences("old", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit().putInt("infoItemList_size", 5);
        // Province 10 is stored by station id, so 730 passes straight through.
        putOld(editor, 0, 0, 10, 730);  // this province is keyed by the station id itself
        putOld(editor, 1, 0, 9, 0);     // no station at this index: dropped
        // Index 2 of province 8 maps to GIOS station 10438.
        putOld(editor, 2, 0, 8, 2);     // index 2 of province 8
        // Type 2 ignores the province and keeps 42; its StationId is built from the id alone.
        putOld(editor, 3, 2, -1, 42);   // other types keep the id as it is
        putOld(editor, 4, 1, -1, -1);   // no id: dropped
        editor.commit();

        // loadInfoItems fills the StationRegistry selections with the converted list and writes
        // that list back under favouriteList keys.
        new StationPreferenceStore().loadInfoItems(prefs);
        assertEquals(Arrays.asList(item(DataSource.GIOS, 730, 0), item(DataSource.GIOS, 10438, 0),
                new FavouriteItem(new StationId(42), 2)), StationRegistry.getSelections());
        // Three of the five old entries survive, so the new size is 3 and the type-2 entry lands
        // in slot 2.
        assertEquals(3, prefs.getInt("favouriteList_size", 0));
        assertEquals(42, prefs.getInt("favouriteList_id_2", 0));
        assertEquals(2, prefs.getInt("favouriteList_type_2", 0));
        assertFalse(hasOldKeys(prefs, "infoItemList"));

        // Once converted, a second start changes nothing.
        StationRegistry.setSelections(null);
        // Selections are cleared first so that any value set by a second run would show; they stay
        // null because no old keys remain.
        new StationPreferenceStore().loadInfoItems(prefs);
        assertNull(StationRegistry.getSelections());
        assertEquals(3, prefs.getInt("favouriteList_size", 0));
    }

    @Test
    public void widgetStationsMapPerWidgetIdAndOldKeysGoEvenUnmapped() {
        SharedPreferences prefs = context.getSharedPreferences("widgets", Context.MODE_PRIVATE);
        prefs.edit()
                .putInt("selectedStation5", 3).putInt("selectedProvince5", 12)   // mapped
                .putInt("selectedStation6", 0).putInt("selectedProvince6", 9)    // no station at this index
                .putInt("selectedStation7", 1)                                   // province missing
                .putInt("selectedStation0", 1).putInt("selectedProvince0", 0)    // id 0 is no widget
                .commit();

        // Only the ids passed in are converted. Widget id 0 is in the array but is treated as no
        // widget, so its keys are neither mapped nor removed.
        new StationPreferenceStore().migrateSelectedStations(new int[]{5, 6, 7, 0}, prefs);
        // Province 12, index 3 maps to station 778.
        assertEquals(778, prefs.getInt("stationId5", -1));
        // Only the mapped widget gets a station; the old keys go, but those of id 0 stay.
        assertEquals(new HashSet<>(Arrays.asList("stationId5", "selectedStation0", "selectedProvince0")),
                prefs.getAll().keySet());
    }
}

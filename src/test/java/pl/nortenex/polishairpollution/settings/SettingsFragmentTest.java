/*
 * Drives the settings screen inside InfoNewActivity and checks what changing each preference does.
 * Pro users get night mode, language, nearest-station count and source choice applied, while for
 * free users the pro rows start BuyActivity. Both tests reach the fragment by saving the settings
 * drawer item and a version number before setup, so the activity opens straight on it. Day/night
 * and language recreate the activity, so after such a change the fragment is looked up again by
 * its tag instead of reusing the old reference.
 */
package pl.nortenex.polishairpollution.settings;

import android.app.Dialog;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.support.v7.app.AppCompatDelegate;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import pl.nortenex.polishairpollution.AppPrefs;
import pl.nortenex.polishairpollution.AppTestBase;
import pl.nortenex.polishairpollution.BuyActivity;
import pl.nortenex.polishairpollution.InfoNewActivity;
import pl.nortenex.polishairpollution.R;
import pl.nortenex.polishairpollution.database.fire.StationId;
import pl.nortenex.polishairpollution.util.AppSettings;
import pl.nortenex.polishairpollution.util.StationRegistry;
import pl.nortenex.polishairpollution.util.model.FavouriteItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsFragmentTest extends AppTestBase {

    @After
    public void resetNightMode() {
        // Night mode is a process-wide default, so it is reset after each test to keep the next
        // one following the system.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /** Opens the main screen on the saved drawer item "settings", as a later start does. */
    private SettingsFragment open(ActivityController<InfoNewActivity> controller) {
        // Both keys are written before setup because the activity reads them while it is created.
        AppPrefs.getPrefs(context).edit().putInt("currentMenuItemId", R.id.settings)
                .putInt("version_no", 1).commit();
        controller.setup();
        return settings(controller);
    }

    /** The screen's fragment; language and day/night recreate the activity with a new one. */
    private static SettingsFragment settings(ActivityController<InfoNewActivity> controller) {
        idle();
        // The tag lookup returns whichever fragment the current activity instance holds, which
        // matters after a recreate.
        return (SettingsFragment) controller.get().getSupportFragmentManager().findFragmentByTag("settings");
    }

    @Test
    public void proSettingsApplyNightModeAndLanguageAndPruneTheListToTheChosenSource() {
        // The pro layout and source choice need premium. The two-source set and one selection from
        // each source are prepared before the screen opens, so pruning has something to drop.
        makePremium();
        AppPrefs.getPrefs(context).edit()
                .putStringSet("pref_sources", new HashSet<>(Arrays.asList("gios", "look"))).commit();
        // AppSettings keeps preference values in memory, so it is reloaded after the direct edit.
        AppSettings.load(context);
        StationRegistry.setSelections(new ArrayList<>(Arrays.asList(
                new FavouriteItem(new StationId("gios", 1), 0), new FavouriteItem(new StationId("look", 11), 0))));
        ActivityController<InfoNewActivity> controller = Robolectric.buildActivity(InfoNewActivity.class);
        SettingsFragment fragment = open(controller);
        assertEquals(context.getString(R.string.settings), controller.get().getTitle().toString());
        // Pro layout; the widget-colour option stays off while the widget uses no custom colours.
        assertFalse(fragment.findPreference("pref_colors_widget").isEnabled());

        ((ListPreference) fragment.findPreference("pref_nearest_stations")).setValue("0");
        // Setting the list value goes through the preference change handling, which updates
        // AppSettings.nearestStations immediately.
        assertEquals(0, AppSettings.nearestStations);
        ((MultiSelectListPreference) fragment.findPreference("pref_sources"))
                .setValues(new HashSet<>(Collections.singleton("look")));
        // The pruning of selections to the chosen sources is checked after pause: the gios
        // favourite is dropped and the look one kept.
        controller.pause();
        assertEquals(Collections.singletonList(new FavouriteItem(new StationId("look", 11), 0)),
                StationRegistry.getSelections());

        // The activity is resumed so the next changes happen on a running screen.
        controller.resume();
        ((ListPreference) fragment.findPreference("pref_daynight")).setValue("night");
        // The value night maps to MODE_NIGHT_YES.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        ((ListPreference) settings(controller).findPreference("pref_lang")).setValue("pl");
        // Choosing pl recreates the activity, and the new instance runs with the Polish locale and
        // a translated title.
        idle();
        assertEquals("pl", controller.get().getResources().getConfiguration().locale.getLanguage());
        assertEquals("Ustawienia", controller.get().getTitle().toString());
    }

    @Test
    public void freeSettingsLockProEntriesAndRefuseAnEmptySourceChoice() {
        ActivityController<InfoNewActivity> controller = Robolectric.buildActivity(InfoNewActivity.class);
        SettingsFragment fragment = open(controller);
        // The fragment's view is a ListView whose rows are the preferences.
        ListView list = (ListView) fragment.getView();
        // Rows: five common preferences, then the locked day/night, unit and colours.
        shadowOf(list).performItemClick(6);
        // Row 6 is a locked pro entry, so tapping it starts BuyActivity instead of opening the
        // preference.
        assertEquals(BuyActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

        ((MultiSelectListPreference) fragment.findPreference("pref_sources")).setValues(new HashSet<>());
        // An empty source set is refused with a dialog asking the user to pick a source.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.pref_select_source),
                ((TextView) dialog.findViewById(R.id.dialogText)).getText().toString());
        // The stored set is still the single gios, so the empty choice was never saved.
        assertEquals(Collections.singleton("gios"), AppPrefs.getPrefs(context).getStringSet("pref_sources", null));
    }
}

/*
 * Robolectric tests of the station picker over five sample stations from the gios and look
 * sources. Row 0 of the RecyclerView is a header holding the sort and province controls, and the
 * stations follow from row 1. The tests cover sorting by name and by distance, the pro ribbon,
 * ticking and returning a selection, the saved province filter, search opening and closing, a
 * reload after a long pause, and widget mode, where a single tap returns the picked station. Each
 * test builds the activity through open or the controller and idles so that the list is loaded
 * before rows are read.
 */
package pl.nortenex.polishairpollution.activity.stationsselect;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import pl.nortenex.polishairpollution.AppPrefs;
import pl.nortenex.polishairpollution.AppTestBase;
import pl.nortenex.polishairpollution.BuyActivity;
import pl.nortenex.polishairpollution.R;
import pl.nortenex.polishairpollution.database.fire.DataSource;
import pl.nortenex.polishairpollution.database.fire.StationId;
import pl.nortenex.polishairpollution.util.AppSettings;
import pl.nortenex.polishairpollution.util.StationRegistry;
import pl.nortenex.polishairpollution.util.model.FavouriteItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tall screen, so that every station row is laid out. */
@Config(qualifiers = "h1000dp")
public class StationsSelectActivityTest extends AppTestBase {

    private StationsSelectActivity open(Intent intent) {
        // The sample holds stations from both sources, and setting both before the build makes all
        // five stations appear.
        AppSettings.setSources(new HashSet<>(Arrays.asList("gios", "look")));
        StationsSelectActivity activity = Robolectric.buildActivity(StationsSelectActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** The station rows after the header, as city names. */
    private static List<String> cities(RecyclerView list) {
        List<String> cities = new ArrayList<>();
        // Starts at 1 to skip the header at position 0.
        for (int i = 1; i < list.getAdapter().getItemCount(); i++)
            cities.add(((TextView) row(list, i).findViewById(R.id.cityText)).getText().toString());
        return cities;
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so asking
        // for such a row throws a NullPointerException here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens the toolbar's search and submits the query. */
    private static MenuItem search(StationsSelectActivity activity, String query) {
        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery(query, true);
        return search;
    }

    @Test
    public void listsTheSourcesStationsAndReturnsTheTickedOne() {
        StationsSelectActivity activity = open(null);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // No location known: sorted by name, Polish order.
        assertEquals(Arrays.asList("Gdańsk", "Kraków", "Łódź", "Warszawa", "Zakopane"), cities(list));

        // Zakopane is a pro station: ribbon shown, a tap opens the purchase screen.
        assertEquals(View.VISIBLE, row(list, 5).findViewById(R.id.proRibbonImage).getVisibility());
        // Position 5 is Zakopane, the last name in the order checked above.
        row(list, 5).performClick();
        Intent buy = shadowOf(activity).getNextStartedActivity();
        assertEquals(BuyActivity.class.getName(), buy.getComponent().getClassName());

        // Row 2 is Kraków, which is ticked here and returned when the home icon is pressed.
        row(list, 2).performClick();
        idle();
        assertTrue(row(list, 2).isActivated());
        shadowOf(activity).clickMenuItem(android.R.id.home); // the done icon

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("stationsRefreshed", false));
        // Kraków is stored as GIOS station 1, with 0 as the FavouriteItem's second argument.
        assertEquals(Arrays.asList(new FavouriteItem(new StationId(DataSource.GIOS, 1), 0)),
                StationRegistry.getSelections());
    }

    @Test
    public void aKnownLocationSortsByDistance() {
        Location here = new Location("test");
        here.setLatitude(50.06);
        here.setLongitude(19.94);
        // The location is set in StationRegistry before the activity opens, so the first load
        // already sorts by distance.
        StationRegistry.setLocation(here);
        RecyclerView list = open(null).findViewById(R.id.recyclerView);
        assertEquals(Arrays.asList("Kraków", "Zakopane", "Łódź", "Warszawa", "Gdańsk"), cities(list));
        // Kraków is the nearest station and its distance is shown with one decimal.
        assertEquals("1.1 km", ((TextView) row(list, 1).findViewById(R.id.distanceText)).getText().toString());
        assertEquals(context.getString(R.string.closest),
                ((TextView) row(list, 0).findViewById(R.id.sortValueText)).getText().toString());
    }

    @Test
    public void aReloadAfterALongPauseListsEachStationOnce() throws Exception {
        AppSettings.setSources(new HashSet<>(Arrays.asList("gios", "look")));
        ActivityController<StationsSelectActivity> controller =
                Robolectric.buildActivity(StationsSelectActivity.class).setup();
        idle();
        // Pausing records pauseTime, which is then moved back through reflection so that the
        // resume looks like a long absence.
        controller.pause(); // for longer than the refresh interval
        Field pauseTime = StationsSelectActivity.class.getDeclaredField("pauseTime");
        pauseTime.setAccessible(true);
        pauseTime.setLong(controller.get(), pauseTime.getLong(controller.get()) - AppPrefs.getRefreshInterval() - 1);
        controller.resume();
        idle();
        RecyclerView list = controller.get().findViewById(R.id.recyclerView);
        // Six items are one header and five stations, so the reload did not list any station
        // twice.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Gdańsk", "Kraków", "Łódź", "Warszawa", "Zakopane"), cities(list));
    }

    /** With a location the list starts by distance: Kraków, Zakopane, Łódź, Warszawa, Gdańsk. */
    private RecyclerView openNearKrakow() {
        Location here = new Location("test");
        here.setLatitude(50.06);
        here.setLongitude(19.94);
        StationRegistry.setLocation(here);
        return open(null).findViewById(R.id.recyclerView);
    }

    @Test
    public void aLockedProStationShownInATickedRowIsNotTicked() {
        // The selection is GIOS station 3, which shows as Gdańsk.
        StationRegistry.setSelections(Arrays.asList(new FavouriteItem(new StationId(DataSource.GIOS, 3), 0)));
        RecyclerView list = openNearKrakow(); // Gdańsk, ticked, last
        // Tapping the header's sort text switches the list to name order.
        row(list, 0).findViewById(R.id.sortValueText).performClick(); // by name: Zakopane last
        idle();
        assertTrue(row(list, 1).isActivated());
        // Rows are rebound when the list is re-sorted. The view at position 5 showed ticked Gdańsk
        // before and now shows locked Zakopane, so its activated state has to be cleared.
        assertFalse(row(list, 5).isActivated());
    }

    @Test
    public void aSearchMatchingEveryStationKeepsTheNewSortOnceClosed() {
        RecyclerView list = openNearKrakow();
        StationsSelectActivity activity = (StationsSelectActivity) list.getContext();
        MenuItem search = search(activity, "ul"); // every street
        idle();
        row(list, 0).findViewById(R.id.sortValueText).performClick(); // by name
        // Closing the search after the sort was changed must keep name order, rather than going
        // back to the distance order the list had when the search opened.
        search.collapseActionView();
        idle();
        assertEquals(Arrays.asList("Gdańsk", "Kraków", "Łódź", "Warszawa", "Zakopane"), cities(list));
    }

    @Test
    public void provinceFilterShowsThatProvincesStationsAndIsSaved() {
        StationsSelectActivity activity = open(null);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        ((Spinner) row(list, 0).findViewById(R.id.filterProvinceSpinner)).setSelection(6); // Małopolskie
        idle();
        assertEquals(Arrays.asList("Kraków", "Zakopane"), cities(list));
        // Going back saves the spinner position under "lastProvince".
        activity.onBackPressed();
        assertEquals(6, AppPrefs.getPrefInt(context, "lastProvince", -1));
    }

    @Test
    public void closingTheSearchListsEveryStationAgainForTheNextSearch() {
        StationsSelectActivity activity = open(null);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        MenuItem search = search(activity, "kra");
        idle();
        assertEquals(Arrays.asList("Kraków"), cities(list));

        search.collapseActionView(); // the toolbar's back arrow
        idle();
        // Closing the search restores the full list, so the next search filters all stations again
        // and "zak" finds Zakopane although the list last held only Kraków.
        assertEquals(Arrays.asList("Gdańsk", "Kraków", "Łódź", "Warszawa", "Zakopane"), cities(list));
        search(activity, "zak");
        idle();
        assertEquals(Arrays.asList("Zakopane"), cities(list));
    }

    @Test
    public void widgetModeMarksTheWidgetsStationAndReturnsTheOnePicked() {
        // In widget mode, the widget's current station is look station 11.
        Intent intent = new Intent().putExtra("widget", true).putExtra("stationId", 11)
                .putExtra("stationSource", "look");
        StationsSelectActivity activity = open(intent);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Row 3 in name order is Łódź, so the widget's station is Łódź, and it starts marked.
        assertTrue(row(list, 3).isActivated());

        // One tap in widget mode moves the mark and also finishes the screen, with Kraków's id,
        // source and city in the result.
        row(list, 2).performClick();
        idle();

        assertFalse(row(list, 3).isActivated());
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(1, result.getIntExtra("id", -1));
        assertEquals("gios", result.getStringExtra("source"));
        assertEquals("Kraków", result.getStringExtra("city"));
    }

    @Test
    public void widgetModeUnmarksTheWidgetsStationAfterASearchMovedIt() {
        Intent intent = new Intent().putExtra("widget", true).putExtra("stationId", 11)
                .putExtra("stationSource", "look");
        StationsSelectActivity activity = open(intent);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        search(activity, "sk"); // Gdańsk, Łódź, Warszawa
        idle();
        // After the search, the rows are Gdańsk, Łódź and Warszawa, so the widget's Łódź has moved
        // to row 2 and is still marked there.
        assertTrue(row(list, 2).isActivated());

        row(list, 1).performClick();
        idle();
        assertTrue(row(list, 1).isActivated());
        // The mark is cleared on the station's new row 2, not on the row it held before the
        // search.
        assertFalse(row(list, 2).isActivated());
    }
}

/*
 * Drives the details screen of InfoNewActivity under Robolectric. Each test sets the chosen
 * stations in StationRegistry and the saved menu item before it builds the activity, then reads
 * the views of the fragment tagged "details". The first test checks several things: which stations
 * the spinner offers, the first station's reading, percentage and quality, the map tap that opens
 * ImageViewer with a forecast image URL, and the folding of the about page. The second test pauses
 * and resumes the activity to check that the spinner is rebuilt from selections changed while the
 * activity was paused.
 */
package pl.nortenex.polishairpollution.details;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

import pl.nortenex.polishairpollution.AppPrefs;
import pl.nortenex.polishairpollution.AppTestBase;
import pl.nortenex.polishairpollution.InfoNewActivity;
import pl.nortenex.polishairpollution.R;
import pl.nortenex.polishairpollution.activity.ImageViewer;
import pl.nortenex.polishairpollution.database.fire.StationId;
import pl.nortenex.polishairpollution.util.StationRegistry;
import pl.nortenex.polishairpollution.util.model.FavouriteItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DetailsFragmentTest extends AppTestBase {

    /**
     * Returns the shown text of the TextView with the given id under root. An id missing from the
     * tree makes findViewById return null and the call throw a NullPointerException, and an id of
     * another view type throws a ClassCastException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void pm25ShowsTheChosenStationsReadingForecastMapAndExpandingPages() {
        // Gdańsk has no PM2.5 and Zakopane is a pro station: neither is offered without pro.
        StationRegistry.setSelections(new ArrayList<>(Arrays.asList(new FavouriteItem(new StationId("gios", 1), 0),
                new FavouriteItem(new StationId("gios", 3), 0), new FavouriteItem(new StationId("look", 11), 0),
                new FavouriteItem(new StationId("look", 12), 0))));
        // The menu item is saved before the activity is built, so the activity opens on the PM2.5
        // details screen rather than on whatever was stored last.
        AppPrefs.setPrefInt(R.id.pm25, "currentMenuItemId", context);
        InfoNewActivity activity = Robolectric.buildActivity(InfoNewActivity.class).setup().get();
        idle();
        // The fragment is found only by its tag, so a change of that tag in the activity breaks
        // every lookup in this class.
        View view = activity.getSupportFragmentManager().findFragmentByTag("details").getView();

        Spinner stations = view.findViewById(R.id.stationSpinner);
        // Of the four chosen stations only Kraków and Łódź remain, and they keep the order in
        // which they were chosen.
        assertEquals(2, stations.getCount());
        assertEquals("Kraków, ul. Dietla", stations.getItemAtPosition(0));
        assertEquals("Łódź, ul. Piotrkowska", stations.getItemAtPosition(1));
        // Kraków PM2.5 20 of the 25 limit.
        assertEquals("20", text(view, R.id.valueText));
        // 20 out of the 25 limit is 0.8, which is shown as 80%.
        assertEquals("80%", text(view, R.id.percentHText));
        assertEquals(context.getString(R.string.quality_good), text(view, R.id.qualityText));
        assertNotNull(((ImageView) view.findViewById(R.id.percentBarImage)).getDrawable());

        // Without pro the forecast spinner starts on today's Poland map of the screen's pollutant.
        assertEquals(context.getString(R.string.map_poland), text(view, R.id.mapLeftText));
        view.findViewById(R.id.mapImage).performClick();
        // getNextStartedActivity returns the intent the click started, or null if there was none,
        // so a tap that starts nothing fails on the next line.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewer.class.getName(), viewer.getComponent().getClassName());
        String url = viewer.getStringExtra("url");
        // The URL is passed as the assertion message, so a failure shows the URL that was actually
        // built.
        assertTrue(url, url.startsWith("http://ekoprognoza.pl/grafiki/500/PL") && url.contains("P25_00U.png"));

        WebView about = view.findViewById(R.id.aboutPollutionWebview);
        ImageView arrow = view.findViewById(R.id.arrowAbout);
        // getLastLoadedUrl tells which asset page the fragment asked the WebView to load.
        assertEquals("file:///android_asset/pm10_about.html", shadowOf(about).getLastLoadedUrl());
        // Robolectric's WebView has no content height, so the page is not folded at the start: a tap
        // folds it, the next one unfolds it.
        view.findViewById(R.id.aboutPollutionLayout).performClick();
        // idle runs after each tap, so the fold has taken effect before the visibility is read.
        idle();
        assertEquals(View.GONE, about.getVisibility());
        // The arrow is checked through the resource its drawable was created from: down_icon while
        // the page is folded, up_icon while it is open.
        assertEquals(R.drawable.down_icon, shadowOf(arrow.getDrawable()).getCreatedFromResId());
        view.findViewById(R.id.aboutPollutionLayout).performClick();
        idle();
        assertEquals(View.VISIBLE, about.getVisibility());
        assertEquals(R.drawable.up_icon, shadowOf(arrow.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void stationsChangedWhileAwayAreShownOnReturn() {
        // Only Kraków (gios 1, PM2.5 20) and Łódź (look 11) are chosen, so position 1 is Łódź with
        // a reading of 15.
        StationRegistry.setSelections(new ArrayList<>(Arrays.asList(new FavouriteItem(new StationId("gios", 1), 0),
                new FavouriteItem(new StationId("look", 11), 0))));
        AppPrefs.setPrefInt(R.id.pm25, "currentMenuItemId", context);
        ActivityController<InfoNewActivity> controller = Robolectric.buildActivity(InfoNewActivity.class).setup();
        idle();
        View view = controller.get().getSupportFragmentManager().findFragmentByTag("details").getView();
        Spinner stations = view.findViewById(R.id.stationSpinner);
        // Moving the selection to position 1 makes the later return to position 0 after the resume
        // visible to the test.
        stations.setSelection(1);
        idle();
        assertEquals("15", text(view, R.id.valueText));

        // Away, Łódź is dropped and Warszawa (PM2.5 10) added: back on the screen, the spinner lists
        // the new stations and shows the first one's reading.
        controller.pause();
        StationRegistry.setSelections(new ArrayList<>(Arrays.asList(new FavouriteItem(new StationId("gios", 1), 0),
                new FavouriteItem(new StationId("gios", 2), 0))));
        controller.resume();
        idle();
        assertEquals(2, stations.getCount());
        assertEquals("Warszawa, ul. Marszałkowska", stations.getItemAtPosition(1));
        // The selection goes back to 0 instead of staying at 1, where Warszawa now sits, so the
        // reading shown is Kraków's 20 and not Warszawa's 10.
        assertEquals(0, stations.getSelectedItemPosition());
        assertEquals("20", text(view, R.id.valueText));
    }
}

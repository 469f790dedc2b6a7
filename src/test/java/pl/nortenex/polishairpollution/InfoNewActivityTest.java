/*
 * Tests the main screen's station list and drawer. The first test follows the round trip to the
 * selection screen: the add button starts it for a result, the test stores what that screen would
 * store, returns RESULT_OK with stationsRefreshed, and resumes. It then checks the list, the saved
 * favourites, and a drawer choice that a new activity restores. The second test draws the app bar
 * for each drawer entry, clears the titles and draws it again, so two identical bitmaps mean the
 * title drew nothing.
 */
package pl.nortenex.polishairpollution;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

import pl.nortenex.polishairpollution.activity.stationsselect.StationsSelectActivity;
import pl.nortenex.polishairpollution.database.fire.StationId;
import pl.nortenex.polishairpollution.details2.MapFragment;
import pl.nortenex.polishairpollution.util.StationRegistry;
import pl.nortenex.polishairpollution.util.model.FavouriteItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InfoNewActivityTest extends AppTestBase {

    @Test
    public void addedStationIsListedAndSavedAndTheDrawerChoiceIsRestored() {
        ActivityController<InfoNewActivity> controller = Robolectric.buildActivity(InfoNewActivity.class).setup();
        InfoNewActivity activity = controller.get();

        activity.findViewById(R.id.addStationsButton).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(StationsSelectActivity.class.getName(), request.intent.getComponent().getClassName());
        // Paused and stopped first, as when the selection screen covers this one, so the result
        // reaches a stopped activity before it restarts.
        controller.pause().stop();
        StationRegistry.addSelection(new StationId("gios", 2)); // what the selection screen stores
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("stationsRefreshed", true));
        controller.restart().resume();
        idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.userRecyclerListView);
        // Exactly one row is listed, which relies on resetStatics leaving the registry empty from
        // earlier tests.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Warszawa", ((TextView) list.getChildAt(0).findViewById(R.id.secondLineText)).getText().toString());
        // The saved list must equal exactly one entry, so a duplicate or a missing save fails
        // here.
        assertEquals(Collections.singletonList(new FavouriteItem(new StationId("gios", 2), 0)), AppPrefs.loadFavourites(context));

        ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.map, 0);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MapFragment);
        // Fully destroyed, so the next activity starts without this one's saved instance state and
        // must find MapFragment through what was stored.
        controller.pause().stop().destroy();

        InfoNewActivity next = Robolectric.buildActivity(InfoNewActivity.class).setup().get();
        assertTrue(next.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MapFragment);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void everyDrawerScreenDrawsItsTitleInTheAppBar() {
        InfoNewActivity activity = Robolectric.buildActivity(InfoNewActivity.class).setup().get();
        View appBar = activity.findViewById(R.id.appBarLayout);
        NavigationView drawer = (NavigationView) activity.findViewById(R.id.navigationView);
        // Every menu item is tried, so a new drawer entry is covered without changing the test.
        for (int i = 0; i < drawer.getMenu().size(); i++) {
            MenuItem item = drawer.getMenu().getItem(i);
            drawer.getMenu().performIdentifierAction(item.getItemId(), 0);
            idle();
            Bitmap titled = draw(appBar);
            CharSequence title = activity.getTitle();
            // Both the activity title and the collapsing toolbar's title are cleared, since either
            // could draw text in the app bar.
            activity.setTitle("");
            activity.collapsingToolbar.setTitle("");
            idle();
            // The message names the item and its title, so a failure shows which screen drew no
            // title.
            assertFalse(item.getTitle() + " (" + title + ")", titled.sameAs(draw(appBar)));
        }
    }
}

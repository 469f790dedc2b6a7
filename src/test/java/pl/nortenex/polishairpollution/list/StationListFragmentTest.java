/*
 * Tests the station list on the main screen in three cases. In the first, a saved favourite is
 * read when the application is created again and appears under the nearest station found from a
 * set location. In the second, a card is swiped away, comes back through undo and, once swiped
 * again, stays removed in the save made on pause. In the third, with native graphics, the pro
 * ribbon over a free user's forecast card changes the drawn pixels and opens BuyActivity. Rows are
 * read through shownTexts.
 */
package pl.nortenex.polishairpollution.list;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pl.nortenex.polishairpollution.AirPollutionApplication;
import pl.nortenex.polishairpollution.AppPrefs;
import pl.nortenex.polishairpollution.AppTestBase;
import pl.nortenex.polishairpollution.BuyActivity;
import pl.nortenex.polishairpollution.InfoNewActivity;
import pl.nortenex.polishairpollution.R;
import pl.nortenex.polishairpollution.database.fire.StationId;
import pl.nortenex.polishairpollution.details.DetailsFragment;
import pl.nortenex.polishairpollution.util.StationRegistry;
import pl.nortenex.polishairpollution.util.model.FavouriteItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StationListFragmentTest extends AppTestBase {

    /** The texts a row shows, in layout order. */
    static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void savedFavouriteShowsItsReadingsBelowTheNearestStation() {
        AppPrefs.saveFavourites(Collections.singletonList(new FavouriteItem(new StationId("gios", 1), 0)), context);
        ((AirPollutionApplication) context).onCreate(); // a new process reads the saved favourites
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
        Location inGdansk = new Location(LocationManager.GPS_PROVIDER);
        inGdansk.setLatitude(54.35);
        inGdansk.setLongitude(18.65);
        // Only the GPS provider is enabled and given the Gdańsk location, after the permission has
        // been granted.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, inGdansk);

        InfoNewActivity activity = Robolectric.buildActivity(InfoNewActivity.class).setup().get();
        idle();

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.userRecyclerListView);
        // There are two rows: the nearest station card, which also carries the favourites heading,
        // and the Kraków favourite.
        assertEquals(2, list.getAdapter().getItemCount());
        List<String> nearest = shownTexts(list.getChildAt(0));
        assertTrue(nearest.toString(), nearest.containsAll(Arrays.asList(
                context.getString(R.string.nearest), "Gdańsk", "20%", context.getString(R.string.favourites))));
        List<String> favourite = shownTexts(list.getChildAt(1));
        assertTrue(favourite.toString(), favourite.containsAll(Arrays.asList("Kraków", "150%", "80%", "20%")));

        ((ViewGroup) list.getChildAt(1).findViewById(R.id.barsContainer)).getChildAt(1).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DetailsFragment);
    }

    @Test
    public void swipedStationComesBackOnUndoAndStaysRemovedOnceSaved() {
        StationRegistry.addSelection(new StationId("gios", 1));
        StationRegistry.addSelection(new StationId("gios", 2));
        ActivityController<InfoNewActivity> controller = Robolectric.buildActivity(InfoNewActivity.class).setup();
        idle();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.userRecyclerListView);
        // The swipe callback the list attached (ItemTouchHelperCallback).
        ItemTouchHelper.Callback swipes = ReflectionHelpers.getField(list.getItemDecorationAt(0), "mCallback");

        // A left swipe on the first card removes it at once, leaving one row.
        swipes.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        // The snackbar's undo action brings Kraków back as the first row.
        controller.get().findViewById(R.id.snackbar_action).performClick();
        idle();
        assertTrue(shownTexts(list.getChildAt(0)).contains("Kraków"));

        swipes.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        // The second swipe has no undo, and pausing saves the list, so only gios 2 with value 0
        // remains in the stored favourites.
        controller.pause();
        assertEquals(Collections.singletonList(new FavouriteItem(new StationId("gios", 2), 0)), AppPrefs.loadFavourites(context));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFreeUsersForecastCardShowsItsProRibbonOverThePlaceholder() throws InterruptedException {
        // This selection makes the first row a map card, which the cast to MapViewHolder below
        // requires.
        StationRegistry.setSelections(Collections.singletonList(new FavouriteItem(new StationId(1), 1)));
        InfoNewActivity activity = Robolectric.buildActivity(InfoNewActivity.class).setup().get();
        idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.userRecyclerListView);
        View card = list.getChildAt(0);
        ImageView image = ((StationListAdapter.MapViewHolder) list.getChildViewHolder(card)).mapImage;
        // The image arrives later, so the test waits for a drawable and then runs idle again.
        await(() -> image.getDrawable() != null);
        idle(); // laid out again around the image

        View ribbon = card.findViewById(R.id.proRibbonImage);
        Bitmap withRibbon = draw(card);
        ribbon.setVisibility(View.INVISIBLE);
        // The card is drawn with the ribbon and again with the ribbon invisible, and the two
        // bitmaps must differ. Real pixels need NATIVE graphics mode.
        assertFalse(withRibbon.sameAs(draw(card)));
        ribbon.performClick();
        // performClick works even on the invisible ribbon, and its click must start BuyActivity.
        assertEquals(BuyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

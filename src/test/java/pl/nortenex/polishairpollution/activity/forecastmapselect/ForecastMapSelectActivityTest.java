/*
 * Drives the forecast map selection screen through a purchase. A row with the pro ribbon starts
 * the buy screen for a result; once premium is granted and RESULT_OK comes back, that row loses
 * its ribbon and can be ticked. Going back stores the ticked maps as StationRegistry selections
 * and returns an intent that reports both a refresh and a purchase. BillingHelper has to be
 * initialised before the activity is built.
 */
package pl.nortenex.polishairpollution.activity.forecastmapselect;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import pl.nortenex.polishairpollution.AppTestBase;
import pl.nortenex.polishairpollution.BillingHelper;
import pl.nortenex.polishairpollution.BuyActivity;
import pl.nortenex.polishairpollution.R;
import pl.nortenex.polishairpollution.database.fire.StationId;
import pl.nortenex.polishairpollution.util.StationRegistry;
import pl.nortenex.polishairpollution.util.model.FavouriteItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ForecastMapSelectActivityTest extends AppTestBase {

    @Test
    public void lockedRowsOpenTheBuyScreenAndAfterBuyingTheChosenMapsAreStored() {
        BillingHelper.initialize(context); // as the main screen does at start
        ForecastMapSelectActivity activity = Robolectric.buildActivity(ForecastMapSelectActivity.class).setup().get();
        idle();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The screen lists nine maps, and position 2 is one of the locked ones.
        assertEquals(9, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals(View.VISIBLE, row.findViewById(R.id.proRibbonImage).getVisibility());

        row.performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The buy screen is started for a result, so its intent is taken from the
        // started-for-result queue and then handed back to receiveResult to answer that same
        // request.
        Intent buy = shadow.getNextStartedActivityForResult().intent;
        assertEquals(BuyActivity.class.getName(), buy.getComponent().getClassName());
        // Premium is granted before the result is delivered, so when the activity handles
        // RESULT_OK the user is already pro.
        makePremium();
        shadow.receiveResult(buy, Activity.RESULT_OK, null);
        idle();

        // The view holder is looked up again because the list is rebound after the purchase, and
        // the old row view may now show something else.
        row = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals(View.GONE, row.findViewById(R.id.proRibbonImage).getVisibility());
        row.performClick();
        // Rows are ticked in the order 2 then 0, yet the stored list holds 0 first, so the saved
        // order does not follow the order of the taps.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        activity.onBackPressed();

        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(shadow.getResultIntent().getBooleanExtra("forecastMapsRefreshed", false));
        assertTrue(shadow.getResultIntent().getBooleanExtra("proPurchased", false));
        // Each map is saved as a FavouriteItem whose StationId index is the row position and whose
        // second argument is 1.
        assertEquals(Arrays.asList(new FavouriteItem(new StationId(0), 1), new FavouriteItem(new StationId(2), 1)),
                StationRegistry.getSelections());
    }
}

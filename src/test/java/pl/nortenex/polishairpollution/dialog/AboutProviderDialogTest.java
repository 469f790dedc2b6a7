/*
 * Checks the dialog that opens when the provider line of a station card on the main screen's list
 * is tapped. Sources and selections are set before the activity is built, which gives a GIOS card
 * at position 0 and a LOOK card at position 1. The GIOS dialog shows only a positive button. The
 * LOOK dialog's negative button leads to a second dialog, tagged buyLookDialog, whose positive
 * button opens a shop page.
 */
package pl.nortenex.polishairpollution.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import pl.nortenex.polishairpollution.AppTestBase;
import pl.nortenex.polishairpollution.InfoNewActivity;
import pl.nortenex.polishairpollution.R;
import pl.nortenex.polishairpollution.database.fire.DataSource;
import pl.nortenex.polishairpollution.database.fire.StationId;
import pl.nortenex.polishairpollution.util.AppSettings;
import pl.nortenex.polishairpollution.util.StationRegistry;
import pl.nortenex.polishairpollution.util.model.FavouriteItem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AboutProviderDialogTest extends AppTestBase {

    /**
     * Set by the test before tapProvider or dialog runs, since both reach the fragment manager
     * through it.
     */
    private InfoNewActivity activity;

    /** Taps the provider line of the card at the position and returns the dialog shown under the tag. */
    private AlertDialog tapProvider(int position, String tag) {
        RecyclerView list = activity.findViewById(R.id.userRecyclerListView);
        // getChildAt counts only the laid-out children, so a position matches a card only while
        // every card is on screen.
        list.getChildAt(position).findViewById(R.id.stationDetailsLayout).performClick();
        idle();
        return dialog(tag);
    }

    private AlertDialog dialog(String tag) {
        // Throws a NullPointerException when no fragment has the tag, and a ClassCastException
        // when the fragment is not a DialogFragment holding an AlertDialog.
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void providerLineExplainsTheSourceAndLookOffersTheSensorShop() {
        // Both sources are switched on so that both chosen stations appear in the list.
        AppSettings.setSources(new HashSet<>(Arrays.asList("gios", "look")));
        StationRegistry.setSelections(new ArrayList<>(Arrays.asList(
                new FavouriteItem(new StationId(DataSource.GIOS, 1), 0), new FavouriteItem(new StationId(DataSource.LOOK, 11), 0))));
        activity = Robolectric.buildActivity(InfoNewActivity.class).setup().get();
        idle();

        AlertDialog gios = tapProvider(0, "aboutProviderDialog");
        // The title is read through appcompat's alertTitle id, where the AlertDialog places it.
        assertEquals(activity.getString(R.string.station_gios), text(gios, android.support.v7.appcompat.R.id.alertTitle));
        assertEquals(activity.getString(R.string.gios_description), text(gios, R.id.dialogText));
        // The GIOS dialog hides its negative button, so only LOOK offers the sensor shop.
        assertEquals(View.GONE, gios.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // The first dialog is closed before the second tap, so the lookup by the same tag finds
        // the new dialog.
        gios.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        AlertDialog look = tapProvider(1, "aboutProviderDialog");
        // The LOOK title is the sensor string formatted with the LOOK name.
        assertEquals(String.format(activity.getString(R.string.sensor), activity.getString(R.string.look)),
                text(look, android.support.v7.appcompat.R.id.alertTitle));
        assertEquals(activity.getString(R.string.sensor_description), text(look, R.id.dialogText));
        look.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        AlertDialog buy = dialog("buyLookDialog");
        assertEquals(activity.getString(R.string.buy_look_code), text(buy, R.id.dialogText));
        buy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The shop opens through an ACTION_VIEW intent that carries the shop address as its data.
        Intent shop = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("https://sklep.looko2.com/", shop.getDataString());
    }
}

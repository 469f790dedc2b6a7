/*
 * Checks that the what's new dialog appears once after an update. The first start shows the dialog
 * tagged whatsNew with its title and the English page, hides the promo text and saves version_no.
 * A second start then shows no dialog.
 */
package pl.nortenex.polishairpollution.dialog;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import pl.nortenex.polishairpollution.AppPrefs;
import pl.nortenex.polishairpollution.AppTestBase;
import pl.nortenex.polishairpollution.InfoNewActivity;
import pl.nortenex.polishairpollution.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WhatsNewDialogTest extends AppTestBase {

    /**
     * Builds a new InfoNewActivity and moves it through setup, then runs idle before the caller
     * looks for dialogs.
     */
    private static InfoNewActivity start() {
        InfoNewActivity activity = Robolectric.buildActivity(InfoNewActivity.class).setup().get();
        idle();
        return activity;
    }

    @Test
    public void updatedAppShowsChangesOnceOnTheMainScreen() {
        // No version_no saved: the app was updated from a version that kept none.
        InfoNewActivity activity = start();

        AlertDialog dialog = (AlertDialog) ((WhatsNewDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("whatsNew")).getDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.whatsnew),
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // The page's file name carries the language, and here it is the English one.
        assertEquals("file:///android_asset/whats_new_en.html",
                shadowOf((WebView) dialog.findViewById(R.id.webView1)).getLastLoadedUrl());
        assertEquals(View.GONE, dialog.findViewById(R.id.promoText).getVisibility());
        // The stored version_no of 1 is what the second start reads when it skips the dialog.
        assertEquals(1, AppPrefs.getPrefs(context).getInt("version_no", 0));

        // A second activity in the same test sees the saved version and adds no whatsNew fragment.
        assertNull(start().getSupportFragmentManager().findFragmentByTag("whatsNew"));
    }
}

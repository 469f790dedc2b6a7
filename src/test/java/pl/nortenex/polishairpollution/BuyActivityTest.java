/*
 * Drives BuyActivity through its purchase tile, its back handling and its coupon dialog. open()
 * builds the activity through setup and idles the looper, so work posted during creation has run.
 * The first test uses a short screen so the page can scroll. It checks that the first back only
 * scrolls to the top and the second finishes with RESULT_CANCELED. The second test submits an
 * empty coupon code and waits for the answer posted from a background thread.
 */
package pl.nortenex.polishairpollution;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ScrollView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BuyActivityTest extends AppTestBase {

    private BuyActivity open() {
        BuyActivity activity = Robolectric.buildActivity(BuyActivity.class).setup().get();
        idle();
        return activity;
    }

    @Test
    @Config(qualifiers = "h240dp") // a short screen, so the page scrolls
    public void unpaidBuyTileShowsTheErrorAndBackScrollsUpBeforeClosing() {
        BuyActivity activity = open();
        // With no purchase set up in the test, the tap ends in the display error toast.
        activity.findViewById(R.id.oneTimeLay).performClick();
        assertEquals(activity.getString(R.string.purchase_display_error), ShadowToast.getTextOfLatestToast());

        ScrollView scrollView = activity.findViewById(R.id.scrollView);
        // The next assertion confirms that 200 px of scroll fits on the h240dp screen before back
        // is tested.
        scrollView.scrollTo(0, 200);
        assertEquals(200, scrollView.getScrollY());
        // With the page scrolled away from the top, back scrolls it up and keeps the activity
        // open.
        activity.onBackPressed();
        assertEquals(0, scrollView.getScrollY());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void emptyCouponCodeIsToldWrong() throws InterruptedException {
        BuyActivity activity = open();
        activity.findViewById(R.id.couponLay).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("", ((EditText) dialog.findViewById(R.id.couponEdit)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The code is looked up on a background thread that posts its answer back.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(activity.getString(R.string.coupon_wrong_code), ShadowToast.getTextOfLatestToast());
        // The tile opens the code dialog again.
        activity.findViewById(R.id.couponLay).performClick();
        // A different dialog instance shows that the tile builds a new dialog rather than showing
        // the first one again.
        assertTrue(ShadowDialog.getLatestDialog() != dialog);
    }
}

/*
 * Checks the share action, which renders the current screen into a PNG in the cache directory of
 * ScreenshotTaker and offers it through a chooser wrapping an ACTION_SEND intent. For the station
 * list, the image is the app bar, the visible cards with their margins and a banner stacked
 * vertically at the list's width. For the map, the test only needs the file to exist. Both tests
 * mark external storage as mounted before the activity starts.
 */
package pl.nortenex.polishairpollution.ui2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import pl.nortenex.polishairpollution.AppPrefs;
import pl.nortenex.polishairpollution.AppTestBase;
import pl.nortenex.polishairpollution.InfoNewActivity;
import pl.nortenex.polishairpollution.R;
import pl.nortenex.polishairpollution.database.fire.StationId;
import pl.nortenex.polishairpollution.util.StationRegistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreenshotTakerTest extends AppTestBase {

    /**
     * Unwraps the chooser to the send intent, checks its action and type, and returns the shared
     * file, which must be air_quality.png in the taker's cache directory.
     */
    private File sharedFile(InfoNewActivity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // A new ScreenshotTaker is built only to ask for the directory, so getCacheDirectory must
        // give the same path for any instance on the same activity.
        assertEquals(new File(new ScreenshotTaker(activity).getCacheDirectory(), "air_quality.png"), file);
        return file;
    }

    @Test
    public void shareSavesTheListWithAppBarAndBannerAndOffersIt() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // One selection makes the list show a single card.
        StationRegistry.addSelection(new StationId("gios", 1));
        InfoNewActivity activity = Robolectric.buildActivity(InfoNewActivity.class).setup().get();
        idle();

        shadowOf(activity).clickMenuItem(R.id.action_share);

        Bitmap image = BitmapFactory.decodeFile(sharedFile(activity).getPath());
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.userRecyclerListView);
        int appBar = activity.findViewById(R.id.appBarLayout).getHeight();
        // The card height counts item_margin above and below it.
        int card = list.getChildAt(0).getHeight() + 2 * activity.getResources().getDimensionPixelSize(R.dimen.item_margin);
        // The banner height is that of the decoded sharead drawable.
        int banner = BitmapFactory.decodeResource(activity.getResources(), R.drawable.sharead).getHeight();
        assertEquals(list.getWidth(), image.getWidth());
        // The height must be exactly the sum of the three parts, with no gap or padding between
        // them.
        assertEquals(appBar + card + banner, image.getHeight());
    }

    @Test
    public void shareOnTheMapSavesItsSnapshotAndOffersIt() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Saving the map as the current menu item makes the activity open on the map screen.
        AppPrefs.setPrefInt(R.id.map, "currentMenuItemId", context);
        InfoNewActivity activity = Robolectric.buildActivity(InfoNewActivity.class).setup().get();
        idle();

        shadowOf(activity).clickMenuItem(R.id.action_share);
        // Unlike the list case, the map case drains the queue again after the click before the
        // intent and file are checked.
        idle();

        assertTrue(sharedFile(activity).isFile());
    }
}

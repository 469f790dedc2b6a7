/*
 * Walks the two-slide intro built on the AppIntro library. Next on the first slide requests fine
 * location permission, the granted answer moves the pager to the second slide, and Done finishes
 * the intro and starts SourceSelectActivity. The current slide is identified by its title text,
 * which is read from the fragment view that the pager adapter returns.
 */
package pl.nortenex.polishairpollution.activity.intro;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import pl.nortenex.polishairpollution.AppTestBase;
import pl.nortenex.polishairpollution.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IntroActivityTest extends AppTestBase {

    /** The title of the slide the pager shows. */
    private static String slideTitle(ViewPager pager) {
        // The fragment for the current page is fetched through the adapter and its view is taken;
        // the code relies on the title being the layout's second child, at index 1, and a
        // different slide layout would break the cast or return the wrong text.
        ViewGroup slide = (ViewGroup) ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        return ((TextView) slide.getChildAt(1)).getText().toString();
    }

    @Test
    public void twoSlidesAskForLocationAndDoneOpensSourceSelection() {
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        ViewPager pager = activity.findViewById(com.github.paolorotolo.appintro.R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(activity.getString(R.string.intro_first_title), slideTitle(pager));

        // Next on the first slide asks for the location; the answer moves on to the second slide.
        activity.findViewById(com.github.paolorotolo.appintro.R.id.next).performClick();
        // Robolectric records the permission request instead of showing a dialog, so the test has
        // to answer it itself with the same request code.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertNotNull("location not asked for", request);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Runs pending main-looper work so that the pager has changed page before the title is
        // read.
        idle();
        assertEquals(activity.getString(R.string.intro_second_title), slideTitle(pager));

        activity.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        // Because Done finishes the intro as well as starting the source screen, the intro does
        // not stay on the back stack.
        assertTrue(activity.isFinishing());
        assertEquals(SourceSelectActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }
}

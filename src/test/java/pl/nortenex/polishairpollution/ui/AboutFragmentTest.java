/*
 * Opens the About screen through the navigation drawer in a premium, night-mode setup with one
 * custom colour, and checks what the screen shows and launches. It covers the two local asset
 * pages with their text colour swapped for night, the colour scale built from the user's palette,
 * and the view intents behind the link images. The last step turns on Robolectric's activity check
 * to show that a click whose intent nothing can handle starts nothing.
 */
package pl.nortenex.polishairpollution.ui;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import pl.nortenex.polishairpollution.AppPrefs;
import pl.nortenex.polishairpollution.AppTestBase;
import pl.nortenex.polishairpollution.InfoNewActivity;
import pl.nortenex.polishairpollution.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AboutFragmentTest extends AppTestBase {

    @After
    public void resetNightMode() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void aboutShowsNightPagesTheUsersColourScaleAndOpensLinks() {
        makePremium();
        // With pref_colors on and only pref_color_bad saved, one scale entry takes the user colour
        // and the others keep their defaults; pref_daynight night puts the activity in night mode
        // at setup.
        AppPrefs.getPrefs(context).edit().putInt("version_no", 1).putString("pref_daynight", "night")
                .putBoolean("pref_colors", true).putInt("pref_color_bad", 0xFF123456).commit();
        InfoNewActivity activity = Robolectric.buildActivity(InfoNewActivity.class).setup().get();
        idle();
        ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.about, 0);
        idle();
        // The fragment is found by its tag once the drawer action has run.
        View view = activity.getSupportFragmentManager().findFragmentByTag("about").getView();

        // Night mode: both asset pages with their grey text turned into the night dialog colour.
        for (int id : new int[]{R.id.wiosWebView, R.id.photosWebView}) {
            // The shadow records the last loadDataWithBaseURL call, so the page text is checked as
            // it was handed to the WebView.
            ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) view.findViewById(id)).getLastLoadDataWithBaseURL();
            // The asset base URL lets relative references in the pages resolve to app assets.
            assertEquals("file:///android_asset/", page.baseUrl);
            // The night colour must be present and the grey must be gone, so every occurrence was
            // replaced.
            assertTrue(page.data.contains("#E0E0E0"));
            assertFalse(page.data.contains("#7d7d7d"));
        }
        // The bad band's panel carries the saved colour, while the green one keeps its default
        // value.
        assertEquals(0xFF123456, ((ColorDrawable) view.findViewById(R.id.red).getBackground()).getColor());
        assertEquals(0xFF63CC06, ((ColorDrawable) view.findViewById(R.id.green).getBackground()).getColor());

        // Each link image starts an ACTION_VIEW intent with a fixed address.
        view.findViewById(R.id.wrotaImage).performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.malopolska.pl/Obywatel/EKO-prognozaMalopolski/Malopolska/Strony/default.aspx", link.getDataString());
        // The e-mail image starts an intent with a mailto data URI.
        view.findViewById(R.id.emailImage).performClick();
        assertEquals("mailto:contact@mail.example", shadowOf(activity).getNextStartedActivity().getDataString());

        // On a device with no mail app the logo does nothing.
        shadowOf((Application) context).checkActivities(true);
        // With checkActivities on, an intent starts only if a matching activity is registered;
        // none handles mail here, so the click starts nothing.
        view.findViewById(R.id.logoImage).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

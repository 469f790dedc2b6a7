/*
 * Checks the launcher's routing. InfoActivity finishes at once and starts the next screen:
 * IntroActivity on the first launch and InfoNewActivity afterwards. The first launch must also
 * store introShown, the default drawer item and version_no, and the second launch depends on them.
 */
package pl.nortenex.polishairpollution;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;

import pl.nortenex.polishairpollution.activity.intro.IntroActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTestBase {

    private Intent launch() {
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        // Only the first intent the launcher started is taken; the assertions read its component
        // class.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstLaunchOpensIntroAndLaterLaunchesTheMainScreen() {
        assertEquals(IntroActivity.class.getName(), launch().getComponent().getClassName());
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        assertTrue(prefs.getBoolean("introShown", false));
        assertEquals(R.id.all, prefs.getInt("currentMenuItemId", 0));
        assertEquals(1, prefs.getInt("version_no", 0));

        // Same process and preferences, so this launch sees the introShown flag that the first one
        // wrote.
        assertEquals(InfoNewActivity.class.getName(), launch().getComponent().getClassName());
    }
}

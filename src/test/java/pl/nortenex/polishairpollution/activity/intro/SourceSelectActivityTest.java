/*
 * Tests the data source selection screen with only "look" saved under "pref_sources" in the app
 * preferences. Ticking GIOS and pressing OK finishes the screen, opens InfoNewActivity and stores
 * both sources. Leaving every box unticked and pressing OK shows a dialog and leaves the saved set
 * unchanged. The choice is saved off the main thread, so the first test waits on
 * AppSettings.sources before it reads the preferences.
 */
package pl.nortenex.polishairpollution.activity.intro;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import pl.nortenex.polishairpollution.AppPrefs;
import pl.nortenex.polishairpollution.AppTestBase;
import pl.nortenex.polishairpollution.InfoNewActivity;
import pl.nortenex.polishairpollution.R;
import pl.nortenex.polishairpollution.util.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SourceSelectActivityTest extends AppTestBase {

    private SharedPreferences prefs;
    private SourceSelectActivity activity;
    /**
     * The two checkboxes start ticked according to the saved set.
     */
    private CheckBox gios;
    private CheckBox look;

    @Before
    public void openWithLookSaved() {
        prefs = AppPrefs.getPrefs(context);
        // commit writes synchronously, so the value is already stored when the activity reads it
        // during setup.
        prefs.edit().putStringSet("pref_sources", Collections.singleton("look")).commit();
        activity = Robolectric.buildActivity(SourceSelectActivity.class).setup().get();
        gios = activity.findViewById(R.id.giosCheckBox);
        look = activity.findViewById(R.id.lookCheckBox);
    }

    @Test
    public void boxesShowSavedSourcesAndOkSavesThemAndOpensMainScreen() throws InterruptedException {
        assertFalse(gios.isChecked());
        assertTrue(look.isChecked());

        gios.performClick();
        activity.findViewById(R.id.okButton).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(InfoNewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The choice is saved on a background thread, which puts it into AppSettings last.
        Set<String> expected = new HashSet<>(Arrays.asList("gios", "look"));
        // Polls up to 500 times at 10 ms, about five seconds. AppSettings.sources is updated last,
        // so once it matches, the preferences have been written as well; if it never matches, the
        // loop simply ends and the next assertion fails.
        for (int i = 0; i < 500 && !expected.equals(AppSettings.sources); i++) {
            Thread.sleep(10);
        }
        assertEquals(expected, prefs.getStringSet("pref_sources", null));
    }

    @Test
    public void noSourceTickedShowsDialogAndStays() {
        // Unticking look leaves no source ticked, because gios starts unticked.
        look.performClick();
        activity.findViewById(R.id.okButton).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.source_select_no_source),
                ((TextView) dialog.findViewById(R.id.dialogText)).getText().toString());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The saved set still holds only "look", so the rejected choice was never written.
        assertEquals(Collections.singleton("look"), prefs.getStringSet("pref_sources", null));
    }
}

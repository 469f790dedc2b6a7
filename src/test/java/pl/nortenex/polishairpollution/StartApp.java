/*
 * Seeds state, then starts the launcher and the main activity as a device would and prints the
 * main screen as text. The static block picks the database file before the app loads, unless one
 * is already set. start() stores the preferences and runs the application's onCreate. It then
 * builds InfoActivity and follows the intent it starts into InfoNewActivity. After idling the
 * looper, it prints the title and each visible list row. appendTexts walks each row's views depth
 * first.
 */
package pl.nortenex.polishairpollution;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import pl.nortenex.polishairpollution.database.fire.StationId;
import pl.nortenex.polishairpollution.util.model.FavouriteItem;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start (see README): runs the launcher in Robolectric, the host, on the sample database in
 * stubs/, and prints what the main screen shows. It plays the host's part only: the intro is
 * marked as seen and two sample stations are saved as favourites, as an earlier session leaves
 * them. Not one of the tests: run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    static {
        // A value given on the command line wins; otherwise the sample file is used, resolved
        // against the working directory.
        if (System.getProperty("firebase.database.file") == null) {
            System.setProperty("firebase.database.file", "stubs/sample-data.json");
        }
    }

    @Test
    public void start() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Written before the launcher runs, so the launcher skips the intro and opens the main
        // screen.
        AppPrefs.getPrefs(RuntimeEnvironment.getApplication()).edit().putBoolean("introShown", true).commit();
        // Two stations are saved as favourites. Robolectric has already created the application,
        // so onCreate is run again just after this, letting its setup see these favourites and the
        // intro flag.
        AppPrefs.saveFavourites(Arrays.asList(new FavouriteItem(new StationId("gios", 400), 0),
                new FavouriteItem(new StationId("gios", 530), 0)), RuntimeEnvironment.getApplication());
        ((AirPollutionApplication) RuntimeEnvironment.getApplication()).onCreate();

        InfoActivity launcher = Robolectric.buildActivity(InfoActivity.class).setup().get();
        // Built from the launcher's own started intent, so whatever the launcher put in it reaches
        // the main screen.
        InfoNewActivity main = Robolectric.buildActivity(InfoNewActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        // Two seconds of simulated time let work posted with a delay of up to two seconds run
        // before printing.
        shadowOf(getMainLooper()).idleFor(2, TimeUnit.SECONDS);

        System.out.println("== " + main.getTitle());
        RecyclerView list = main.findViewById(R.id.userRecyclerListView);
        // Only the children the RecyclerView has laid out are printed, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            appendTexts(list.getChildAt(i), row);
            System.out.println(" *" + row);
        }
    }

    private static void appendTexts(View view, StringBuilder out) {
        // A view that is invisible or gone is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with text is printed and not descended into; a TextView with no text adds
        // nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(' ').append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}

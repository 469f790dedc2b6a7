package pl.nortenex.polishairpollution;

import android.app.Application;

import com.google.firebase.database.DatabaseReference;

import pl.nortenex.polishairpollution.database.fire.FirebaseHelper;
import pl.nortenex.polishairpollution.prefs.StationPreferenceStore;
import pl.nortenex.polishairpollution.util.AppSettings;
import pl.nortenex.polishairpollution.util.StationRegistry;

/**
 * Process-wide start: the database root, the working settings and the user's saved selections are
 * ready before any screen opens.
 */
public class AirPollutionApplication extends Application {

    /**
     * Root of the realtime database. Every sync listener builds its paths from here.
     */
    public static DatabaseReference databaseRoot;

    /**
     * Set by AnonymousAuthenticator once the anonymous sign-in succeeds; null until then.
     */
    public static String userId;

    @Override
    public void onCreate() {
        super.onCreate();

        databaseRoot = FirebaseHelper.getRootReference();

        AppSettings.load(this);

        // The old-format migration runs before the favourites are read, because it writes the
        // converted entries under the favourites keys that loadFavourites reads.
        new StationPreferenceStore().loadInfoItems(AppPrefs.getPrefs(this));

        // null when nothing was saved, which StationRegistry treats as no selections.
        StationRegistry.setSelections(AppPrefs.loadFavourites(this));
    }
}

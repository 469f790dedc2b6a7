package pl.nortenex.polishairpollution.database.fire;

import com.google.firebase.h.e_2;
import com.google.firebase.h.g_2;

public class FirebaseHelper {

    private static g_2 database;
    private static e_2 rootReference;

    /**
     * Both values are created on first call and reused. An exception from database.a(true) is
     * ignored, so a reference is still returned.
     */
    public static e_2 getRootReference() {
        if (database == null) {
            database = g_2.c();
            try {
                database.a(true);
            } catch (Exception e) {
            }
        }
        if (rootReference == null) {
            rootReference = database.a();
        }
        return rootReference;
    }

}

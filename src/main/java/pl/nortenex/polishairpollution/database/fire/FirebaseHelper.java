package pl.nortenex.polishairpollution.database.fire;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class FirebaseHelper {

    private static FirebaseDatabase database;
    private static DatabaseReference rootReference;

    /**
     * Both values are created on first call and reused. An exception from database.setPersistenceEnabled(true) is
     * ignored, so a reference is still returned.
     */
    public static DatabaseReference getRootReference() {
        if (database == null) {
            database = FirebaseDatabase.getInstance();
            try {
                database.setPersistenceEnabled(true);
            } catch (Exception e) {
            }
        }
        if (rootReference == null) {
            rootReference = database.getReference();
        }
        return rootReference;
    }

}

// Stand-in for the Firebase Realtime Database (com.google.firebase:firebase-database; a server; not served):
// a path in the in-memory tree of FirebaseDatabase.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null);
    }

    /** pathString may hold several keys, as in "stations/gios". */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) {
                childPath.add(key);
            }
        }
        return new DatabaseReference(database, childPath);
    }

    /** null at the root. */
    public DatabaseReference getParent() {
        return path.isEmpty() ? null : new DatabaseReference(database, path.subList(0, path.size() - 1));
    }

    /** The last key of the path; null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /**
     * Later, on the main looper: doTransaction with the current data, then onComplete(null, true, the data).
     * MutableData here cannot be changed, so nothing is stored. A throwing doTransaction completes with that
     * error, uncommitted.
     */
    public void runTransaction(final Transaction.Handler handler) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.doTransaction(new MutableData(database.valueAt(path)));
                } catch (Throwable e) {
                    handler.onComplete(new DatabaseError(e.toString()), false, null);
                    return;
                }
                handler.onComplete(null, true, snapshot());
            }
        });
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DatabaseReference && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    /** The path, as "/latest/gios/114". */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String key : path) {
            sb.append('/').append(key);
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }
}

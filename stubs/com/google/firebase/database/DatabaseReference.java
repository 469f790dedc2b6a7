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
        // No key check, unlike the library, which rejects '.', '#', '$', '[' and ']'.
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
        // The library's toString is the full database URL; this is the path alone.
        StringBuilder sb = new StringBuilder();
        for (String key : path) {
            sb.append('/').append(key);
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }
}

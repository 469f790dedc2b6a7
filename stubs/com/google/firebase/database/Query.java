// Stand-in for the Firebase Realtime Database (com.google.firebase:firebase-database; a server; not served):
// a location in the in-memory tree of FirebaseDatabase, optionally ordered by a child; listeners attach here.
package com.google.firebase.database;

import java.util.List;

/**
 * Hands listeners and snapshot reads to the owning FirebaseDatabase.
 */
public class Query {

    final FirebaseDatabase database;
    final List<String> path;
    /** Child path the children are ordered by, or null for key order. */
    final String orderBy;

    Query(FirebaseDatabase database, List<String> path, String orderBy) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
    }

    /**
     * Accepts any path and replaces an earlier ordering, unlike Firebase, which throws on a second
     * orderBy.
     */
    public Query orderByChild(String path) {
        return new Query(database, this.path, path);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addRegistration(new FirebaseDatabase.Registration(this, listener, null));
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addRegistration(new FirebaseDatabase.Registration(this, null, listener));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeRegistrations(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeRegistrations(this, listener);
    }

    DatabaseReference getReferenceAtPath() {
        return new DatabaseReference(database, path);
    }

    /** The current data here. */
    DataSnapshot snapshot() {
        return new DataSnapshot(getReferenceAtPath(), database.valueAt(path), orderBy);
    }
}

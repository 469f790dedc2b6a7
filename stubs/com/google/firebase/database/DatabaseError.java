// Stand-in for the Firebase Realtime Database (com.google.firebase:firebase-database; a server; not served):
// an error handed to listeners (the in-memory tree raises none).
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    /**
     * Only a message; no code or details as in the library.
     */
    DatabaseError(String message) {
        this.message = message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }
}

// Stand-in for the Firebase Realtime Database (com.google.firebase:firebase-database; a server; not served):
// an error handed to listeners and transactions (the in-memory tree only raises one for a throwing transaction).
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }
}

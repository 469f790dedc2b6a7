// Stand-in for the Firebase Realtime Database (com.google.firebase:firebase-database; a server; not served).
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}

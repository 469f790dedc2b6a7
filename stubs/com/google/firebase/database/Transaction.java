// Stand-in for the Firebase Realtime Database (com.google.firebase:firebase-database; a server; not served):
// a transaction's handler and result; DatabaseReference.runTransaction runs it on the in-memory tree.
package com.google.firebase.database;

public class Transaction {

    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        private Result() {
        }
    }

    public static Result success(MutableData resultData) {
        return new Result();
    }
}

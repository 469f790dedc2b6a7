// Stand-in for the Firebase Realtime Database (com.google.firebase:firebase-database; a server; not served):
// the data a transaction works on.
package com.google.firebase.database;

public class MutableData {

    final Object value;

    MutableData(Object value) {
        this.value = value;
    }

    /** null when there is no data here. */
    public <T> T getValue(Class<T> valueType) {
        return DataSnapshot.convert(value, valueType);
    }
}

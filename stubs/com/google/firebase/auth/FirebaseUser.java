// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth; a sign-in service; not served):
// the signed-in user.
package com.google.firebase.auth;

public abstract class FirebaseUser {
    /**
     * Only the uid is offered here.
     */
    public abstract String getUid();
}

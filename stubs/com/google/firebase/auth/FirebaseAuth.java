// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth; a sign-in service; not served):
// anonymous sign-in always succeeds at once, with a user whose uid is generated here.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** A finished, successful task; the user stays the same for later sign-ins. */
    public Task<AuthResult> signInAnonymously() {
        if (currentUser == null) {
            // The user lives only in memory, so it is lost on restart, while the library keeps the
            // anonymous user across restarts.
            final String uid = UUID.randomUUID().toString().replace("-", "");
            currentUser = new FirebaseUser() {
                @Override
                public String getUid() {
                    return uid;
                }
            };
        }
        return Tasks.<AuthResult>forResult(new AuthResult() {
        });
    }

    /** null before sign-in. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }
}

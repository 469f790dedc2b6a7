/*
 * Signs in anonymously with Firebase, then runs a subclass hook. On success it stores the user id
 * in the application-wide userId and calls onSignedIn. On failure it calls onSignInFailed, which
 * does nothing unless overridden. ensureSignedIn skips the network when a user id is already held.
 */
package pl.nortenex.polishairpollution.database.fire.listeners;

import android.app.Activity;

import com.google.firebase.auth.FirebaseAuth;

import pl.nortenex.polishairpollution.AirPollutionApplication;

public abstract class AnonymousAuthenticator {

    protected abstract void onSignedIn();

    protected void onSignInFailed() {

    }

    public void signIn(Activity activity) {
        final FirebaseAuth auth = FirebaseAuth.getInstance();
        try {
            // The completion listener is tied to the given activity.
            auth.signInAnonymously().addOnCompleteListener(activity, task -> {
                if (task.isSuccessful()) {
                    AirPollutionApplication.userId = auth.getCurrentUser().getUid();
                    onSignedIn();
                } else {
                    onSignInFailed();
                }
            });
        } catch (Exception e) {
            // An exception thrown while starting sign-in is reported the same way as a failed
            // task.
            onSignInFailed();
        }
    }

    public void ensureSignedIn(Activity activity) {
        if (AirPollutionApplication.userId == null) {
            signIn(activity);
        } else {
            // Runs synchronously, before ensureSignedIn returns, unlike the deferred callback
            // after signIn.
            onSignedIn();
        }
    }

}

// Stand-in for Google Analytics for Firebase (com.google.firebase:firebase-analytics; a telemetry service; not served):
// records nothing.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    /**
     * The context is not used here.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public final void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
    }

    public final void logEvent(String name, Bundle params) {
    }

    public static class Param {
        public static final String ITEM_NAME = "item_name";
    }
}

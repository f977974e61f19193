// Stand-in for Firebase Analytics, which no package registry reachable here serves: only the
// members the app calls. It sends nothing; it keeps what it was given, as the service would.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public final java.util.List<String> events = new java.util.ArrayList<>();
    public String userId;

    public void logEvent(String name, Bundle params) {
        events.add(name);
    }

    public void setUserId(String id) {
        userId = id;
    }
}

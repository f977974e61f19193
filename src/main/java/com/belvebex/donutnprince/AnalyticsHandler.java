package com.belvebex.donutnprince;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import hk.com.torvoria.android.lib.data.pz.AnalyticsInterface;

/**
 * Forwards analytics calls unchanged to the Firebase Analytics instance fetched once in the
 * constructor from the given context.
 */
public class AnalyticsHandler implements AnalyticsInterface {

    private final FirebaseAnalytics mFirebaseAnalytics;

    public AnalyticsHandler(Context context) {
        super();
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void logEvent(String name, Bundle params) {
        this.mFirebaseAnalytics.logEvent(name, params);
    }

    @Override
    public void setUserId(String userId) {
        // The user ID is passed on as given; this class adds no checks.
        this.mFirebaseAnalytics.setUserId(userId);
    }
}

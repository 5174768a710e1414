/*
 * Sends analytics events for shares, searches and rate-app dialog answers through one static
 * instance. initialize must run before any event method. Exceptions inside the try blocks,
 * including one from a still-null instance, are caught and printed.
 */
package com.valrano.videosengracados;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {
    public static FirebaseAnalytics mFirebaseAnalytics;

    public static void initialize(Context context) {
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static void eventShare(int post_id) {
        try {
            Bundle bundle = new Bundle();
            // The int id is sent as a string, so 42 becomes "42".
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, post_id+"");
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "video");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void eventSearch(String q) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, q);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SEARCH, bundle);
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * which is a DialogInterface button constant. Positive gives app_rate_yes and neutral gives
     * app_rate_later; negative or any other value keeps app_rate_no.
     */
    public static void eventRateApp(int which) {
        String rate_name = "app_rate_no";
        Bundle params = new Bundle();
        // Every rate event carries VALUE true, so answers differ only by event name.
        params.putBoolean(FirebaseAnalytics.Param.VALUE, true);

        if (which == DialogInterface.BUTTON_POSITIVE)
        {
            rate_name = "app_rate_yes";
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            rate_name = "app_rate_no";
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            rate_name = "app_rate_later";
        }

        try {
            mFirebaseAnalytics.logEvent(rate_name, params);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}

package it.mm.android.relaxbeach.utils;

import android.content.Context;
import android.util.Log;

/**
 * Analytics events of the app. Each event is a category and an action, written to the log under
 * the app's tag.
 */
public class Tracker {

    private static final String TAG = "RelaxOcean";

    /**
     * The context is taken for symmetry with the other helpers built in onCreate; the log needs
     * none, so no reference to the activity is kept.
     */
    public Tracker(Context context) {
    }

    /**
     * Records one event, for example ("buttons", "play") is logged as "buttons: play".
     */
    public void trackEvent(String category, String action) {
        Log.i(TAG, category + ": " + action);
    }
}

/* Stand-in for the Flurry analytics agent (see README): sessions and events are accepted and dropped. */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public class FlurryAgent {
    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    /**
     * The flag is ignored here; Flurry's agent switches its own logging with it.
     */
    public static void setLogEnabled(boolean enabled) {
    }

    public static void onEvent(String event) {
    }

    public static void logEvent(String event, Map<String, String> params) {
    }
}

// Stand-in for Google Analytics' Tracker, which is not served here: hits are only logged.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    public void send(Map<String, String> hit) {
        Log.d("Tracker", "hit: " + hit);
    }
}

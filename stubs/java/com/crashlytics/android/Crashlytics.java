// Stand-in for Crashlytics: no crash reporting here, so every call does nothing.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {
    public static void start(Context context) {
    }

    public static void setUserEmail(String email) {
    }
}

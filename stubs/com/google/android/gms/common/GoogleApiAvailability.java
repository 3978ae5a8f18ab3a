package com.google.android.gms.common;

import android.content.Context;

/**
 * Stands in for com.google.android.gms.common.GoogleApiAvailability (Play services base), which
 * cannot be had in this build: the push token comes from the local stand-in of FirebaseMessaging,
 * so the services it needs are always there.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    /**
     * Returns the single instance.
     */
    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Returns ConnectionResult.SUCCESS (0): the stand-in services are available on every device.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}

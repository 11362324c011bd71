package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Play services' availability check (com.google.android.gms:play-services-basement),
 * which BackgroundDelivery looks up by reflection. There are no Play services here, so it answers
 * SERVICE_MISSING (1) unless the host part sets status (0 = SUCCESS).
 */
public class GoogleApiAvailabilityLight {
    public static volatile int status = 1;
    private static final GoogleApiAvailabilityLight INSTANCE = new GoogleApiAvailabilityLight();

    public static GoogleApiAvailabilityLight getInstance() { return INSTANCE; }

    public int isGooglePlayServicesAvailable(Context context) { return status; }
}

// Stand-in for Google Play services (not on this machine: it needs the Play services app).
package com.google.android.gms.location;

/**
 * How often location updates are wanted. The stand-in asks Android's GPS provider at the interval.
 */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}

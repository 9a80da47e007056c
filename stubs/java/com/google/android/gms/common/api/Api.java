// Stand-in for Google Play services (not on this machine: it needs the Play services app).
package com.google.android.gms.common.api;

/**
 * A service that a GoogleApiClient is built with.
 */
public class Api {
}

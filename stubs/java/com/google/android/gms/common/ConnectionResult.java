// Stand-in for Google Play services (not on this machine: it needs the Play services app).
package com.google.android.gms.common;

/**
 * Why a GoogleApiClient could not connect. The stand-in always connects, so none is ever made.
 */
public class ConnectionResult {
}

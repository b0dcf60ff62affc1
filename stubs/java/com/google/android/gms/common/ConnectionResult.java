// Stand-in for Google Play services ConnectionResult: passed to OnConnectionFailedListener (never here).
package com.google.android.gms.common;

public class ConnectionResult {
}

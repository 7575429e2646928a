// Stand-in for Google Play Services (not served by any reachable registry): result codes.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}

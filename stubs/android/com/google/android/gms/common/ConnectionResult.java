// Stand-in for Google Play services (stubs/, not the real library): the result code of the check.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}

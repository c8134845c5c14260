// Stand-in for the Cast framework's CastState constants.
package com.google.android.gms.cast.framework;

public final class CastState {
    public static final int NO_DEVICES_AVAILABLE = 1, NOT_CONNECTED = 2, CONNECTING = 3, CONNECTED = 4;
}

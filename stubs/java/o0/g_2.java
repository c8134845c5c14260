// Stand-in for media3's DefaultBandwidthMeter: the shared instance t and the initial estimates list n.
package o0;

import android.content.Context;

import java.util.HashMap;

public final class g_2 {
    public static final l2.T_2 n = l2.T_2.k;
    public static g_2 t;

    public g_2(Context context, HashMap initialEstimates, int slidingWindowMaxWeight, W.q_2 clock, boolean resetOnNetworkTypeChange) {}
}

// Stand-in for media3's DefaultBandwidthMeter.Builder: context i, estimates j, window weight g, clock k, reset flag h.
package h0;

import android.content.Context;

import java.util.HashMap;

public final class b_2 {
    public final Object i, j = new HashMap<>(), k = new W.q_2();
    public int g = 2000;
    public boolean h = true;

    public b_2(Context context) {
        i = context.getApplicationContext();
    }
}

// Stand-in for media3's Util: the SDK level and the us/ms conversions that keep the unset time as it is.
package W;

import android.os.Build;

public final class v_2 {
    public static final int a = Build.VERSION.SDK_INT;

    public static long O(long us) {
        return us == -9223372036854775807L ? us : us / 1000L;
    }

    public static long F(long ms) {
        return ms == -9223372036854775807L ? ms : ms * 1000L;
    }
}

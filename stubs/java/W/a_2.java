// Stand-in for media3's Assertions and Log: checkArgument, checkState, a warning.
package W;

import android.util.Log;

public final class a_2 {
    public static void d(boolean expression) {
        if (!expression) throw new IllegalArgumentException();
    }

    public static void h(boolean expression) {
        if (!expression) throw new IllegalStateException();
    }

    public static void x(String tag, String message) {
        Log.w(tag, message);
    }
}

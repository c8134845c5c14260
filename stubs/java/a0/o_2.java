// Stand-in for media3's ExoPlayer.Builder: the load control f and the built flag r.
package a0;

import android.content.Context;

public final class o_2 {
    public Object f;
    public boolean r;

    public o_2(Context context) {}
}

// Stand-in for media3's DefaultTrackSelector.
package n0;

import android.content.Context;

public final class q_2 {
    public q_2(Context context) {}
}

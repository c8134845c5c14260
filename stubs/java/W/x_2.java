// Stand-in for media3's HandlerWrapper on the main looper; its messages (the internal player's seek) are not modelled.
package W;

import android.os.Handler;
import android.os.Looper;

public final class x_2 {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void c(Runnable runnable) {
        handler.post(runnable);
    }

    public x_2 a(int what, Object obj) {
        return this;
    }

    public void b() {}
}

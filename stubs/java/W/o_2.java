// Stand-in for media3's ListenerSet: events go to every listener at once on the calling (main) thread;
// events raised by a listener are queued and delivered after the current one, keeping their order.
package W;

import java.util.ArrayDeque;
import java.util.concurrent.CopyOnWriteArrayList;

public final class o_2 {
    private final CopyOnWriteArrayList<T.K_2> listeners = new CopyOnWriteArrayList<>();
    private final ArrayDeque<Runnable> queue = new ArrayDeque<>();

    public void a(T.K_2 listener) {
        listeners.add(listener);
    }

    public void c() {
        listeners.clear();
    }

    public void e(int eventFlag, n_2 event) {
        boolean flushing = !queue.isEmpty();
        for (T.K_2 listener : listeners) queue.add(() -> event.b(listener));
        if (flushing) return;
        while (!queue.isEmpty()) {
            queue.peekFirst().run();
            queue.removeFirst();
        }
    }
}

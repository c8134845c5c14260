// Stand-in for media3's ListenerSet.Event: one callback to deliver to a listener.
package W;

public interface n_2 {
    void b(T.K_2 listener);
}

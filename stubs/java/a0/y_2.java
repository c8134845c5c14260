// Stand-in for media3's skip-silence-changed event.
package a0;

public final class y_2 implements W.n_2 {
    public final boolean a;

    public y_2(boolean enabled) {
        a = enabled;
    }

    @Override
    public void b(T.K_2 listener) {
        listener.g(a);
    }
}

// Stand-in for media3's AudioBecomingNoisyManager: there is no audio output to watch here.
package a0;

public final class b_2 {
    public void d(boolean enabled) {}
}

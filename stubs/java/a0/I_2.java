// Stand-in for media3's ExoPlayerImplInternal: its handler n.
package a0;

public final class I_2 {
    public final W.x_2 n = new W.x_2();
}

// Stand-in for media3's playback-info update listener: the player g it reports to.
package a0;

public final class u_2 {
    public final C_2 g;

    public u_2(C_2 player) {
        g = player;
    }
}

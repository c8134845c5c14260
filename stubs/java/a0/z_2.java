// Stand-in for media3's audio-sink listener wrapper: the player a.
package a0;

public final class z_2 {
    public final C_2 a;

    public z_2(C_2 player) {
        a = player;
    }
}

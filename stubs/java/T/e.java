// Stand-in for media3's AudioAttributes: the player has no audio output to configure.
package T;

public final class e {
    public e(int usage) {}
}

// Stand-in for media3's CueGroup.
package V;

public final class c_2 {
    public c_2(l2.T_2 cues) {}
}

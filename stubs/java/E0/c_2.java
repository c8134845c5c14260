// Stand-in for media3's IcyInfo: the stream title h.
package E0;

public final class c_2 implements T.D_2 {
    public final String h;

    public c_2(String title) {
        h = title;
    }
}

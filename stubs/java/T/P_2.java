// Stand-in for media3's Timeline.Window: manifest d, start time f (ms), default position l, duration m, offset p (us).
package T;

public final class P_2 {
    public Object d;
    public long f = -9223372036854775807L, l, m = -9223372036854775807L, p;
}

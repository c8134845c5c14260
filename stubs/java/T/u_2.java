// Stand-in for media3's MediaItem.LiveConfiguration.Builder: target/min/max offset ms, min/max speed, unset by default.
package T;

public final class u_2 {
    public long a = -9223372036854775807L, b = -9223372036854775807L, c = -9223372036854775807L;
    public float d = -3.4028235E38f, e = -3.4028235E38f;

    public u_2() {}

    public u_2(int unused) {}
}

// Stand-in for media3's MediaItem.LiveConfiguration, built from its builder.
package T;

public final class v_2 {
    public final long a, b, c;
    public final float d, e;

    public v_2(u_2 builder) {
        a = builder.a;
        b = builder.b;
        c = builder.c;
        d = builder.d;
        e = builder.e;
    }
}

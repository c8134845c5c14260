// Stand-in for media3's analytics event callback (kind 14: seek started).
package b0;

public final class b_2 {
    public b_2(int kind) {}
}

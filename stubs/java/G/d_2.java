// Stand-in for the outlined media3 supplier (kind 9: the load control, kind 22: the extractors factory).
package G;

public final class d_2 {
    public d_2(int kind, Object value) {}
}

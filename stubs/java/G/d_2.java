// Stand-in for the outlined media3 supplier (kind 9: the load control, kind 22: the extractors factory).
package G;

public final class d_2 {
    public final int a;
    public final Object b;

    public d_2(int kind, Object value) {
        a = kind;
        b = value;
    }
}

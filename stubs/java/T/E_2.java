// Stand-in for media3's Metadata: its entries g.
package T;

public final class E_2 {
    public final D_2[] g;

    public E_2(D_2... entries) {
        g = entries;
    }
}

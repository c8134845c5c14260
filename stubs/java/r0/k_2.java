// Stand-in for media3's DefaultExtractorsFactory.
package r0;

public final class k_2 {
}

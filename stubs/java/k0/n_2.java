// Stand-in for media3's MediaLoadData.
package k0;

public final class n_2 {
}

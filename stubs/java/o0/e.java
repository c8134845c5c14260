// Stand-in for media3's DefaultAllocator.
package o0;

public final class e {
}

// Stand-in for media3's DefaultLoadErrorHandlingPolicy.
package C2;

public final class f_2 {
}

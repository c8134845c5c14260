// Stand-in for media3's PlaybackException: the cause and the error code g.
package T;

public final class H_2 extends Exception {
    public final int g;

    public H_2(Throwable cause, int code) {
        super(cause);
        g = code;
    }
}

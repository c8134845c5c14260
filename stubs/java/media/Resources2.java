// Stand-in for media3's Util.msToUs: the unset time stays as it is.
package media;

public final class Resources2 {
    public static long msToUs(long ms) {
        return ms == -9223372036854775807L ? ms : ms * 1000L;
    }
}

/*
 * Two long times: the no-argument constructor sets both to -9223372036854775807, the int one
 * leaves them zero.
 */
package app.radio;

public final class TimestampPair {
    public long offsetMs;
    public long lastPositionMs;

    public TimestampPair() {
        this.offsetMs = -9223372036854775807L;
        this.lastPositionMs = -9223372036854775807L;
    }

    public TimestampPair(int ignored) {
    }
}

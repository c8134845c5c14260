package app.radio;

public final class TimestampPair {
    public long firstTimestamp;
    public long lastTimestamp;

    /**
     * Both start at -9223372036854775807, one above Long.MIN_VALUE. The int constructor ignores
     * its argument and leaves both at 0.
     */
    public TimestampPair() {
        this.firstTimestamp = -9223372036854775807L;
        this.lastTimestamp = -9223372036854775807L;
    }

    public TimestampPair(int i) {
    }
}

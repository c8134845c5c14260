/*
 * Mutable holder of a value, a flag and a timestamp.
 */
package app.radio;

public final class TimedValue {
    public Object value;
    public boolean flag;
    public long timestamp;
}

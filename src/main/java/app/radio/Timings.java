/*
 * Mutable holder of three long time fields, no logic.
 */
package app.radio;

public final class Timings {
    public long timeMs;

    public long lastMs;
    public long deltaMs;
}

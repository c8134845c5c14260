// Stand-in for media3's AnalyticsListener.EventTime.
package b0;

public final class a_2 {
}

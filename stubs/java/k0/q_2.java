// Stand-in for media3's LoadEventInfo.
package k0;

public final class q_2 {
}

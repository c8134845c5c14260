// Stand-in for media3's Clock.
package W;

public final class q_2 {
}

// Stand-in for media3's HlsMediaPlaylist.Segment.
package f0;

public final class f_2 extends g_2 {
}

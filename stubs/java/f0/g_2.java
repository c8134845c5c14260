// Stand-in for media3's HlsMediaPlaylist.SegmentBase: url g, start us k, and the us value i the service subtracts.
package f0;

public class g_2 {
    public String g = "";
    public long i, k;
}

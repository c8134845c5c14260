// Stand-in for media3's HlsManifest: the media playlist a.
package e0;

public final class j_2 {
    public final f0.i_2 a;

    public j_2(f0.i_2 mediaPlaylist) {
        a = mediaPlaylist;
    }
}

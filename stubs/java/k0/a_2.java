// Stand-in for media3's BaseMediaSource: the media item g fetched through data source factory h.
package k0;

public class a_2 {
    public final T.z_2 g;
    public final L0.g_2 h;

    public a_2(T.z_2 mediaItem, L0.g_2 dataSourceFactory) {
        g = mediaItem;
        h = dataSourceFactory;
    }
}

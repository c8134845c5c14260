// Stand-in for media3's HlsMediaSource: the stand-in player fetches the playlist URL like any other stream.
package androidx.media3.exoplayer.hls;

public final class HlsMediaSource extends k0.a_2 {
    HlsMediaSource(T.z_2 mediaItem, L0.g_2 dataSourceFactory) {
        super(mediaItem, dataSourceFactory);
    }

    public static final class Factory {
        private final L0.g_2 dataSourceFactory;

        public Factory(L0.g_2 dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public HlsMediaSource a(T.z_2 mediaItem) {
            return new HlsMediaSource(mediaItem, dataSourceFactory);
        }
    }
}

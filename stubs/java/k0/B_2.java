// Stand-in for media3's ProgressiveMediaSource.
package k0;

public final class B_2 extends a_2 {
    public B_2(T.z_2 mediaItem, L0.g_2 dataSourceFactory, G.d_2 extractorsFactory, d0.g_2 drmSessionManager, C2.f_2 loadErrorHandlingPolicy) {
        // Drops the last three arguments, which ProgressiveMediaSource keeps.
        super(mediaItem, dataSourceFactory);
    }
}

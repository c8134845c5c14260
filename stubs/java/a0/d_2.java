// Stand-in for media3's AudioFocusManager: the service holds focus itself, so the player may play when asked to.
package a0;

public final class d_2 {
    public int c(int playbackState, boolean playWhenReady) {
        return playWhenReady ? 1 : -1;
    }
}

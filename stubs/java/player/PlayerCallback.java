// Stand-in for the media3 listener that PlaybackTracker's handler constructor receives.
package player;

public final class PlayerCallback {
}

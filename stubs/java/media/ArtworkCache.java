// Stand-in for media3's Clock as PlaybackTracker's clock half uses it.
package media;

public final class ArtworkCache {
}

package hu.dortetra.radio;

import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSession;

// Keeps what the app gives its media session (state, metadata, callback), which Robolectric drops, so a
// test can read it and press the session's buttons as the system would.
@Implements(MediaSession.class)
public class RecordingMediaSession extends ShadowMediaSession {
    public PlaybackState state;
    public MediaMetadata metadata;
    public MediaSession.Callback callback;

    @Implementation
    protected void setPlaybackState(PlaybackState state) {
        this.state = state;
    }

    @Implementation
    protected void setMetadata(MediaMetadata metadata) {
        this.metadata = metadata;
    }

    @Implementation
    protected void setCallback(MediaSession.Callback callback, Handler handler) {
        this.callback = callback;
    }
}

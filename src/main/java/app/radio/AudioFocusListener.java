package app.radio;

import android.media.AudioManager;
import android.util.Log;

import hu.dortetra.radio.NativeRadioService;

// Stops, suspends or resumes playback as audio focus changes.
public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final NativeRadioService service;

    public AudioFocusListener(NativeRadioService service) {
        this.service = service;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        int focusChange2 = focusChange;
        NativeRadioService self3 = service;

                // Focus changes are ignored unless playback is wanted.
                if (self3.destroyed || !self3.wantedPlayback) return;
                // Permanent loss stops playback without setting focusPending, so a later gain does
                // not restart it.
                if (focusChange2 == AudioManager.AUDIOFOCUS_LOSS) {
                    Log.i("MMXRadioPlayback", "Playback interrupted: audio focus lost");
                    self3.stopPlayback();
                } else if (focusChange2 == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange2 == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    self3.hasAudioFocus = false;
                    // Transient loss, duckable loss included, suspends playback; focusPending
                    // records that a gain should resume.
                    self3.focusPending = true;
                    self3.suspendPlayback("temporary audio focus loss");
                } else if (focusChange2 == AudioManager.AUDIOFOCUS_GAIN) {
                    self3.hasAudioFocus = true;
                    // Resume only if the pause came from a transient loss.
                    boolean shouldResume = self3.focusPending;
                    self3.focusPending = false;
                    if (shouldResume) self3.restartLivePlayback("audio focus restored");
                }
    }
}

/*
 * Maps audio focus changes onto the playback service. A permanent loss stops playback, while a
 * transient loss, ducking included, suspends it and records that it did. Regaining focus restarts
 * live playback only if such a suspension happened. The service fields hasAudioFocus and
 * focusPending carry this state between calls.
 */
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
                // Changes arriving after destruction, or while the user wants no playback, are
                // ignored, so a focus gain never starts playback by itself.
                if (service.destroyed || !service.wantedPlayback) return;
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    Log.i("MMXRadioPlayback", "Playback interrupted: audio focus lost");
                    service.stopPlayback();
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    service.hasAudioFocus = false;
                    service.focusPending = true;
                    service.suspendPlayback("temporary audio focus loss");
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    service.hasAudioFocus = true;
                    boolean shouldResume = service.focusPending;
                    service.focusPending = false;
                    if (shouldResume) service.restartLivePlayback("audio focus restored");
                }
    }
}

/*
 * Supplies the Cast framework with this app's options: a fixed receiver application ID, default
 * media, session and device behaviour from CastSettings, and no additional session providers.
 */
package hu.dortetra.radio;

import cast.CastSettings;

import launch.LaunchSettings;

import util.MediaSettings;

import android.content.Context;

import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.internal.cast.e;

import java.util.ArrayList;
import java.util.List;

public class RadioCastOptionsProvider implements OptionsProvider {

    /**
     * The list arguments are fresh empty ArrayLists and the rest are fixed literals or
     * CastSettings defaults, so each call builds equal options.
     */
    public CastSettings getCastOptions(Context context) {
        MediaSettings mediaSettings = CastSettings.defaultMediaSettings;
        // Fails fast when there are no default media settings, since CastSettings is built with
        // them directly.
        if (mediaSettings == null) {
            throw new NullPointerException("use Optional.orNull() instead of Optional.or(null)");
        }
        return new CastSettings(
                "CC1AD845",
                new ArrayList<>(),
                false,
                new LaunchSettings(),
                true,
                mediaSettings,
                true,
                0.05000000074505806,
                false,
                false,
                false,
                new ArrayList<>(),
                true,
                false,
                CastSettings.defaultSessionBehavior,
                CastSettings.defaultDeviceBehavior
        );
    }

    public List<e> getAdditionalSessionProviders(Context context) {
        return null;
    }
}

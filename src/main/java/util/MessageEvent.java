package util;

import webfeatures.FeatureFlags;

// The web-feature check used before the support-library calls, and the text normaliser.
public final class MessageEvent {
    public static boolean isFeatureEnabled(String name) {
        return FeatureFlags.isSupported(name);
    }

    public static String normalize(String text) {
        return text.trim();
    }
}

// Stand-in for androidx.webkit's WebViewFeatureInternal: the features the app checks. All are
// supported unless put in DISABLED (which switches the app to its legacy bridge path).
package webfeatures;

import java.util.EnumSet;
import java.util.Set;

public enum FeatureFlags {
    WEB_MESSAGE_LISTENER,
    DOCUMENT_START_SCRIPT;

    public static final Set<FeatureFlags> DISABLED = EnumSet.noneOf(FeatureFlags.class);

    public boolean isSupportedByWebView() {
        return !DISABLED.contains(this);
    }

    // WebViewFeature.isFeatureSupported: unknown names throw, as in the library.
    public static boolean isSupported(String name) {
        return valueOf(name).isSupportedByWebView();
    }
}

// Stand-in for androidx.webkit's WebViewCompat API-level probe.
package webcompat;

import android.os.Build;

public final class WebViewInfo {
    public static final int apiLevel = Build.VERSION.SDK_INT;
}

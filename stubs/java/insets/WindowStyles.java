// Stand-in for androidx.core's WindowInsetsControllerCompat light-bar setters (API 30 and up).
package insets;

import android.view.Window;
import android.view.WindowInsetsController;

public final class WindowStyles {
    public static void setLightSystemBars(Window window, boolean light) {
        int mask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        // Both bars change together; the compat class sets each separately.
        window.getInsetsController().setSystemBarsAppearance(light ? mask : 0, mask);
    }
}

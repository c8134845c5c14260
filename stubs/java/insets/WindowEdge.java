// Stand-in for androidx.core's ViewCompat.requestApplyInsets.
package insets;

import android.view.View;

public final class WindowEdge {
    public static void applyEdgeToEdge(View view) {
        view.requestApplyInsets();
    }
}

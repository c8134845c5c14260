// Stand-in for androidx.core's ViewCompat insets call: sets the view's insets listener.
package insets;

import android.view.View;

public final class ViewInsets {
    public static void setOnApplyWindowInsetsListener(View view, View.OnApplyWindowInsetsListener listener) {
        view.setOnApplyWindowInsetsListener(listener);
    }
}

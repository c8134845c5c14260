// Stand-in for the Cast framework's CastButtonFactory: ties a route button to the app's cast sessions.
package cast;

import android.content.Context;

import androidx.mediarouter.app.b_2;

import com.google.android.gms.cast.framework.CastContext;

public final class CastButtons {
    public static void setUp(Context context, b_2 button) {
        button.sessions = CastContext.getSharedInstance(context).getSessionManager();
    }
}

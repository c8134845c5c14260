// Stand-in for the MediaRouter library's route button (a View): show() opens the route chooser, and
// with a cast device available the pick is made at once, which starts a session.
package androidx.mediarouter.app;

import android.content.Context;
import android.view.View;

import com.google.android.gms.cast.framework.SessionManager;

public class b_2 extends View {
    public SessionManager sessions;

    public b_2(Context context) {
        super(context);
    }

    public void show() {
        if (sessions != null) sessions.startSession();
    }
}

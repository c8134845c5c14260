// Stand-in for the profile installer's writer: there is no compiled profile to install here.
package profile;

import android.content.Context;

import java.util.concurrent.Executor;

public final class ProfileWriter {
    public static final Object DEFAULT_LISTENER = new Object();

    public static void write(Context context, Executor executor, Object listener, boolean force) {}
}

// Stand-in for Firebase's FirebaseApp: the app instances by name. The default app exists from
// process start, as the library's start-up provider makes it.
package core;

import java.util.HashMap;
import java.util.Map;

public final class AppRegistry {
    public static final Object LOCK = new Object();
    public static final Map<String, AppRegistry> INSTANCES = new HashMap<>();

    static {
        INSTANCES.put("[DEFAULT]", new AppRegistry());
    }

    public static AppRegistry getDefault() {
        synchronized (LOCK) {
            AppRegistry app = INSTANCES.get("[DEFAULT]");
            if (app == null) throw new IllegalStateException("Default FirebaseApp is not initialized");
            return app;
        }
    }
}

// Stand-in for androidx.savedstate's SavedStateRegistry: the registered state providers by key.
package savedstate;

import java.util.HashMap;

public final class StateRegistry {
    public final HashMap<String, Object> providers = new HashMap<>();

    public void registerProvider(String key, Object provider) {
        providers.put(key, provider);
    }
}

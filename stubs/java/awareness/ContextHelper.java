// Stand-in for androidx.activity's ContextAwareHelper: the context once available and the listeners.
package awareness;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ContextHelper {
    public Context context;
    public final Set<Object> listeners = new CopyOnWriteArraySet<>();
}

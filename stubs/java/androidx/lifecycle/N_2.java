// Stand-in for androidx.lifecycle's ViewModelStore: the view models by key.
package androidx.lifecycle;

import java.util.HashMap;

public final class N_2 {
    public final HashMap<String, Object> models = new HashMap<>();
}

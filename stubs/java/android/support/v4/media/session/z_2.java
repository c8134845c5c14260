// Stand-in for androidx.lifecycle's ViewModelProvider: returns the stored model or makes one.
package android.support.v4.media.session;

import androidx.lifecycle.N_2;

import java.util.function.Supplier;

public final class z_2 {
    private final N_2 store;
    private final Supplier<?> factory;

    public z_2(N_2 store, Supplier<?> factory) {
        this.store = store;
        this.factory = factory;
    }

    public Object T(Class<?> type, String key) {
        Object model = store.models.get(key);
        if (!type.isInstance(model)) {
            model = factory.get();
            // Unlike ViewModelStore.put, a replaced model is not cleared here.
            store.models.put(key, model);
        }
        return model;
    }
}

// Stand-in for androidx.loader's LoaderViewModel: the activity's loaders (none are started).
package loader;

import java.util.function.Supplier;

import sparse.IntMap;

public final class LoaderStore {
    public static final Supplier<LoaderStore> FACTORY = LoaderStore::new;

    public final IntMap loaders = new IntMap();
}

// Stand-in for androidx.core's ViewCompat tag map.
package insets;

import java.util.WeakHashMap;

public final class ViewTags {
    public static final WeakHashMap<Object, Object> tags = new WeakHashMap<>();
}

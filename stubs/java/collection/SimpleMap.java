// Stand-in for androidx.collection's ArrayMap of a message's data.
package collection;

import java.util.HashMap;

public final class SimpleMap extends HashMap<String, String> {
}

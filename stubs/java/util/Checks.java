// Stand-in for the Kotlin runtime's Intrinsics.areEqual.
package util;

import java.util.Objects;

public final class Checks {
    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }
}

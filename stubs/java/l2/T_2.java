// Stand-in for Guava's ImmutableList: only the shared empty list k is used.
package l2;

public final class T_2 {
    public static final T_2 k = new T_2();
}

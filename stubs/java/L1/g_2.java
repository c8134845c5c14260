// Stand-in for the outlined media3 factory that ServiceFactory kind 2 builds.
package L1;

public final class g_2 {
    public static final Object g = new Object();
}

// Stand-in for media3's DrmSessionManager: a is the manager for content without DRM.
package d0;

public final class g_2 {
    public static final g_2 a = new g_2();
}

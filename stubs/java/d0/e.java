// Stand-in for media3's DrmSessionEventListener.EventDispatcher: the window index a.
package d0;

public final class e {
    public int a;
}

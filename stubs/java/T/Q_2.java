// Stand-in for media3's Timeline: the player only knows the empty timeline (a live stream with no window).
package T;

public final class Q_2 {
    public boolean p() {
        return true;
    }

    public int o() {
        return 0;
    }

    public P_2 m(int index, P_2 window, long defaultPositionProjectionUs) {
        return window;
    }
}

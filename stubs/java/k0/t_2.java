// Stand-in for media3's MediaSourceEventListener.
package k0;

public interface t_2 {
    void E(int windowIndex, q_2 loadEventInfo, n_2 mediaLoadData);
}

// Stand-in for the outlined media3 holder of the audio-sink listener c.
package c0;

public final class n_2 {
    public final a0.z_2 c;

    public n_2(a0.z_2 listener) {
        c = listener;
    }
}

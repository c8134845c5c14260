// Stand-in for media3's PlaybackInfoUpdate: the playback info and the operation acks f.
package X0;

public final class w_2 {
    public final a0.Z_2 a;
    public int b;

    public w_2(a0.Z_2 info) {
        a = info;
    }

    public void f(int operationAcks) {
        b += operationAcks;
    }
}

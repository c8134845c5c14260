// Stand-in for media3's PlaybackInfoUpdate; the stand-in player never posts one.
package X0;

public final class w_2 {
    public w_2(a0.Z_2 info) {}

    public void f(int operationAcks) {}
}

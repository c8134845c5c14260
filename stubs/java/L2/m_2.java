// Stand-in for media3's posted playback-info update; the stand-in player never posts one.
package L2;

public final class m_2 implements Runnable {
    public m_2(a0.C_2 player, X0.w_2 update, int kind) {}

    @Override
    public void run() {}
}

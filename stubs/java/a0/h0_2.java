// Stand-in for media3's WakeLockManager / WifiLockManager: there is no device lock to hold here.
package a0;

public final class h0_2 {
    public void a(boolean enabled) {}
}

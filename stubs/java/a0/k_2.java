// Stand-in for media3's DefaultLoadControl: the buffer sizes, and the check that one does not undercut another.
package a0;

public final class k_2 {
    public k_2(o0.e allocator, int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
            int bufferForPlaybackAfterRebufferMs, boolean prioritizeTimeOverSize) {}

    public static void a(int value, int min, String name, String minName) {
        if (value < min) throw new IllegalArgumentException(name + " cannot be less than " + minName);
    }
}

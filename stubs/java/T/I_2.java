// Stand-in for media3's PlaybackParameters: only named by listener callbacks that the player never fires.
package T;

public final class I_2 {
}

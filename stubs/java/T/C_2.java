// Stand-in for media3's MediaMetadata: only named by listener callbacks that the player never fires.
package T;

public final class C_2 {
}

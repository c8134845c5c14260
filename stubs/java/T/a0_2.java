// Stand-in for media3's VideoSize: only named by listener callbacks that the player never fires.
package T;

public final class a0_2 {
}

// Stand-in for media3's PositionInfo: only named by listener callbacks that the player never fires.
package T;

public final class L_2 {
}

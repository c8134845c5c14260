// Stand-in for media3's DeviceInfo: only named by listener callbacks that the player never fires.
package T;

public final class J_2 {
}

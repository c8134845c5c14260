// Stand-in for media3's TrackSelectionParameters: only named by listener callbacks that the player never fires.
package T;

public final class X_2 {
}

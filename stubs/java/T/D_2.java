// Stand-in for media3's Metadata.Entry.
package T;

public interface D_2 {
}

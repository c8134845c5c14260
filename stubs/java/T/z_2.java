// Stand-in for media3's MediaItem: the media URI.
package T;

import android.net.Uri;

public final class z_2 {
    public final Uri a;

    public z_2(Uri uri) {
        a = uri;
    }
}

// Stand-in for media3's MediaItem.Builder: URI a and live configuration g.
package T;

import android.net.Uri;

public final class r_2 {
    public Uri a;
    public u_2 g;

    public z_2 a() {
        return new z_2(a);
    }
}

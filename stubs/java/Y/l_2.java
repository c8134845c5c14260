// Stand-in for media3's DataSpec: the requested URI a.
package Y;

import android.net.Uri;

public final class l_2 {
    public final Uri a;

    public l_2(Uri uri) {
        a = uri;
    }
}

// Stand-in for media3's HlsMediaPlaylist: the segments r.
package f0;

import java.util.ArrayList;
import java.util.List;

public final class i_2 {
    public final List<f_2> r = new ArrayList<>();
}

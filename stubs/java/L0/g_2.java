// Stand-in for media3's DefaultHttpDataSource.Factory: connect timeout a, read timeout b (ms), user agent d,
// request headers c.
package L0;

import java.util.HashMap;
import java.util.Map;

public final class g_2 {
    public int a = 8000, b = 8000;
    public String d;
    public final HashMap<String, String> c = new HashMap<>();

    public g_2(int kind, boolean flag) {}

    public void j(Map<String, String> headers) {
        c.putAll(headers);
    }
}

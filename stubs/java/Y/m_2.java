// Stand-in for media3's HttpDataSource.InvalidResponseCodeException: response code k for data spec i.
package Y;

import java.io.IOException;

public final class m_2 extends IOException {
    public final int k;
    public final l_2 i;

    public m_2(int responseCode, l_2 dataSpec) {
        super("Response code: " + responseCode);
        k = responseCode;
        i = dataSpec;
    }
}

// Stand-in for media3's DefaultRenderersFactory.
package a0;

import android.content.Context;

public final class m_2 {
    public m_2(Context context) {}
}

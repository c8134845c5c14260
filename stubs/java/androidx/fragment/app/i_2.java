// Stand-in for androidx.fragment's Fragment; none is ever created.
package androidx.fragment.app;

import android.content.res.Configuration;

import androidx.lifecycle.t_2;

public class i_2 {
    public m_2 y;
    public final t_2 Q = new t_2(this);
    private final w_2 children = new w_2();

    public final w_2 f() {
        return children;
    }

    public void n(Configuration configuration) {}

    public void p() {}

    public void q() {}

    public void r() {}
}

// Stand-in for androidx.fragment's FragmentController: the host and its state-not-saved step.
package host;

import androidx.fragment.app.m_2;
import androidx.fragment.app.w_2;

public final class FragmentHostController {
    public final Object host;

    public FragmentHostController(int kind, m_2 host) {
        this.host = host;
    }

    public void noteStateNotSaved() {
        w_2 manager = ((m_2) host).l;
        manager.y = false;
        manager.z = false;
        manager.F.h = false;
    }
}

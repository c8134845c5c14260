// Stand-in for androidx.fragment's FragmentHostCallback: the host activity and its fragment manager.
package androidx.fragment.app;

import android.app.Activity;

public final class m_2 {
    public final Activity m;
    public final w_2 l = new w_2();

    public m_2(Activity activity) {
        this.m = activity;
    }
}

// Stand-in for androidx.fragment's context-available listener that attaches the fragment host;
// no fragments exist, so there is nothing to attach.
package androidx.fragment.app;

public final class l_2 {
    public l_2(androidx.activity.m_2 activity) {}

    public void a(androidx.activity.m_2 context) {}
}

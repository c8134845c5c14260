// Stand-in for androidx.fragment's saved-state provider of the fragment state; no fragments exist.
package androidx.fragment.app;

public final class k_2 {
    public k_2(androidx.activity.m_2 activity) {}
}

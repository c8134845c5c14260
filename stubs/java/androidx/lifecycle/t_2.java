// Stand-in for androidx.lifecycle's LifecycleRegistry: keeps the current state.
package androidx.lifecycle;

public final class t_2 {
    public m_2 c = m_2.INITIALIZED;

    public t_2(Object owner) {}

    // handleLifecycleEvent
    public void d(l_2 event) {
        c = event.target;
    }

    // Moves back to CREATED (a stopped fragment).
    public void g() {
        c = m_2.CREATED;
    }
}

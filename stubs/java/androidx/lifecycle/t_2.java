// Stand-in for androidx.lifecycle's LifecycleRegistry: keeps the current state.
package androidx.lifecycle;

public final class t_2 {
    public Lifecycle.State c = Lifecycle.State.INITIALIZED;

    public t_2(Object owner) {}

    // handleLifecycleEvent
    public void d(Lifecycle.Event event) {
        c = event.getTargetState();
    }

    // Moves back to CREATED (a stopped fragment).
    public void g() {
        c = Lifecycle.State.CREATED;
    }
}

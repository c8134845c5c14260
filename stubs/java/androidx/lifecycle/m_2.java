// Stand-in for androidx.lifecycle's Lifecycle.State, in lifecycle order.
package androidx.lifecycle;

public enum m_2 {
    DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED
}

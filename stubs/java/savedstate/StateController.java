// Stand-in for androidx.savedstate's SavedStateRegistryController: holds the registry.
package savedstate;

public final class StateController {
    public final StateRegistry c = new StateRegistry();
}

// Stand-in for androidx.activity's ComponentActivity: the activity base that keeps the
// saved-state registry, the context-available listeners, the view-model store and the back dispatcher.
package androidx.activity;

import android.app.Activity;
import android.os.Bundle;

import awareness.ContextHelper;
import savedstate.StateController;

public class m_2 extends Activity {
    public final StateController j = new StateController();
    public final ContextHelper h_2 = new ContextHelper();
    private final androidx.lifecycle.N_2 store = new androidx.lifecycle.N_2();
    private final BackDispatcher dispatcher = new BackDispatcher();

    // The platform's own back handling (finish or move back).
    public static void f(m_2 activity) {
        activity.platformBack();
    }

    private void platformBack() {
        super.onBackPressed();
    }

    public final BackDispatcher g() {
        return dispatcher;
    }

    public final androidx.lifecycle.N_2 d() {
        return store;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        h_2.context = this;
        for (Object listener : h_2.listeners) {
            ((androidx.fragment.app.l_2) listener).a(this);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        if (!dispatcher.b()) f(this);
    }
}

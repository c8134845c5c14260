// Stand-in for androidx.fragment's FragmentManager. No fragments exist, so the dispatch calls
// have nothing to move and the fragment list is empty.
package androidx.fragment.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;

public final class w_2 {
    public boolean y;
    public boolean z;
    public final SavedFlag F = new SavedFlag();
    public final Store c = new Store();
    /**
     * Returns null for every tag, fragment tags too, which the library's factory would inflate
     * into fragments.
     */
    public final LayoutInflater.Factory2 f = new LayoutInflater.Factory2() {
        @Override
        public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
            return null;
        }

        @Override
        public View onCreateView(String name, Context context, AttributeSet attrs) {
            return null;
        }
    };

    public static final class SavedFlag {
        public boolean h;
    }

    public static final class Store {
        public List<i_2> c0() {
            return Collections.emptyList();
        }
    }

    public void o(int state) {}

    public void s(boolean force) {}

    public void i() {}

    public void j() {}

    public boolean k() {
        return false;
    }

    public boolean h() {
        return false;
    }

    public void l() {}

    public void n() {}

    public void p(String prefix, FileDescriptor descriptor, PrintWriter writer, String[] args) {}
}

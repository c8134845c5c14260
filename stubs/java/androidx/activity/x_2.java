// Stand-in for androidx.activity's enabled-changed hook of a back callback; nothing sets one here.
package androidx.activity;

public final class x_2 {
}

// Stand-in for media3's DefaultAnalyticsCollector: the seeking flag o; no analytics listeners exist here.
package b0;

public final class f_2 {
    public boolean o;

    public a_2 B() {
        return new a_2();
    }

    public void I(a_2 eventTime, int eventFlag, b_2 event) {}
}

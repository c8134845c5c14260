/*
 * Stores the elapsedRealtime of each touch-up in MainActivity.lastTouchUpAt, the timestamp that
 * tap-gated actions compare against.
 */
package app.radio;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import hu.dortetra.radio.MainActivity;

// Records when the last touch gesture ended.
public final class TouchTimeListener implements View.OnTouchListener {
    public final MainActivity activity;

    public TouchTimeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) activity.lastTouchUpAt = SystemClock.elapsedRealtime();

        // Returning false leaves the event unconsumed, so the view still handles the touch as
        // usual.
        return false;
    }
}

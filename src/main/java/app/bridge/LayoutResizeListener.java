/*
 * Passes a view's layout changes on to the activity's viewport-height update only when the height
 * changed; moves and width-only changes are dropped.
 */
package app.bridge;

import android.view.View;

import com.talvelor.app.MainActivity;

public final class LayoutResizeListener implements View.OnLayoutChangeListener {
    public final MainActivity activity;

    public LayoutResizeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a change in height is passed on.
        if (bottom - top != oldBottom - oldTop) {
            // Top 0 and bottom 800 becoming top 0 and bottom 600 is a height change from 800 to
            // 600, so it triggers an update.
            activity.updateViewportHeight(v);
        }
    }
}

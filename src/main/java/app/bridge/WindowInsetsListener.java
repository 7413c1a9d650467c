/*
 * Turns each insets dispatch into the values the activity sends to the page and then calls
 * pushInsetsToWeb. It records the four edges divided by screen density, the top plus bottom inset
 * in px, and the visible frame height. The insets are returned as they came.
 */
package app.bridge;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import com.talvelor.app.MainActivity;

/**
 * Keeps the activity's insets: the four edges in CSS px (dp) for the page, and in px the height
 * the bars and keyboard take (chromeHeight) and the visible frame (fallbackHeight).
 */
public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {
    public final MainActivity activity;

    public WindowInsetsListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        int top, right, bottom, left;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From Android 11, bars, cutout and keyboard are taken together, so an open keyboard
            // counts in the bottom edge.
            android.graphics.Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
            top = bars.top;
            right = bars.right;
            bottom = bars.bottom;
            left = bars.left;
        } else {
            top = insets.getSystemWindowInsetTop();
            right = insets.getSystemWindowInsetRight();
            bottom = insets.getSystemWindowInsetBottom();
            left = insets.getSystemWindowInsetLeft();
        }
        float density = activity.getResources().getDisplayMetrics().density;
        // At density 2, a 48 px top bar becomes 24.
        activity.topInset = Math.round(top / density);
        activity.rightInset = Math.round(right / density);
        activity.bottomInset = Math.round(bottom / density);
        activity.leftInset = Math.round(left / density);
        // Left in px: top 48 plus bottom 32 gives 80.
        activity.chromeHeight = top + bottom;
        Rect frame = new Rect();
        view.getWindowVisibleDisplayFrame(frame);
        activity.fallbackHeight = frame.height();
        activity.pushInsetsToWeb();
        return insets;
    }
}

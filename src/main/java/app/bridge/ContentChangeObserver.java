/*
 * Sends the motion preference to the page again each time the observed content changes, on the
 * supplied handler; selfChange is ignored.
 */
package app.bridge;

import android.database.ContentObserver;
import android.os.Handler;

import com.talvelor.app.MainActivity;

public final class ContentChangeObserver extends ContentObserver {
    public final MainActivity activity;

    public ContentChangeObserver(MainActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    @Override
    public void onChange(boolean selfChange) {
        activity.dispatchMotionPreference();
    }
}

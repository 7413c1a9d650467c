/*
 * Dialog button listener that opens the system screen for allowing this app to install packages
 * from unknown sources. The package: URI targets this app's own entry, whichever button was
 * pressed.
 */
package app.bridge;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public final class UnknownSourcesClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public UnknownSourcesClickListener(Activity activity) { this.activity = activity; }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(settings);
    }
}

/*
 * Handles install status broadcasts from the in-app update. A pending user confirmation is
 * launched as a new-task activity; success or any other status clears the saved APK record and
 * shows a toast.
 */
package com.talvelor.app;

import text.StringUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.widget.Toast;

import app.bridge.BackCompat;
import app.bridge.UpdateManager;

public final class UpdateInstallReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive( final Context context, final Intent intent )
    {
        if( !"com.talvelor.app.UPDATE_INSTALL_STATUS".equals( intent.getAction() ) )
            return;
        // A missing status extra counts as STATUS_FAILURE and ends in the failure branch.
        final int status = intent.getIntExtra( PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE );
        if( status == PackageInstaller.STATUS_PENDING_USER_ACTION )
        {
            final Intent confirmation;
            // From API 33 the confirmation intent is read through BackCompat; older versions use
            // the untyped getParcelableExtra.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
                confirmation = BackCompat.getIntentExtra( intent );
            else
                confirmation = intent.getParcelableExtra( Intent.EXTRA_INTENT );
            if( confirmation != null )
            {
                // Starting an activity from a receiver's context needs FLAG_ACTIVITY_NEW_TASK.
                confirmation.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                context.startActivity( confirmation );
            }
            // The APK record is kept here because installation is still in progress.
            return;
        }
        if( status == PackageInstaller.STATUS_SUCCESS )
        {
            UpdateManager.clearPendingApk( context );
            Toast.makeText( context, "Postbox updated successfully.", Toast.LENGTH_LONG ).show();
            return;
        }
        final String message = intent.getStringExtra( PackageInstaller.EXTRA_STATUS_MESSAGE );
        UpdateManager.clearPendingApk( context );
        Toast.makeText(
                context,
                StringUtils.isBlank( message )
                        ? "Postbox update was not installed."
                        : "Update failed: " + message,
                Toast.LENGTH_LONG ).show();
    }

}

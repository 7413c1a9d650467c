/*
 * Re-arms background mail work after the device boots or the app package is replaced. Other
 * broadcasts are ignored. With a non-blank access token it schedules the periodic sync without the
 * urgent one-shot and turns push registration back on.
 */
package com.talvelor.app;

import text.StringUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.datastore.preferences.protobuf.SessionTokenStore;

import app.bridge.PushManager;

public final class BootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive( final Context context, final Intent intent )
    {
        // A null intent gives a null action, which matches neither constant and returns early.
        final String action = intent == null ? null : intent.getAction();
        if( !Intent.ACTION_BOOT_COMPLETED.equals( action ) && !Intent.ACTION_MY_PACKAGE_REPLACED.equals( action ) )
            return;
        // Sync jobs and push registration come back only while the access token is non-blank.
        if( !StringUtils.isBlank( SessionTokenStore.getAccessToken( context ) ) )
        {
            MailSyncJobService.scheduleJobs( context, false );
            PushManager.enableRegistration( context );
        }
    }
}

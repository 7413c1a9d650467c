/*
 * Drives the in-app update under Robolectric. Before each test the mail server starts, the APK
 * built at target/talvelor-update.apk is read, MainActivity is built and a listener records every
 * change to the synk_mail_updates preferences. acceptUpdate runs the bridge's checkForUpdates and
 * clicks the Update available offer. The tests then judge the outcome by a broadcast with the
 * install-status action (taken as a committed install session), the pending_apk path seen by the
 * listener, and toasts and dialogs. UpdateInstallReceiver is also fed status intents directly.
 */
package com.talvelor.app;

import static com.talvelor.app.TestSupport.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;

import app.bridge.NativeBridge;
import mailservice.MailServiceStandIn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith( RobolectricTestRunner.class )
public class UpdateTest
{
    /**
     * committed() treats any broadcast with this action, sent since the activity started, as a
     * committed install.
     */
    static final String STATUS = "com.talvelor.app.UPDATE_INSTALL_STATUS";
    MailServiceStandIn service;
    byte[] apk;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    SharedPreferences updates;
    /**
     * The listener appends the current pending_apk value, or an empty string when unset, on a
     * change to any key, not only to that one.
     */
    final List<String> storedPaths = new ArrayList<>();
    // Held here: preferences keep their listeners only weakly.
    final SharedPreferences.OnSharedPreferenceChangeListener recorder = ( preferences, key ) ->
            storedPaths.add( preferences.getString( "pending_apk", "" ) );

    @Before
    public void start() throws Exception
    {
        // The server and its system property are in place before the activity is built below.
        service = TestSupport.startService( "ann@shop.example", "secret" );
        // The APK must already exist under target; otherwise readAllBytes throws and every test
        // fails in setup.
        apk = Files.readAllBytes( Paths.get( "target/talvelor-update.apk" ) );
        controller = Robolectric.buildActivity( MainActivity.class ).setup();
        activity = controller.get();
        updates = activity.getSharedPreferences( "synk_mail_updates", Context.MODE_PRIVATE );
        updates.registerOnSharedPreferenceChangeListener( recorder );
    }

    @After
    public void stop()
    {
        // Only the server is stopped. The system property keeps the old URL until the next
        // startService overwrites it.
        service.stop();
    }

    void setInstallsAllowed( final boolean allowed )
    {
        // This sets what canRequestPackageInstalls reports for the app. The tests use it to choose
        // between an immediate commit and the Allow Postbridge updates dialog.
        shadowOf( activity.getPackageManager() ).setCanRequestPackageInstalls( allowed );
    }

    /** Asks for an update as the page does, and accepts the offer. */
    void acceptUpdate() throws Exception
    {
        // Clearing earlier dialogs means the wait below can only be satisfied by the dialog this
        // check opens.
        ShadowAlertDialog.reset();
        ( (NativeBridge) shadowOf( activity.webView ).getJavascriptInterface( "AndroidBridge" ) ).checkForUpdates();
        idleUntil( () -> ShadowAlertDialog.getLatestAlertDialog() != null );
        final AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The wait accepts any dialog, so this title check fails the test if the latest dialog is
        // not the offer.
        assertEquals( "Update available", shadowOf( offer ).getTitle() );
        offer.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
    }

    boolean committed()
    {
        // The broadcast list only grows during a test, so once this is true it stays true.
        return shadowOf( activity.getApplication() ).getBroadcastIntents().stream()
                .anyMatch( intent -> STATUS.equals( intent.getAction() ) );
    }

    @Test
    public void acceptedUpdateIsDownloadedVerifiedAndCommitted() throws Exception
    {
        // Version 2 with its real SHA-256 is taken as newer. In onlyAUserCheckSaysThereIsNoUpdate,
        // version 1 is not.
        service.serveUpdate( 2, apk );
        setInstallsAllowed( true );
        acceptUpdate();
        idleUntil( this::committed );
        final String path = activity.getCacheDir() + "/updates/talvelor-2.apk";
        // The first preference change after setup is the one that stores the downloaded file's
        // path, e.g. <cacheDir>/updates/talvelor-2.apk.
        assertEquals( path, storedPaths.get( 0 ) );
        // The installer stand-in reports no status, which the receiver takes as a failure.
        idleUntil( () -> "Postbox update was not installed.".equals( ShadowToast.getTextOfLatestToast() ) );
        // After the failure report, the saved path has been cleared again.
        assertEquals( "", updates.getString( "pending_apk", "" ) );
    }

    @Test
    public void withoutInstallPermissionTheApkWaitsForResume() throws Exception
    {
        service.serveUpdate( 2, apk );
        setInstallsAllowed( false );
        acceptUpdate();
        // The permission dialog replaces the offer as the latest dialog, so the title is checked,
        // not just the presence of a dialog.
        idleUntil( () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Allow Postbridge updates".equals( shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).getTitle() ) );
        ShadowAlertDialog.getLatestAlertDialog().getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
        shadowOf( Looper.getMainLooper() ).idle();
        // Its positive button opens the system screen for allowing installs from this package,
        // using a package: URI.
        final Intent settings = shadowOf( activity ).getNextStartedActivity();
        assertEquals( Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction() );
        assertEquals( "package:com.talvelor.app", settings.getDataString() );
        // The verified APK stays on disk and its path stays saved, but nothing is committed yet.
        assertTrue( new File( updates.getString( "pending_apk", "" ) ).isFile() );
        assertFalse( committed() );
        setInstallsAllowed( true );
        // The check comes right after resume without idling, so the commit of the pending APK
        // happens within the resume call.
        controller.pause().resume();
        assertTrue( committed() );
    }

    @Test
    public void badDownloadsAreDiscarded() throws Exception
    {
        setInstallsAllowed( true );
        // Round 2 serves a wrong hash (00); round 3 serves the matching hash as version 3. Each
        // round must end in the download-failure toast, leave no .part file and save no path.
        for( final int feedVersion : new int[]{ 2, 3 } )
        {
            // The reset means the wait only matches this round's toast, not the one left from
            // round 2.
            ShadowToast.reset();
            if( feedVersion == 2 )
                service.serveUpdate( 2, apk, "00" );
            else
                service.serveUpdate( 3, apk );
            acceptUpdate();
            idleUntil( () -> "The update could not be downloaded.".equals( ShadowToast.getTextOfLatestToast() ) );
            // The partial file is named after the feed version, e.g. updates/talvelor-3.apk.part
            // in round 3.
            assertFalse( new File( activity.getCacheDir(), "updates/talvelor-" + feedVersion + ".apk.part" ).exists() );
            // storedPaths is never cleared, so staying empty means no round changed any update
            // preference.
            assertTrue( storedPaths.isEmpty() );
        }
    }

    @Test
    public void onlyAUserCheckSaysThereIsNoUpdate() throws Exception
    {
        service.serveUpdate( 1, apk );
        // Advancing main-looper time by 2.5 s lets delayed startup work run. The wait for one
        // completed pool task, plus a further idle, lets any reply posted back be handled.
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 2_500 ) );
        idleUntil( () -> activity.workerPool.getCompletedTaskCount() == 1 );
        shadowOf( Looper.getMainLooper() ).idle();
        // The automatic check against version 1 shows no dialog and no toast.
        assertNull( ShadowAlertDialog.getLatestAlertDialog() );
        assertNull( ShadowToast.getTextOfLatestToast() );
        ( (NativeBridge) shadowOf( activity.webView ).getJavascriptInterface( "AndroidBridge" ) ).checkForUpdates();
        // The same feed, checked through the bridge as a user would, gives the up-to-date toast.
        idleUntil( () -> "Postbox is up to date.".equals( ShadowToast.getTextOfLatestToast() ) );
    }

    @Test
    public void installReceiverHandlesEachStatus() throws Exception
    {
        // The file is never created. The receiver is judged only by toasts, started activities and
        // the pending_apk value.
        final File stored = new File( activity.getCacheDir(), "talvelor-2.apk" );
        final UpdateInstallReceiver receiver = new UpdateInstallReceiver();
        final Intent confirm = new Intent( "android.content.pm.action.CONFIRM_INSTALL" );
        updates.edit().putString( "pending_apk", stored.getPath() ).commit();
        // This intent carries a success status but another action. The path still saved at the
        // later assertion shows it was ignored.
        receiver.onReceive( activity, new Intent( "other" ).putExtra( PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS ) );
        // Pending user action starts the confirm intent carried in EXTRA_INTENT and keeps the
        // path. FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's context.
        receiver.onReceive( activity, new Intent( STATUS ).putExtra( PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION )
                .putExtra( Intent.EXTRA_INTENT, confirm ) );
        final Intent started = shadowOf( activity.getApplication() ).getNextStartedActivity();
        assertEquals( confirm.getAction(), started.getAction() );
        assertTrue( ( started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK ) != 0 );
        assertEquals( stored.getPath(), updates.getString( "pending_apk", "" ) );
        // A failure shows its status message after "Update failed: " and clears the path.
        receiver.onReceive( activity, new Intent( STATUS ).putExtra( PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT )
                .putExtra( PackageInstaller.EXTRA_STATUS_MESSAGE, "conflict" ) );
        assertEquals( "Update failed: conflict", ShadowToast.getTextOfLatestToast() );
        assertEquals( "", updates.getString( "pending_apk", "" ) );
        // The path is stored again so the success case can show that it clears it too.
        updates.edit().putString( "pending_apk", stored.getPath() ).commit();
        receiver.onReceive( activity, new Intent( STATUS ).putExtra( PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS ) );
        assertEquals( "Postbox updated successfully.", ShadowToast.getTextOfLatestToast() );
        assertEquals( "", updates.getString( "pending_apk", "" ) );
    }

    @Test
    public void resumeClearsAMissingApkAndAGoneActivityIsNotTold() throws Exception
    {
        // A saved path whose file does not exist is dropped on resume.
        updates.edit().putString( "pending_apk", "/nowhere/talvelor-2.apk" ).commit();
        controller.pause().resume();
        assertEquals( "", updates.getString( "pending_apk", "" ) );
        // A wrong hash makes the download fail. The activity finishes before the worker reports,
        // so the failure must not reach the screen.
        service.serveUpdate( 2, apk, "00" );
        acceptUpdate();
        activity.finish();
        // Waiting for both pool tasks and then idling lets any reply posted back to the main
        // thread be handled before the checks.
        idleUntil( () -> activity.workerPool.getCompletedTaskCount() == 2 );
        shadowOf( Looper.getMainLooper() ).idle();
        // The last dialog is the download progress, already dismissed, and no failure toast
        // appeared.
        assertEquals( "Downloading the update…", shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).getMessage() );
        assertFalse( ShadowAlertDialog.getLatestAlertDialog().isShowing() );
        assertNull( ShadowToast.getTextOfLatestToast() );
    }
}

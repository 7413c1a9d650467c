/*
 * Runs the mail sync job service against a local mail service under Robolectric. The tests cover
 * scheduling, notifications for new mail and domain changes, quiet hours, loss of the session,
 * restoring work after boot, and parsing responses. start() launches the service with one account
 * and creates a job service, and stop() shuts the service down after each test. Most tests sign in
 * through MainActivity first so the job has tokens to use. sync() runs job 4101 on a fresh service
 * instance, waits for it to finish, and returns all notifications currently showing, so counts
 * include those from earlier syncs.
 */
package com.talvelor.app;

import static com.talvelor.app.TestSupport.idleUntil;
import static com.talvelor.app.TestSupport.jobParameters;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import androidx.datastore.preferences.protobuf.SessionTokenStore;

import app.bridge.JobSession;
import app.bridge.PushManager;
import mailservice.MailServiceStandIn;

import java.time.LocalTime;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith( RobolectricTestRunner.class )
public class MailSyncTest
{
    static final String ANN = "ann@shop.example";
    MailServiceStandIn service;
    Application app;
    /**
     * sync() overwrites this field, so a test that calls sync() first then works with the latest
     * instance.
     */
    MailSyncJobService job;

    @Before
    public void start() throws Exception
    {
        service = TestSupport.startService( ANN, "secret" );
        app = RuntimeEnvironment.getApplication();
        job = Robolectric.buildService( MailSyncJobService.class ).create().get();
    }

    @After
    public void stop()
    {
        service.stop();
    }

    void signIn() throws Exception
    {
        // Signs in through a fully set-up MainActivity so the session tokens are stored where the
        // job reads them.
        TestSupport.signIn( Robolectric.buildActivity( MainActivity.class ).setup().get(), ANN, "secret" );
    }

    /** Runs job 4101 once, waits for jobFinished, and returns the notifications then showing. */
    List<Notification> sync() throws Exception
    {
        // A new instance for each run keeps one run's finished flag from ending the wait of the
        // next run.
        final MailSyncJobService fresh = Robolectric.buildService( MailSyncJobService.class ).create().get();
        job = fresh;
        // onStartJob returning true means the work continues in the background, which is why the
        // wait below is needed.
        assertTrue( fresh.onStartJob( jobParameters( 4101 ) ) );
        idleUntil( () -> shadowOf( fresh ).getIsJobFinished() );
        return shadowOf( app.getSystemService( NotificationManager.class ) ).getAllNotifications();
    }

    static boolean quietNow()
    {
        final int hour = LocalTime.now().getHour();
        // Quiet hours run from 22:00 to 07:00 local time, so hour 23 or hour 6 counts as quiet and
        // hour 7 does not; tests read the real clock through this method to choose the expected
        // count.
        return hour >= 22 || hour < 7;
    }

    @Test
    public void scheduleJobsNeedsASession() throws Exception
    {
        final JobScheduler scheduler = app.getSystemService( JobScheduler.class );
        // With no stored tokens no job is scheduled, even when the second job is requested.
        MailSyncJobService.scheduleJobs( app, true );
        assertTrue( scheduler.getAllPendingJobs().isEmpty() );
        // An access token alone, with an empty refresh token, is enough for scheduling.
        SessionTokenStore.saveTokens( app, "token", "" );
        MailSyncJobService.scheduleJobs( app, false );
        final JobInfo periodic = scheduler.getPendingJob( 4101 );
        // The interval is 15 minutes, which is 900,000 ms.
        assertEquals( 15 * 60_000L, periodic.getIntervalMillis() );
        assertTrue( periodic.isPersisted() );
        assertEquals( JobInfo.NETWORK_TYPE_ANY, periodic.getNetworkType() );
        // Job 4102 is scheduled only when the flag is true.
        assertNull( scheduler.getPendingJob( 4102 ) );
        MailSyncJobService.scheduleJobs( app, true );
        assertNotNull( scheduler.getPendingJob( 4102 ) );
    }

    @Test
    public void syncNotifiesNewUnreadMailAndDisconnectedDomains() throws Exception
    {
        signIn();
        service.deliver( ANN, "Old", "Already here", "", false );
        service.setDomain( ANN, "d1", "shop.example", "connected" );
        service.setDomain( ANN, "d2", "new.example", "disconnected" );
        // The first sync posts nothing for mail or domains that already exist, and it records the
        // one existing message id as the baseline.
        assertTrue( sync().isEmpty() );
        assertTrue( app.getSharedPreferences( "synk_mail_sync_state", Context.MODE_PRIVATE ).getStringSet( "message_ids", null ).size() == 1 );

        service.deliver( ANN, "Bo", "Order 7", "", false );
        service.deliver( ANN, "Cy", "Order 8", "", false );
        service.deliver( ANN, "Di", "Read one", "", true );
        // Domain d1 changes to disconnected while d2 stays as it was, so only d1 should be
        // reported.
        service.setDomain( ANN, "d1", "shop.example", "disconnected" );
        final List<Notification> shown = sync();
        // The three notifications are two for new unread messages and one for the domain; the
        // message delivered as already read gets no notification.
        assertEquals( 3, shown.size() );
        int mail = 0;
        Notification message = null;
        for( final Notification notification : shown )
            if( "synk_mail_messages".equals( notification.getChannelId() ) )
            {
                mail++;
                message = notification;
                // Without preview, the notification shows fixed texts instead of the sender or
                // subject.
                assertEquals( "New email", notification.extras.getString( Notification.EXTRA_TITLE ) );
                assertEquals( "Open Postvale to read it.", notification.extras.getString( Notification.EXTRA_TEXT ) );
            }
            else
                assertEquals( "shop.example disconnected", notification.extras.getString( Notification.EXTRA_TITLE ) );
        assertEquals( 2, mail );
        final Intent tap = shadowOf( message.contentIntent ).getSavedIntent();
        assertEquals( MainActivity.class.getName(), tap.getComponent().getClassName() );
        // Tapping the notification opens MainActivity with an extra that holds the message id.
        assertTrue( tap.getStringExtra( AppShellTest.EXTRA ).startsWith( "msg-" ) );

        // commit is used instead of apply so the job sees the value before the next sync.
        app.getSharedPreferences( "synk_mail_preferences", Context.MODE_PRIVATE ).edit().putBoolean( "show_preview", true ).commit();
        service.deliver( ANN, "Eve", "Invoice", "", false );
        // With preview on, the sender becomes the title and the subject becomes the text.
        final boolean found = sync().stream().anyMatch( notification ->
                "Eve".equals( notification.extras.getString( Notification.EXTRA_TITLE ) )
                        && "Invoice".equals( notification.extras.getString( Notification.EXTRA_TEXT ) ) );
        assertTrue( found );
    }

    @Test
    public void quietHoursHoldBackNotifications() throws Exception
    {
        signIn();
        // An initial sync sets the baseline so the message delivered afterwards counts as new.
        sync();
        app.getSharedPreferences( "synk_mail_preferences", Context.MODE_PRIVATE ).edit().putBoolean( "quiet_hours", true ).commit();
        service.deliver( ANN, "Bo", "Late", "", false );
        assertEquals( quietNow() ? 0 : 1, sync().size() );
    }

    @Test
    public void rejectedSessionEndsAndStopsAreRetriedOnlyForTheCurrentSession() throws Exception
    {
        signIn();
        final long epoch = PushManager.getSessionEpoch( app );
        // A session tagged with the current epoch still counts as valid when the job is stopped.
        job.runningJobs.put( 4101, new JobSession( epoch ) );
        final JobSession running = job.runningJobs.get( 4101 );
        // Returning true asks the system to reschedule the job, and the running session's executor
        // is shut down.
        assertTrue( job.onStopJob( jobParameters( 4101 ) ) );
        assertTrue( running.executor.isShutdown() );
        job.runningJobs.put( 4101, new JobSession( epoch - 1 ) );
        // A session from an older epoch is not rescheduled, and neither is a job that has no
        // running entry.
        assertFalse( job.onStopJob( jobParameters( 4101 ) ) );
        assertFalse( job.onStopJob( jobParameters( 4102 ) ) );

        // Keeps the access token but stores a refresh token the service should reject, and expires
        // access tokens on the service, so the sync runs into a rejected session.
        SessionTokenStore.saveTokens( app, SessionTokenStore.getAccessToken( app ), "revoked" );
        service.expireAccessTokens( ANN );
        assertTrue( job.runSync( epoch ) );
        // The rejected session clears the stored access token and moves to a new epoch, so the old
        // epoch no longer counts as current.
        assertEquals( "", SessionTokenStore.getAccessToken( app ) );
        assertNotEquals( epoch, PushManager.getSessionEpoch( app ) );
        assertFalse( job.isSessionCurrent( epoch ) );
        // With no session left, a new start is refused.
        assertFalse( job.onStartJob( jobParameters( 4101 ) ) );
    }

    @Test
    public void bootRestoresWorkOnlyWithASession() throws Exception
    {
        final JobScheduler scheduler = app.getSystemService( JobScheduler.class );
        final BootReceiver receiver = new BootReceiver();
        // A boot with no stored tokens schedules nothing.
        receiver.onReceive( app, new Intent( Intent.ACTION_BOOT_COMPLETED ) );
        assertTrue( scheduler.getAllPendingJobs().isEmpty() );
        SessionTokenStore.saveTokens( app, "token", "refresh" );
        // With tokens stored, a null intent and an unrelated action are still ignored.
        receiver.onReceive( app, null );
        receiver.onReceive( app, new Intent( Intent.ACTION_TIME_CHANGED ) );
        assertTrue( scheduler.getAllPendingJobs().isEmpty() );
        // A package replacement restores only the periodic job and allows push registration again.
        receiver.onReceive( app, new Intent( Intent.ACTION_MY_PACKAGE_REPLACED ) );
        assertNotNull( scheduler.getPendingJob( 4101 ) );
        assertNull( scheduler.getPendingJob( 4102 ) );
        assertTrue( PushManager.getPushPreferences( app ).getBoolean( "registration_allowed", false ) );
        // Lets queued push work finish so it does not carry over into the next test.
        TestSupport.drainPush();
    }

    @Test
    public void parseItemsAcceptsItsShapes() throws Exception
    {
        // A bare array is accepted even with surrounding whitespace.
        assertEquals( 1, MailSyncJobService.parseItems( " [{}] ", "messages" ).length() );
        assertEquals( 2, MailSyncJobService.parseItems( "{\"data\":[1,2]}", "messages" ).length() );
        // Items may sit directly under "data" or under the requested key inside it.
        assertEquals( 3, MailSyncJobService.parseItems( "{\"data\":{\"messages\":[1,2,3]}}", "messages" ).length() );
        // An "items" array is accepted too, and an object with no known key gives an empty array
        // instead of an error.
        assertEquals( 1, MailSyncJobService.parseItems( "{\"items\":[1]}", "domains" ).length() );
        assertEquals( 0, MailSyncJobService.parseItems( "{\"other\":[1]}", "domains" ).length() );
        final JSONArray messages = new JSONArray( "[{\"id\":\" \"},{\"id\":\"a\"}]" );
        // With a blank id, an id of "a" and a third argument of 0, syncMessages leaves
        // "initialized" unset.
        job.syncMessages( app.getSharedPreferences( "synk_mail_sync_state", Context.MODE_PRIVATE ), messages, 0 );
        assertFalse( app.getSharedPreferences( "synk_mail_sync_state", Context.MODE_PRIVATE ).getBoolean( "initialized", false ) );
    }
}

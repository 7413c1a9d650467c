/*
 * Tests push handling end to end under Robolectric. The tests cover registering the Firebase token
 * with the mail service, turning incoming messages into notifications, handling new tokens, and
 * clearing the token when the session ends. Each test starts the service, signs in through
 * MainActivity and keeps the returned bridge, so every test begins with a registered token and a
 * current session epoch. deliver() takes the messaging service through create, start and destroy
 * and waits for its executor, so any notifications exist before the assertions run. Preferences
 * are written with commit so the service reads them on the next delivery.
 */
package com.talvelor.app;

import static com.talvelor.app.TestSupport.drainPush;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.datastore.preferences.protobuf.SessionTokenStore;

import app.bridge.ApiClient;
import app.bridge.NativeBridge;
import app.bridge.PushManager;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import mailservice.MailServiceStandIn;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith( RobolectricTestRunner.class )
public class PushTest
{
    static final String ANN = "ann@shop.example";
    MailServiceStandIn service;
    Application app;
    NativeBridge bridge;

    @Before
    public void start() throws Exception
    {
        service = TestSupport.startService( ANN, "secret" );
        app = RuntimeEnvironment.getApplication();
        // Signing in registers the push token, which the later checks depend on.
        bridge = TestSupport.signIn( Robolectric.buildActivity( MainActivity.class ).setup().get(), ANN, "secret" );
    }

    @After
    public void stop()
    {
        service.stop();
    }

    SharedPreferences push()
    {
        return PushManager.getPushPreferences( app );
    }

    /** Starts the messaging service with the intent and destroys it, as the system does; its worker then ends. */
    List<Notification> deliver( final Intent intent ) throws Exception
    {
        // Destroying the service ends its executor, so awaitTermination returns once pending work
        // is done, and the test fails if that takes more than 10 s.
        final SynkFirebaseMessagingService messaging =
                Robolectric.buildService( SynkFirebaseMessagingService.class, intent ).create().startCommand( 0, 1 ).destroy().get();
        assertTrue( messaging.executor.awaitTermination( 10, TimeUnit.SECONDS ) );
        return shadowOf( app.getSystemService( NotificationManager.class ) ).getAllNotifications();
    }

    static Intent message()
    {
        // Carries both the transport id and the app's own message id, along with a sender and a
        // subject, so the app's fields are the ones the notification uses.
        return new Intent( "com.google.firebase.MESSAGING_EVENT" )
                .putExtra( "google.message_id", "0:transport" ).putExtra( "from", "sender-1" )
                .putExtra( "message_id", "msg-9" ).putExtra( "sender", "Bo" ).putExtra( "subject", "Order 7" );
    }

    @Test
    public void sessionRegistersTheFcmTokenWithTheService() throws Exception
    {
        // Reads the current Firebase token to compare it with what the service and the preferences
        // hold.
        final String token = FirebaseMessaging.getInstance().getToken().f().toString();
        assertTrue( service.pushTokens( ANN ).contains( token ) );
        assertTrue( push().getBoolean( "push_enabled", false ) );
        assertEquals( token, push().getString( "registered_token", "" ) );
        // The registration is tagged with the session epoch in which it was made.
        assertEquals( PushManager.getSessionEpoch( app ), push().getLong( "registered_epoch", -1 ) );
    }

    @Test
    public void pushMessageShowsAnEmailNotification() throws Exception
    {
        app.getSharedPreferences( "synk_mail_preferences", Context.MODE_PRIVATE ).edit().putBoolean( "show_preview", true ).commit();
        final List<Notification> shown = deliver( message() );
        assertEquals( 1, shown.size() );
        final Notification notification = shown.get( 0 );
        assertEquals( "synk_mail_messages", notification.getChannelId() );
        assertEquals( "Bo", notification.extras.getString( Notification.EXTRA_TITLE ) );
        assertEquals( "Order 7", notification.extras.getString( Notification.EXTRA_TEXT ) );
        // The tap intent carries the app's message id, not the transport id.
        assertEquals( "msg-9", shadowOf( notification.contentIntent ).getSavedIntent().getStringExtra( AppShellTest.EXTRA ) );
    }

    @Test
    public void pushFallsBackToNotificationFieldsAndFixedTexts() throws Exception
    {
        app.getSharedPreferences( "synk_mail_preferences", Context.MODE_PRIVATE ).edit().putBoolean( "show_preview", true ).commit();
        // Without a sender or subject, the notification title and body fields are used, and the
        // tap extra falls back to google.message_id.
        final Intent intent = new Intent( "com.google.firebase.MESSAGING_EVENT" ).putExtra( "google.message_id", "0:abc" )
                .putExtra( "gcm.n.title", "Shop" ).putExtra( "gcm.n.body", "Hello" ).putExtra( "from", "x" );
        final Notification first = deliver( intent ).get( 0 );
        assertEquals( "Shop", first.extras.getString( Notification.EXTRA_TITLE ) );
        assertEquals( "Hello", first.extras.getString( Notification.EXTRA_TEXT ) );
        assertEquals( "0:abc", shadowOf( first.contentIntent ).getSavedIntent().getStringExtra( AppShellTest.EXTRA ) );
        // An intent with none of those fields still posts a notification with fixed texts.
        final List<Notification> shown = deliver( new Intent( "com.google.firebase.MESSAGING_EVENT" ).putExtra( "gcm.notification.x", "1" ) );
        assertEquals( 2, shown.size() );
        // The test does not assume an order for active notifications, so it takes whichever one is
        // not the first.
        final Notification second = shown.get( 0 ) == first ? shown.get( 1 ) : shown.get( 0 );
        assertEquals( "New message", second.extras.getString( Notification.EXTRA_TITLE ) );
        assertEquals( "Open Postbox to read it.", second.extras.getString( Notification.EXTRA_TEXT ) );
    }

    @Test
    public void pushInQuietHoursOrWithoutValidRegistrationPostsNothing() throws Exception
    {
        app.getSharedPreferences( "synk_mail_preferences", Context.MODE_PRIVATE ).edit().putBoolean( "quiet_hours", true ).commit();
        // Quiet hours suppress the notification only when the real clock is between 22:00 and
        // 07:00.
        assertEquals( MailSyncTest.quietNow() ? 0 : 1, deliver( message() ).size() );
        app.getSharedPreferences( "synk_mail_preferences", Context.MODE_PRIVATE ).edit().clear().commit();
        app.getSystemService( NotificationManager.class ).cancelAll();
        // A registration epoch that does not match the session's marks the registration as stale,
        // so the delivery posts nothing.
        push().edit().putLong( "registered_epoch", 99 ).commit();
        assertTrue( deliver( message() ).isEmpty() );
    }

    @Test
    public void newTokenIsRegisteredOrDropped() throws Exception
    {
        final String token = FirebaseMessaging.getInstance().getToken().f().toString();
        // Removing the token from the service directly means only the new-token path can add it
        // back.
        ApiClient.request( "DELETE", "/push/tokens?token=" + token, "", SessionTokenStore.getAccessToken( app ) );
        deliver( new Intent( FirebaseMessagingService.ACTION_NEW_TOKEN ).putExtra( "token", token ) );
        drainPush();
        assertTrue( service.pushTokens( ANN ).contains( token ) );
        assertTrue( push().getBoolean( "push_enabled", false ) );

        // With registration disallowed, a token passed to d is neither stored nor registered, and
        // the Firebase token is replaced.
        push().edit().putBoolean( "registration_allowed", false ).commit();
        Robolectric.buildService( SynkFirebaseMessagingService.class ).create().get().d( "fcm-late" );
        drainPush();
        assertFalse( push().contains( "fcm_token" ) );
        assertFalse( push().contains( "registered_token" ) );
        assertNotEquals( token, FirebaseMessaging.getInstance().getToken().f() );
    }

    @Test
    public void clearTokenDeregistersAndDeletesTheToken() throws Exception
    {
        final String token = push().getString( "registered_token", "" );
        bridge.clearToken();
        // Until the queued work runs, the token waits under pending_deregistration.
        assertEquals( token, push().getString( "pending_deregistration", "" ) );
        drainPush();
        // After draining, the service no longer has the token, Firebase hands out a different one,
        // the pending key is gone and the session is cleared.
        assertFalse( service.pushTokens( ANN ).contains( token ) );
        assertNotEquals( token, FirebaseMessaging.getInstance().getToken().f() );
        assertFalse( push().contains( "pending_deregistration" ) );
        assertEquals( "", SessionTokenStore.getAccessToken( app ) );
    }
}

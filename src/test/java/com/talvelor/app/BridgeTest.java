/*
 * Robolectric tests of the page bridge, the API client and the session token handling, run against
 * a local mail service with one account that is started for each test. Requests go in as the page
 * would send them and are checked by the reply script the WebView last ran. They cover sign-in,
 * token refresh and replacement, bad and unsupported requests, and sign-out clearing jobs and
 * state. They also cover notification preferences, vibration, the notification permission, request
 * validation and size limits, and refused token rotation.
 */
package com.talvelor.app;

import static com.talvelor.app.TestSupport.idleUntil;
import static com.talvelor.app.TestSupport.lastScript;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;

import androidx.datastore.preferences.protobuf.SessionTokenStore;

import app.bridge.ApiClient;
import app.bridge.NativeBridge;
import app.bridge.PushManager;
import app.bridge.SessionRequestTask;
import app.bridge.SizeLimitException;
import mailservice.MailServiceStandIn;

import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class BridgeTest
{
    MailServiceStandIn service;
    MainActivity activity;
    NativeBridge bridge;

    @Before
    public void start() throws Exception
    {
        // Fresh for each test: the service is stopped in stop(), and the bridge is the object
        // registered on the WebView as AndroidBridge.
        service = TestSupport.startService( "ann@shop.example", "secret" );
        activity = Robolectric.buildActivity( MainActivity.class ).setup().get();
        bridge = (NativeBridge) shadowOf( activity.webView ).getJavascriptInterface( "AndroidBridge" );
    }

    @After
    public void stop()
    {
        service.stop();
    }

    /** Sends a request as the page does and returns the reply script. */
    String ask( final String method, final String path, final String body, final String callbackId ) throws Exception
    {
        bridge.request( method, path, body, callbackId );
        // Each reply calls the page's response function with the callback id first, so waiting for
        // this marker skips earlier replies.
        final String marker = "talveLorNativeResponse(\"" + callbackId + "\"";
        idleUntil( () -> lastScript( activity ).contains( marker ) );
        return lastScript( activity );
    }

    @Test
    public void signInStartsASessionAndReadsTheInboxThroughRefresh() throws Exception
    {
        // The status follows the id: a wrong password answers 401.
        assertTrue( ask( "POST", "/auth/login", "{\"email\":\"ann@shop.example\",\"password\":\"no\"}", "cb0" ).contains( "\"cb0\",401," ) );
        TestSupport.signIn( activity, "ann@shop.example", "secret" );
        final String access = SessionTokenStore.getAccessToken( activity ), refresh = SessionTokenStore.getRefreshToken( activity );
        assertTrue( bridge.hasSession() );
        assertTrue( bridge.hasRefreshToken() );
        final JobScheduler scheduler = activity.getSystemService( JobScheduler.class );
        // Sign-in leaves jobs 4101 and 4102 pending.
        assertNotNull( scheduler.getPendingJob( 4101 ) );
        assertNotNull( scheduler.getPendingJob( 4102 ) );

        service.deliver( "ann@shop.example", "Bo", "Order 7", "Shipped", false );
        assertTrue( ask( "GET", "/messages?folder=inbox&limit=10", null, "cb2" ).contains( "Order 7" ) );

        service.expireAccessTokens( "ann@shop.example" );
        // With the access token expired, the read still answers 200 and both stored tokens are
        // replaced, so the request went through a refresh.
        assertTrue( ask( "GET", "/messages?folder=inbox&limit=10", null, "cb3" ).contains( "\"cb3\",200," ) );
        assertNotEquals( access, SessionTokenStore.getAccessToken( activity ) );
        assertNotEquals( refresh, SessionTokenStore.getRefreshToken( activity ) );

        // An access token that the service issued, so the push registration that setToken queues keeps the session.
        final String issued = SessionTokenStore.getAccessToken( activity );
        bridge.setToken( issued );
        TestSupport.drainPush();
        // setToken keeps the given access token but drops the stored refresh token, while job 4102
        // stays pending.
        assertEquals( issued, SessionTokenStore.getAccessToken( activity ) );
        assertFalse( bridge.hasRefreshToken() );
        assertNotNull( scheduler.getPendingJob( 4102 ) );
    }

    @Test
    public void badRequestsGetTheirOwnReplies() throws Exception
    {
        // An unknown path and an overlong method each get an error reply under their own id.
        assertTrue( ask( "GET", "/admin", null, "a" ).contains( "\"Unsupported API request\"" ) );
        assertTrue( ask( "GETTINGTOOLONGOPERATION", "/messages", null, "b" ).contains( "\"Invalid native request.\"" ) );
        // A task made for the epoch before the current one replies that the session changed.
        new SessionRequestTask( bridge, PushManager.getSessionEpoch( activity ) - 1, "c", "GET", "/auth/me", null ).run();
        idleUntil( () -> lastScript( activity ).contains( "\"c\"" ) );
        assertTrue( lastScript( activity ).contains( "The session changed" ) );
        // With the pool shut down the request can't queue, and the page still gets a
        // too-many-requests reply.
        activity.workerPool.shutdownNow();
        assertTrue( ask( "GET", "/auth/me", null, "d" ).contains( "Too many mail requests" ) );
        // An empty id and a 257-character id get no reply: after idling, the last script still
        // answers d.
        bridge.request( "GET", "/auth/me", null, "" );
        bridge.request( "GET", "/auth/me", null, "x".repeat( 257 ) );
        shadowOf( Looper.getMainLooper() ).idle();
        assertTrue( lastScript( activity ).contains( "\"d\"" ) );
    }

    @Test
    public void clearTokenEndsTheSession() throws Exception
    {
        TestSupport.signIn( activity, "ann@shop.example", "secret" );
        activity.getSharedPreferences( "synk_mail_sync_state", Context.MODE_PRIVATE ).edit().putBoolean( "initialized", true ).commit();
        bridge.clearToken();
        assertFalse( bridge.hasSession() );
        // Ending the session cancels every pending job.
        assertTrue( activity.getSystemService( JobScheduler.class ).getAllPendingJobs().isEmpty() );
        assertTrue( activity.getSharedPreferences( "synk_mail_sync_state", Context.MODE_PRIVATE ).getAll().isEmpty() );
    }

    @Test
    public void preferencesVibrationAndPermission()
    {
        bridge.setNotificationPreferences( true, false );
        assertEquals( "{\"showPreview\":true,\"quietHours\":false}", bridge.getNotificationPreferences() );

        // The text pattern is parsed into a timing array that starts with a 0 delay; neither the x
        // nor the 500 passes through as given.
        bridge.vibrate( "50,x,500" );
        assertArrayEquals( new long[]{ 0, 50, 8, 200 }, shadowOf( activity.getSystemService( Vibrator.class ) ).getPattern() );

        bridge.requestNotifications();
        shadowOf( Looper.getMainLooper() ).idle();
        // Without the permission, POST_NOTIFICATIONS is requested with code 9041.
        assertEquals( 9041, shadowOf( activity ).getLastRequestedPermission().requestCode );
        assertArrayEquals( new String[]{ Manifest.permission.POST_NOTIFICATIONS },
                shadowOf( activity ).getLastRequestedPermission().requestedPermissions );
        final Object asked = shadowOf( activity ).getLastRequestedPermission();
        shadowOf( activity ).grantPermissions( Manifest.permission.POST_NOTIFICATIONS );
        bridge.requestNotifications();
        shadowOf( Looper.getMainLooper() ).idle();
        // Once the permission is granted, another call makes no request, so the last recorded one
        // is unchanged.
        assertSame( asked, shadowOf( activity ).getLastRequestedPermission() );
    }

    @Test
    public void apiClientValidatesPathsMethodsQueriesAndSizes() throws Exception
    {
        // Each row is a method, a path and the expected detail. The rows cover an unsupported
        // verb, and paths with a leading double slash, dot-dot, encoded dots, a backslash or a
        // fragment. They also cover POST where it is not taken, an unknown folder or sort, limits
        // of 0 or 201, a repeated limit, a query on a single message, an empty or extra push-token
        // parameter, and a 4,200-character query.
        for( final String[] call : new String[][]{
                { "PUT", "/auth/me", "Unsupported API method" },
                { "GET", "//host/x", "Invalid API path" },
                { "GET", "/messages/../auth/me", "Invalid API path" },
                { "GET", "/messages/%2e%2e", "Invalid API path" },
                { "GET", "/auth/me\\x", "Invalid API path" },
                { "GET", "/auth/me#frag", "Invalid API path" },
                { "POST", "/auth/me", "Unsupported API request" },
                { "GET", "/messages?folder=junk", "Unsupported API request" },
                { "GET", "/messages?limit=201", "Unsupported API request" },
                { "GET", "/messages?limit=0", "Unsupported API request" },
                { "GET", "/messages?limit=5&limit=6", "Unsupported API request" },
                { "GET", "/messages?sort=asc", "Unsupported API request" },
                { "GET", "/messages/a?x=1", "Unsupported API request" },
                { "POST", "/domains/verify", "Unsupported API request" },
                { "DELETE", "/push/tokens?token=", "Unsupported API request" },
                { "DELETE", "/push/tokens?token=a&b=c", "Unsupported API request" },
                { "GET", "/auth/me?" + "q=".repeat( 2100 ), "Invalid API query" } } )
            assertEquals( call[ 0 ] + " " + call[ 1 ], call[ 2 ], ApiClient.request( call[ 0 ], call[ 1 ], null, "t" ).detail );
        // A GET that carries a body is refused.
        assertEquals( "Unsupported API request", ApiClient.request( "GET", "/auth/me", "{}", "t" ).detail );
        // One character past 2 MiB, 2,097,153, is too large to send.
        assertEquals( "The request is too large.", ApiClient.request( "POST", "/messages/send", "x".repeat( 2_097_153 ), "t" ).detail );
        // Limit 200 with an encoded search passes the checks and reaches the service, which
        // answers 401 for token t.
        assertEquals( 401, ApiClient.request( "GET", "/messages?folder=all&limit=200&search=a%20b", null, "t" ).code );
        try
        {
            // With length -1, one byte past 8 MiB throws SizeLimitException.
            ApiClient.readBody( new ByteArrayInputStream( new byte[ 8_388_609 ] ), -1 );
            fail();
        }
        catch( final SizeLimitException expected )
        {
        }
        // A body matching its declared length reads as given.
        assertEquals( "ok", ApiClient.readBody( new ByteArrayInputStream( "ok".getBytes() ), 2 ) );
    }

    @Test
    public void refreshIsRefusedOrLosesToAChangedSession() throws Exception
    {
        TestSupport.signIn( activity, "ann@shop.example", "secret" );
        service.expireAccessTokens( "ann@shop.example" );
        final String access = SessionTokenStore.getAccessToken( activity );
        // Rotation is refused for a refresh token other than the stored one, and for an epoch
        // ahead of the current one.
        assertFalse( PushManager.rotateTokens( activity, PushManager.getSessionEpoch( activity ), access, "other", "a", "b" ) );
        assertFalse( PushManager.rotateTokens( activity, PushManager.getSessionEpoch( activity ) + 1, access, SessionTokenStore.getRefreshToken( activity ), "a", "b" ) );
        SessionTokenStore.saveTokens( activity, access, "revoked" );
        // A refresh token the service refuses leaves the 401 as the answer and the stored access
        // token unchanged.
        assertEquals( 401, ApiClient.requestWithRefresh( activity, "GET", "/auth/me", "" ).code );
        assertEquals( access, SessionTokenStore.getAccessToken( activity ) );
    }
}

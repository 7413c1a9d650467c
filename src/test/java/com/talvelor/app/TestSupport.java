/*
 * Helpers shared by the tests. startService starts the local mail server with one account and puts
 * its base URL in the talvelor.api.base system property; the tests call it before building the
 * activity. signIn logs in through ApiClient and hands the tokens to the page's bridge, then
 * drainPush waits on PushManager's executor. idleUntil polls the main looper for results posted by
 * workers. jobParameters and request build framework objects for calls that need them.
 */
package com.talvelor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import app.bridge.ApiClient;
import app.bridge.NativeBridge;
import app.bridge.PushManager;
import mailservice.MailServiceStandIn;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Helpers shared by the tests: the stand-in, waiting on workers, and request objects. */
final class TestSupport
{
    /**
     * Each call overwrites talvelor.api.base, so the server started last is the one the app is
     * pointed at. Callers stop the returned server themselves.
     */
    static MailServiceStandIn startService( final String email, final String password ) throws Exception
    {
        final MailServiceStandIn service = MailServiceStandIn.start();
        service.addAccount( email, password );
        System.setProperty( "talvelor.api.base", service.baseUrl() );
        return service;
    }

    /** Signs in with the stand-in and begins the session through the activity's bridge. */
    static NativeBridge signIn( final MainActivity activity, final String email, final String password ) throws Exception
    {
        // This is the object the activity registered on its WebView under the name AndroidBridge.
        // The cast fails if something of another type was registered there.
        final NativeBridge bridge = (NativeBridge) shadowOf( activity.webView ).getJavascriptInterface( "AndroidBridge" );
        final String credentials = new JSONObject().put( "email", email ).put( "password", password ).toString();
        // The tokens sit in the data object of the login reply. A reply without it makes
        // getJSONObject throw, so a failed login ends the test here.
        final JSONObject tokens = new JSONObject( ApiClient.request( "POST", "/auth/login", credentials, "" ).message ).getJSONObject( "data" );
        bridge.setSession( tokens.getString( "access_token" ), tokens.getString( "refresh_token" ) );
        // Work queued by setSession on PushManager's executor is waited for before the caller goes
        // on.
        drainPush();
        return bridge;
    }

    /** Runs main-thread work until the condition holds; workers post their results there. */
    static void idleUntil( final BooleanSupplier condition ) throws InterruptedException
    {
        // The loop allows up to 1000 rounds with 10 ms sleeps, about 10 s plus idle time, before
        // the test fails.
        for( int i = 0; i < 1000; i++ )
        {
            // Idling comes before the check, so a condition already met is seen in the first round
            // without sleeping.
            shadowOf( Looper.getMainLooper() ).idle();
            if( condition.getAsBoolean() )
                return;
            // The pause gives background threads time to post more results to the main looper.
            Thread.sleep( 10 );
        }
        throw new AssertionError( "condition not reached" );
    }

    static void drainPush() throws Exception
    {
        // get() returns once the empty task has run. On a single-thread executor, every task
        // submitted before it has then finished too.
        PushManager.EXECUTOR.submit( () -> { } ).get();
    }

    static String lastScript( final MainActivity activity )
    {
        // String.valueOf turns a missing script (null) into the text null instead of throwing.
        return String.valueOf( ( (ShadowWebView) shadowOf( activity.webView ) ).getLastEvaluatedJavascript() );
    }

    static JobParameters jobParameters( final int jobId ) throws Exception
    {
        // allocateInstance runs no constructor, so every field of the new JobParameters keeps its
        // default (null, 0, false). Only jobId is then set, by reflection.
        final Field unsafeField = Class.forName( "sun.misc.Unsafe" ).getDeclaredField( "theUnsafe" );
        unsafeField.setAccessible( true );
        final Object unsafe = unsafeField.get( null );
        final JobParameters parameters = (JobParameters) unsafe.getClass()
                .getMethod( "allocateInstance", Class.class ).invoke( unsafe, JobParameters.class );
        ReflectionHelpers.setField( parameters, "jobId", jobId );
        return parameters;
    }

    static WebResourceRequest request( final String url )
    {
        // This is a main-frame GET with no headers, no redirect and no gesture. It is enough for
        // shouldInterceptRequest to act on the URL.
        return new WebResourceRequest()
        {
            public Uri getUrl() { return Uri.parse( url ); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}

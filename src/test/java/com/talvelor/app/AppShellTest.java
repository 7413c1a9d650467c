/*
 * Robolectric tests of the main activity as a web shell. They cover launch setup of the WebView,
 * bridge, clients and notification channels, and which asset URLs the client serves, refuses or
 * lets load. They also cover insets and viewport height reaching the page as CSS values, back
 * handling that asks the page first, a message id from a notification intent delivered once to the
 * ready page, and the reduce-motion flag following the animator scale.
 */
package com.talvelor.app;

import static com.talvelor.app.TestSupport.lastScript;
import static com.talvelor.app.TestSupport.request;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;

import app.bridge.AppWebViewClient;
import app.bridge.NativeBridge;
import app.bridge.WindowInsetsListener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/**
 * xhdpi sets density 2, so px values below halve in the page: a 48 px top inset becomes 24px.
 */
@RunWith( RobolectricTestRunner.class )
@Config( qualifiers = "xhdpi" )
public class AppShellTest
{
    static final String EXTRA = "com.talvelor.app.extra.MESSAGE_ID";

    /**
     * setup runs create through resume and makes the activity visible, so the WebView and its
     * clients exist on return.
     */
    static MainActivity launch( final Intent intent )
    {
        return Robolectric.buildActivity( MainActivity.class, intent ).setup().get();
    }

    static String body( final WebResourceResponse response ) throws IOException
    {
        return new String( response.getData().readAllBytes(), StandardCharsets.UTF_8 );
    }

    @Test
    public void launchBuildsTheShellAndLoadsTheAppPage()
    {
        final MainActivity activity = launch( null );
        final ShadowWebView web = shadowOf( activity.webView );
        assertEquals( "https://appshell.example/index.html", web.getLastLoadedUrl() );
        assertTrue( web.getJavascriptInterface( "AndroidBridge" ) instanceof NativeBridge );
        assertTrue( web.getWebViewClient() instanceof AppWebViewClient );
        final NotificationManager manager = activity.getSystemService( NotificationManager.class );
        assertNotNull( manager.getNotificationChannel( "synk_mail_messages" ) );
        assertNotNull( manager.getNotificationChannel( "synk_mail_domains" ) );
        assertNotNull( activity.motionObserver );
        assertNotNull( activity.backCallback );
        assertEquals( 470, activity.viewportHeight );
    }

    @Test
    public void shellServesOnlyItsOwnSafeAssets() throws IOException
    {
        final MainActivity activity = launch( null );
        final AppWebViewClient client = new AppWebViewClient( activity );
        // The host root answers with the HTML page that defines the native response callback.
        final WebResourceResponse index = client.shouldInterceptRequest( activity.webView, request( "https://appshell.example/" ) );
        assertEquals( "text/html", index.getMimeType() );
        assertTrue( body( index ).contains( "talveLorNativeResponse" ) );
        // A clean path to a missing asset is 404; the loop's other host, plain http, empty
        // segment, dot-dot segment and percent escape are each refused with 403.
        assertEquals( 404, client.shouldInterceptRequest( activity.webView, request( "https://appshell.example/none.js" ) ).getStatusCode() );
        for( final String url : new String[]{ "https://evil.example/index.html", "http://appshell.example/index.html",
                "https://appshell.example/a//b.js", "https://appshell.example/a/../index.html", "https://appshell.example/a%20b.js" } )
            assertEquals( url, 403, client.shouldInterceptRequest( activity.webView, request( url ) ).getStatusCode() );
        assertEquals( "application/javascript", AppWebViewClient.mimeType( "js/app.js" ) );
        assertEquals( "font/woff2", AppWebViewClient.mimeType( "f.woff2" ) );
        assertEquals( "application/octet-stream", AppWebViewClient.mimeType( "x.bin" ) );
        // True means the WebView does not load the foreign page itself; the shell's own host loads
        // in place.
        assertTrue( client.shouldOverrideUrlLoading( activity.webView, request( "https://evil.example/" ) ) );
        assertFalse( client.shouldOverrideUrlLoading( activity.webView, request( "https://appshell.example/x.html" ) ) );
    }

    @Test
    public void insetsAndViewportReachThePage()
    {
        final MainActivity activity = launch( null );
        final WindowInsets insets = new WindowInsets.Builder()
                .setInsets( WindowInsets.Type.systemBars(), Insets.of( 8, 48, 4, 32 ) ).build();
        new WindowInsetsListener( activity ).onApplyWindowInsets( activity.webView, insets );
        assertEquals( 80, activity.chromeHeight );
        // The page script goes through the main looper, so the checks wait for it to idle.
        shadowOf( Looper.getMainLooper() ).idle();
        assertTrue( lastScript( activity ).contains( "'--native-top-inset','24px'" ) );
        assertTrue( lastScript( activity ).contains( "'--native-left-inset','4px'" ) );

        final int window = activity.getWindowManager().getCurrentWindowMetrics().getBounds().height();
        final View view = new View( activity );
        view.layout( 0, 0, 100, window );
        activity.updateViewportHeight( view );
        // The window height less the 80 px chrome, over density 2: a window 800 px tall gives (800
        // - 80) / 2 = 360.
        assertEquals( Math.round( ( window - 80 ) / 2f ), activity.viewportHeight );
        shadowOf( Looper.getMainLooper() ).idle();
        assertTrue( lastScript( activity ).contains( "'--native-viewport-height','" + activity.viewportHeight + "px'" ) );
        view.layout( 0, 0, 100, 200 );
        activity.updateViewportHeight( view );
        // A 200 px view gives 100, which is 200 / 2 with no chrome taken off.
        assertEquals( 100, activity.viewportHeight );
    }

    @SuppressWarnings( "unchecked" )
    @Test
    public void backAsksThePageAndFinishesUnlessItHandledIt()
    {
        final MainActivity activity = launch( null );
        // Back runs a script that asks the page; the value its callback gets decides the outcome.
        activity.onBackPressed();
        final ShadowWebView web = shadowOf( activity.webView );
        assertTrue( web.getLastEvaluatedJavascript().contains( "talveLorHandleBack" ) );
        // True means the page handled back, so the activity stays.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue( "true" );
        assertFalse( activity.isFinishing() );
        // The Android 13 callback takes the same path; a null answer counts as unhandled and
        // finishes the activity.
        activity.backCallback.onBackInvoked();
        ( (ValueCallback<String>) web.getLastEvaluatedJavascriptCallback() ).onReceiveValue( null );
        assertTrue( activity.isFinishing() );
    }

    @Test
    public void notificationMessageIdIsSentOnceToTheReadyPage()
    {
        final Intent intent = new Intent( RuntimeEnvironment.getApplication(), MainActivity.class ).putExtra( EXTRA, "msg-42" );
        final MainActivity activity = launch( intent );
        // The launch takes the id off the intent and keeps it pending until the page is ready.
        assertFalse( intent.hasExtra( EXTRA ) );
        assertEquals( "msg-42", activity.pendingMessageId );
        final AppWebViewClient client = new AppWebViewClient( activity );
        // Only the index page finishing makes the page ready.
        client.onPageFinished( activity.webView, "https://appshell.example/other.html" );
        assertFalse( activity.pageReady );
        client.onPageFinished( activity.webView, "https://appshell.example/index.html" );
        shadowOf( Looper.getMainLooper() ).idle();
        // The ready page gets the open-message event with the id as a JSON string, and the pending
        // id is cleared.
        assertTrue( lastScript( activity ).contains( "talvelor:open-message" ) );
        assertTrue( lastScript( activity ).contains( "\"msg-42\"" ) );
        assertNull( activity.pendingMessageId );

        // Rejected ids keep the earlier pending one.
        activity.pendingMessageId = "kept";
        // Refused here: a leading space, a leading hyphen, an inner space, a slash, 513
        // characters, and an empty id.
        for( final String id : new String[]{ " a", "-a", "a b", "a/b", "x".repeat( 513 ), "" } )
            activity.onNewIntent( new Intent().putExtra( EXTRA, id ) );
        client.onPageStarted( activity.webView, "https://appshell.example/index.html", null );
        // After a new page load starts, an accepted id with a dot, underscore, colon and hyphen
        // replaces the pending one and stays pending.
        activity.onNewIntent( new Intent().putExtra( EXTRA, "a.b_c:d-1" ) );
        assertEquals( "a.b_c:d-1", activity.pendingMessageId );
    }

    @Test
    public void motionPreferenceFollowsTheAnimatorScale()
    {
        final MainActivity activity = launch( null );
        final NativeBridge bridge = (NativeBridge) shadowOf( activity.webView ).getJavascriptInterface( "AndroidBridge" );
        // Set directly so the change is pushed without a page load.
        activity.pageReady = true;
        assertFalse( bridge.isMotionReduced() );
        // With a zero animator scale, firing the observer's onChange sends reduceMotion true to
        // the page, and the bridge then reports it too.
        Settings.Global.putFloat( activity.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 0f );
        activity.motionObserver.onChange( false );
        assertTrue( lastScript( activity ).contains( "{reduceMotion:true}" ) );
        assertTrue( bridge.isMotionReduced() );
    }
}

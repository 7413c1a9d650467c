package com.talvelor.app;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import mailservice.MailServiceStandIn;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as README says: MainActivity under Robolectric, pointed at the mail service
 * stand-in, and prints the URL it loads and the page that the shell serves for it. Its name keeps
 * it out of the test run.
 */
@RunWith( RobolectricTestRunner.class )
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        final MailServiceStandIn service = TestSupport.startService( "demo@talvelor.example", "demo" );
        service.deliver( "demo@talvelor.example", "Talvelor", "Welcome to Postbox", "Your inbox is ready.", false );
        final MainActivity activity = Robolectric.buildActivity( MainActivity.class ).setup().get();
        final String url = shadowOf( activity.webView ).getLastLoadedUrl();
        final WebResourceResponse page = shadowOf( activity.webView ).getWebViewClient()
                .shouldInterceptRequest( activity.webView, TestSupport.request( url ) );
        System.out.println( "Mail service stand-in: " + service.baseUrl() + " (sign in as demo@talvelor.example / demo)" );
        System.out.println( "Loaded URL: " + url );
        System.out.println( "Served by the shell (" + page.getMimeType() + "):" );
        System.out.println( new String( page.getData().readAllBytes(), StandardCharsets.UTF_8 ) );
        service.stop();
    }
}

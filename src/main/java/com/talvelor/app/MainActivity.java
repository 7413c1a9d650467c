/*
 * Hosts the mail web app in a single WebView and bridges it to the platform. onCreate configures
 * the WebView, exposes NativeBridge as "AndroidBridge", creates the two notification channels and,
 * when signed in, starts the urgent sync and push registration. Native state reaches the page
 * through injected script: insets and viewport height as CSS variables, a pending message id as an
 * open-message event, and the animation setting as a motion-preference event. The last two are
 * sent only while pageReady is true, and onDestroy unregisters the observers and releases the
 * WebView and worker pool.
 */
package com.talvelor.app;

import tasks.ScriptRunnable;

import text.StringUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowInsetsController;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.datastore.preferences.protobuf.SessionTokenStore;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import app.bridge.AppWebViewClient;
import app.bridge.BackCompat;
import app.bridge.BackInvokedHandler;
import app.bridge.BackResultCallback;
import app.bridge.ContentChangeObserver;
import app.bridge.LayoutResizeListener;
import app.bridge.MainActivityTask;
import app.bridge.NativeBridge;
import app.bridge.PushManager;
import app.bridge.SystemBarsCompat;
import app.bridge.UpdateManager;
import app.bridge.WindowInsetsListener;

public final class MainActivity extends Activity
{
    public static final int UNSET = 0;

    /**
     * Four fixed threads and a 16-slot queue. With AbortPolicy, a task arriving while 4 run and 16
     * wait makes execute throw RejectedExecutionException instead of blocking.
     */
    public final ThreadPoolExecutor workerPool = new ThreadPoolExecutor(
            4,
            4,
            0L,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>( 16 ),
            new ThreadPoolExecutor.AbortPolicy() );
    public WebView webView;
    public String pendingMessageId;
    public int topInset;
    public int bottomInset;
    public int leftInset;
    public int rightInset;
    public int chromeHeight;
    /**
     * Kept in density-independent units, never below 1, and compared before each push so an
     * unchanged height sends no script.
     */
    public int viewportHeight;
    public int fallbackHeight;
    public boolean pageReady;
    public BackInvokedHandler backCallback;
    public ContentChangeObserver motionObserver;

    @SuppressLint( "SetJavaScriptEnabled" )
    @Override
    public void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // A launch message id is read before the page exists and is only sent once the page is
        // ready.
        extractMessageId( getIntent() );
        final float density = getResources().getDisplayMetrics().density;
        // Example: 2400 pixels at density 3.0 gives a starting viewport of 800.
        viewportHeight = Math.max( 1, Math.round( getResources().getDisplayMetrics().heightPixels / density ) );
        webView = new WebView( this );
        webView.setBackgroundColor( Color.WHITE );
        webView.setOverScrollMode( View.OVER_SCROLL_NEVER );
        webView.setImportantForAccessibility( View.IMPORTANT_FOR_ACCESSIBILITY_YES );
        webView.setOnApplyWindowInsetsListener( new WindowInsetsListener( this ) );
        webView.addOnLayoutChangeListener( new LayoutResizeListener( this ) );
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled( true );
        settings.setDomStorageEnabled( true );
        // Content and file access and mixed content stay off, and scripts cannot open windows on
        // their own.
        settings.setAllowContentAccess( false );
        settings.setAllowFileAccess( false );
        settings.setMixedContentMode( WebSettings.MIXED_CONTENT_NEVER_ALLOW );
        settings.setMediaPlaybackRequiresUserGesture( true );
        settings.setJavaScriptCanOpenWindowsAutomatically( false );
        settings.setSafeBrowsingEnabled( true );
        settings.setSupportZoom( true );
        settings.setBuiltInZoomControls( true );
        settings.setDisplayZoomControls( false );
        final Configuration configuration = getResources().getConfiguration();
        // System font scale as a percentage, clamped to 85 through 300: 1.3 gives 130, 0.8 gives
        // 85 and 3.5 gives 300.
        settings.setTextZoom( Math.max( 85, Math.min( 300, Math.round( configuration.fontScale * 100f ) ) ) );
        webView.setWebViewClient( new AppWebViewClient( this ) );
        webView.addJavascriptInterface( new NativeBridge( this, this ), "AndroidBridge" );

        final NotificationManager notifications = getSystemService( NotificationManager.class );
        final NotificationChannel messages = new NotificationChannel(
                "synk_mail_messages",
                "New mail",
                NotificationManager.IMPORTANCE_HIGH );
        messages.setDescription( "New message alerts for every connected merchant mailbox" );
        final NotificationChannel domains = new NotificationChannel(
                "synk_mail_domains",
                "Domain health",
                NotificationManager.IMPORTANCE_HIGH );
        domains.setDescription( "Alerts when a merchant mail domain disconnects" );
        // Creating a channel id that already exists leaves its importance and the user's settings
        // as they are, so this runs on every launch.
        notifications.createNotificationChannel( messages );
        notifications.createNotificationChannel( domains );
        // The urgent one-shot sync and push registration start only while the access token is non-blank.
        if( !StringUtils.isBlank( SessionTokenStore.getAccessToken( this ) ) )
        {
            MailSyncJobService.scheduleJobs( this, true );
            PushManager.enableRegistration( this );
        }
        webView.loadUrl( "https://appshell.example/index.html" );
        setContentView( webView );
        // Bar colours are set only below API 35. Light bar icons are requested on every version,
        // through the insets controller from API 30 and legacy flags before that.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM )
        {
            getWindow().setStatusBarColor( Color.WHITE );
            getWindow().setNavigationBarColor( Color.WHITE );
        }
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R )
        {
            final WindowInsetsController controller = getWindow().getInsetsController();
            if( controller != null )
                SystemBarsCompat.setLightSystemBars( controller );
        }
        else
            getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                    View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR );
        // If registration throws SecurityException, motionObserver stays null and onDestroy has
        // nothing to unregister.
        final ContentChangeObserver observer = new ContentChangeObserver( this, new Handler( Looper.getMainLooper() ) );
        try
        {
            getContentResolver().registerContentObserver(
                    Settings.Global.getUriFor( Settings.Global.ANIMATOR_DURATION_SCALE ), false, observer );
            motionObserver = observer;
        }
        catch( final SecurityException ignored )
        {
        }
        webView.requestApplyInsets();
        // The back callback is registered only from API 33; older versions reach onBackPressed.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
        {
            backCallback = new BackInvokedHandler( this );
            BackCompat.registerBackCallback(
                    getOnBackInvokedDispatcher(),
                    backCallback
            );
        }
        webView.postDelayed( new MainActivityTask( this, 0 ), 2_500L );
    }

    @Override
    public void onNewIntent( final Intent intent )
    {
        super.onNewIntent( intent );
        // setIntent makes getIntent return this newer intent. The id is then sent at once if the
        // page is ready, otherwise kept pending.
        setIntent( intent );
        extractMessageId( intent );
        dispatchPendingMessage();
    }

    /**
     * Takes the message-id extra once: it is removed from the intent whenever present, even if the
     * value is then rejected. A value is kept only if it is non-blank, at most 512 characters,
     * untrimmed-equal, starts with a letter or digit, then uses only letters, digits, '.', '_',
     * ':' and '-', and holds no control character. Example: "msg-42" is kept, while " msg-42" and
     * "_42" are not. A rejected value leaves any earlier pending id in place.
     */
    public void extractMessageId( final Intent intent )
    {
        if( intent == null )
            return;
        String messageId = null;
        boolean remove = false;
        // A RuntimeException while reading the extras leaves messageId null, and the finally block
        // still tries the removal.
        try
        {
            if( intent.hasExtra( "com.talvelor.app.extra.MESSAGE_ID" ) )
            {
                remove = true;
                messageId = intent.getStringExtra( "com.talvelor.app.extra.MESSAGE_ID" );
            }
        }
        catch( final RuntimeException ignored )
        {
        }
        finally
        {
            if( remove )
                try
                {
                    intent.removeExtra( "com.talvelor.app.extra.MESSAGE_ID" );
                }
                catch( final RuntimeException ignored )
                {
                }
        }
        if( !StringUtils.isBlank( messageId ) && messageId.length() <= 512 && messageId.equals( messageId.trim() ) &&
                messageId.matches( "[A-Za-z0-9][A-Za-z0-9._:-]*" ) )
        {
            boolean valid = true;
            for( int index = 0; index < messageId.length(); index++ )
                if( Character.isISOControl( messageId.charAt( index ) ) )
                {
                    valid = false;
                    break;
                }
            if( valid )
                pendingMessageId = messageId;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Re-sends the animation setting on every resume, so a change made while paused reaches
        // the page.
        dispatchMotionPreference();
        // A saved APK path: a missing file clears the record, an existing file is installed only
        // once the app may request installs, and otherwise the path stays for a later resume.
        final String pendingApk = getSharedPreferences( "synk_mail_updates", MODE_PRIVATE ).getString( "pending_apk", "" );
        if( !StringUtils.isBlank( pendingApk ) )
        {
            final File apk = new File( pendingApk );
            if( !apk.isFile() )
                UpdateManager.clearPendingApk( this );
            else if( getPackageManager().canRequestPackageInstalls() )
                UpdateManager.installApk( this, apk );
        }
    }

    /**
     * Sets the four insets and the viewport height as CSS custom properties. On the next animation
     * frame it scrolls a focused input or textarea to the centre so it stays in view when the
     * viewport shrinks. The script is posted to the WebView's queue, not evaluated inline.
     */
    public void pushInsetsToWeb()
    {
        if( webView == null )
            return;
        final String script = "(function(){"
                + "document.documentElement.style.setProperty('--native-top-inset','" + topInset + "px');"
                + "document.documentElement.style.setProperty('--native-right-inset','" + rightInset + "px');"
                + "document.documentElement.style.setProperty('--native-bottom-inset','" + bottomInset + "px');"
                + "document.documentElement.style.setProperty('--native-left-inset','" + leftInset + "px');"
                + "document.documentElement.style.setProperty('--native-viewport-height','" + viewportHeight + "px');"
                + "var active=document.activeElement;"
                + "if(active&&(active.tagName==='INPUT'||active.tagName==='TEXTAREA')){"
                + "requestAnimationFrame(function(){active.scrollIntoView({block:'center',inline:'nearest'});});"
                + "}"
                + "})();";
        webView.post( new ScriptRunnable( 6, this, script ) );
    }

    /**
     * Takes the smaller positive of the view's and root view's heights, caps it by the usable
     * height minus chromeHeight, converts to dp and pushes only on change. Example: view 2000 px,
     * root 2200 px, window 2400 px, chromeHeight 150 and density 2.5 give min(2000, 2250) = 2000
     * px, so 800.
     */
    public void updateViewportHeight( final View source )
    {
        final int directHeight = source.getHeight();
        final View root = source.getRootView();
        final int rootHeight = root == null ? 0 : root.getHeight();
        int measured = directHeight <= 0 ? rootHeight : rootHeight <= 0 ? directHeight :
                Math.min( directHeight, rootHeight );
        // From API 30 the window bounds give the usable height. Before that the root height (or
        // the view's) minus chromeHeight is used, further capped by fallbackHeight when that is
        // positive.
        int available = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? Math.max(
                        1,
                        getWindowManager().getCurrentWindowMetrics().getBounds().height() - chromeHeight )
                : Math.max( 1, ( rootHeight > 0 ? rootHeight : directHeight ) - chromeHeight );
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.R )
            available = available <= 0 ? fallbackHeight :
                    fallbackHeight <= 0 ? available : Math.min( available, fallbackHeight );
        measured = measured <= 0 ? available : available <= 0 ? measured : Math.min( measured, available );
        if( measured <= 0 )
            return;
        final float density = getResources().getDisplayMetrics().density;
        final int nextViewport = Math.max( 1, Math.round( measured / density ) );
        if( viewportHeight == nextViewport )
            return;
        viewportHeight = nextViewport;
        pushInsetsToWeb();
    }

    @Override
    public void onBackPressed()
    {
        if( webView == null )
        {
            finish();
            return;
        }
        // The page decides whether it handled the back press; without a handler the script
        // evaluates to false, and BackResultCallback receives the result.
        webView.evaluateJavascript(
                "window.talveLorHandleBack ? window.talveLorHandleBack() : false",
                new BackResultCallback( this ) );
    }

    public void dispatchPendingMessage()
    {
        if( !pageReady || webView == null || pendingMessageId == null )
            return;
        // The id is cleared before the script runs, so each id is dispatched once.
        // JSONObject.quote turns it into a quoted, escaped JavaScript string literal, and the page
        // gets it both as a global and as the event detail.
        final String messageId = pendingMessageId;
        pendingMessageId = null;
        final String quoted = JSONObject.quote( messageId );
        webView.evaluateJavascript(
                "window.talveLorPendingMessageId=" + quoted
                        + ";window.dispatchEvent(new CustomEvent('talvelor:open-message',"
                        + "{detail:{messageId:" + quoted + "}}));",
                null );
    }

    public void dispatchMotionPreference()
    {
        if( !pageReady || webView == null )
            return;
        boolean reduceMotion = false;
        try
        {
            // An animator duration scale of exactly 0 means animations are off. An unset value
            // defaults to 1, which means no reduction.
            reduceMotion = Settings.Global.getFloat(
                    getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE,
                    1f ) == 0f;
        }
        catch( final SecurityException ignored )
        {
        }
        webView.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('talvelor:motion-preference',"
                        + "{detail:{reduceMotion:" + reduceMotion + "}}));",
                null );
    }

    @Override
    public void onDestroy()
    {
        if( motionObserver != null )
        {
            getContentResolver().unregisterContentObserver( motionObserver );
            motionObserver = null;
        }
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backCallback != null )
        {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(
                    backCallback
            );
            backCallback = null;
        }
        if( webView != null )
        {
            // The bridge is removed before destroy, so it is gone during teardown.
            webView.removeJavascriptInterface( "AndroidBridge" );
            webView.destroy();
            webView = null;
        }
        // shutdownNow interrupts running workers and drops queued tasks.
        workerPool.shutdownNow();
        super.onDestroy();
    }

}

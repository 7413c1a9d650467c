/*
 * Runs mail sync as a JobScheduler job. onStartJob ties each job id to a JobSession stamped with
 * the current push session epoch and hands a MailSyncRunnable to that session's executor. runSync
 * fetches the inbox and domain lists, and syncMessages and syncDomains compare them with state
 * saved in SharedPreferences to raise new-mail and domain-disconnected alerts. Each loop step and
 * each save rechecks isSessionCurrent, so a sign-out, an epoch change or an interrupt stops a run
 * before it saves or notifies.
 */
package com.talvelor.app;

import app.notification.NotifyUtils;

import text.StringUtils;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.datastore.preferences.protobuf.SessionTokenStore;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.bridge.ApiClient;
import app.bridge.JobSession;
import app.bridge.MailSyncRunnable;
import app.bridge.NativeResult;
import app.bridge.PushManager;
import app.mail.net.MailTaskRunnable;

public final class MailSyncJobService extends JobService
{
    public static final int UNSET = 0;
    /**
     * Private preferences file holding the seen message ids, the "initialized" flag and the
     * per-domain status JSON between runs.
     */
    private static final String SYNC_PREFS = "synk_mail_sync_state";

    /**
     * One live session per job id, read and written from the main thread and the job's worker
     * threads.
     */
    public final ConcurrentHashMap<Integer, JobSession> runningJobs = new ConcurrentHashMap<>();

    @Override
    public boolean onStartJob( final JobParameters parameters )
    {
        // Returning false tells JobScheduler no work is pending, so a signed-out run ends at once.
        if( StringUtils.isBlank( SessionTokenStore.getAccessToken( this ) ) )
            return false;
        final long sessionId = PushManager.getSessionEpoch( this );
        final int jobId = parameters.getJobId();
        final JobSession session = new JobSession( sessionId );
        // A restarted job id replaces its older session, and the old session is cancelled so two
        // runs of the same id do not overlap.
        final JobSession previous = runningJobs.put( jobId, session );
        if( previous != null )
            previous.cancel();
        try
        {
            // Returning true below tells JobScheduler the work goes on in the background, and the
            // job stays open until jobFinished is called for it.
            session.executor.execute( new MailSyncRunnable( this, sessionId, session, jobId, parameters ) );
        }
        catch( final RuntimeException e )
        {
            // If the executor refuses the task, the two-argument remove drops the entry only while
            // it still maps to this session, so a newer session is never evicted.
            runningJobs.remove( jobId, session );
            session.cancel();
            return false;
        }
        return true;
    }

    @Override
    public boolean onStopJob( final JobParameters parameters )
    {
        final int jobId = parameters.getJobId();
        final JobSession session = runningJobs.get( jobId );
        if( session == null )
            return false;
        synchronized( session )
        {
            // The conditional remove under the session lock returns false once the entry has been
            // replaced or already removed, and then no retry is requested.
            if( !runningJobs.remove( jobId, session ) )
                return false;
            session.cancel();
            // True asks JobScheduler to retry, but only for a run of the current epoch while
            // the access token is still non-blank.
            return session.startId == PushManager.getSessionEpoch( this ) && !StringUtils.isBlank( SessionTokenStore.getAccessToken( this ) );
        }
    }

    @Override
    public void onDestroy()
    {
        for( final JobSession session : runningJobs.values() )
            session.cancel();
        runningJobs.clear();
        super.onDestroy();
    }

    /**
     * A run stays valid only while its thread is not interrupted, the epoch has not moved and
     * the access token is non-blank.
     */
    public final boolean isSessionCurrent( final long expectedSessionId )
    {
        return !Thread.currentThread().isInterrupted()
                && expectedSessionId == PushManager.getSessionEpoch( this )
                && !StringUtils.isBlank( SessionTokenStore.getAccessToken( this ) );
    }

    /**
     * Returns false only when the inbox request gives a non-2xx status other than 401, or when
     * parsing or syncing throws. A 401 on either request, a stale session and success all return
     * true. Example: inbox 200 and domains 503 syncs messages, skips domains and returns true.
     */
    public final boolean runSync( final long expectedSessionId )
    {
        final NativeResult messages = ApiClient.requestWithRefresh( this, "GET", "/messages?folder=inbox&limit=100", "" );
        // 401 is tested before the 2xx range so an unauthorized reply unregisters push for this
        // epoch instead of counting as a plain failure.
        if( messages.code == 401 )
        {
            PushManager.unregister( getApplicationContext(), expectedSessionId, true );
            return true;
        }
        if( messages.code < 200 || messages.code >= 300 )
            return false;
        if( !isSessionCurrent( expectedSessionId ) )
            return true;

        // The domains request is sent only after the inbox answered 2xx and the session is still
        // current.
        final NativeResult domains = ApiClient.requestWithRefresh( this, "GET", "/domains", "" );
        if( domains.code == 401 )
        {
            PushManager.unregister( getApplicationContext(), expectedSessionId, true );
            return true;
        }
        if( !isSessionCurrent( expectedSessionId ) )
            return true;
        final SharedPreferences preferences = getSharedPreferences( SYNC_PREFS, MODE_PRIVATE );
        // Any exception from parsing, including a null or non-JSON body, ends in false.
        try
        {
            syncMessages( preferences, parseItems( messages.message, "messages" ), expectedSessionId );
            if( domains.code >= 200 && domains.code < 300 )
                syncDomains( preferences, parseItems( domains.message, "domains" ), expectedSessionId );
        }
        catch( Exception ignored )
        {
            return false;
        }
        return true;
    }

    /**
     * The first run only records a baseline without notifying. After that, an id that is new and
     * not marked read gets a notification. The saved set is replaced by this run's ids, so ids
     * absent from the page drop out. Example: saved {a, b}, page [b, c unread] notifies c and
     * saves {b, c}.
     */
    public final void syncMessages( final SharedPreferences preferences, final JSONArray messages, final long expectedSessionId )
            throws JSONException
    {
        final Set<String> oldIds = new HashSet<>( preferences.getStringSet( "message_ids", Collections.emptySet() ) );
        final Set<String> currentIds = new HashSet<>();
        final boolean initialized = preferences.getBoolean( "initialized", false );
        // At most 250 entries are examined; later ones are neither notified nor saved.
        final int count = Math.min( messages.length(), 250 );
        for( int i = 0; i < count; i++ )
        {
            // Leaving before the save below keeps a stale run from overwriting state, so the next
            // current run compares against the old set.
            if( !isSessionCurrent( expectedSessionId ) )
                return;
            final JSONObject item = messages.getJSONObject( i );
            final String id = item.optString( "id" );
            // Blank ids and ids longer than 512 characters are skipped and never saved.
            if( StringUtils.isBlank( id ) || id.length() > 512 )
                continue;
            currentIds.add( id );
            if( initialized && !oldIds.contains( id ) && !item.optBoolean( "is_read", false ) )
            {
                final String title = item.optString( "sender", "New message" );
                final String body = item.optString( "subject", "(No subject)" );
                // During quiet hours the id is still saved, so that message is not alerted on a
                // later run.
                if( !NotifyUtils.isQuietHours( this ) )
                    PushManager.runIfSessionCurrent( this, expectedSessionId, () ->
                            NotifyUtils.showEmailNotification( this, id, title, body ) );
            }
        }
        if( !isSessionCurrent( expectedSessionId ) )
            return;
        preferences.edit()
                .putStringSet( "message_ids", currentIds )
                .putBoolean( "initialized", true )
                .apply();
    }

    /**
     * Alerts only on a change into "disconnected" from a saved status that is non-blank and
     * different. Example: saved "connected", now "disconnected" alerts once; the next run sees
     * saved "disconnected" and stays silent. A domain seen for the first time has no saved status
     * and does not alert.
     */
    public final void syncDomains( final SharedPreferences preferences, final JSONArray domains, final long expectedSessionId )
            throws JSONException
    {
        final JSONObject oldStates = new JSONObject( preferences.getString( "domain_states", "{}" ) );
        final JSONObject currentStates = new JSONObject();
        // Only the first 200 domains are processed; saved states are replaced by this run's, so
        // domains no longer listed are forgotten.
        final int count = Math.min( domains.length(), 200 );
        for( int i = 0; i < count; i++ )
        {
            if( !isSessionCurrent( expectedSessionId ) )
                return;
            final JSONObject domain = domains.getJSONObject( i );
            final String id = domain.optString( "id" );
            if( StringUtils.isBlank( id ) || id.length() > 512 )
                continue;
            final String name = domain.optString( "name", "Mail domain" );
            final String status = domain.optString( "status" );
            currentStates.put( id, status );
            final String previous = oldStates.optString( id );
            if( !StringUtils.isBlank( previous ) && !"disconnected".equals( previous ) && "disconnected".equals( status )
                    && !NotifyUtils.isQuietHours( this ) )
                PushManager.runIfSessionCurrent( this, expectedSessionId,
                        new MailTaskRunnable( this, id, name, 2 ) );
        }
        if( !isSessionCurrent( expectedSessionId ) )
            return;
        preferences.edit().putString( "domain_states", currentStates.toString() ).apply();
    }

    // Accepts a bare array, or an object holding the array under "data", the given name or "items".
    public static JSONArray parseItems( final String body, final String arrayName ) throws JSONException
    {
        // Example: {"data":{"messages":[...]}} with arrayName "messages" yields the inner array,
        // {"items":[...]} yields the items array, and an object with none of these keys yields an
        // empty array. A body starting with neither bracket throws JSONException.
        final String clean = body.trim();
        if( clean.startsWith( "[" ) )
            return new JSONArray( clean );
        final JSONObject root = new JSONObject( clean );
        final Object data = root.opt( "data" );
        if( data instanceof JSONArray )
            return (JSONArray) data;
        // When "data" is an object the named and "items" lookups search inside it; otherwise they
        // search the root.
        final JSONObject dataObject = data instanceof JSONObject ? (JSONObject) data : root;
        final JSONArray named = dataObject.optJSONArray( arrayName );
        if( named != null )
            return named;
        final JSONArray items = dataObject.optJSONArray( "items" );
        return items == null ? new JSONArray() : items;
    }

    /**
     * Does nothing while signed out. Job 4101 runs every 15 minutes (900000 ms) on any network and
     * persists across reboots; the urgent job 4102 waits at least 500 ms and must run by 5 s.
     * Scheduling an existing id replaces that pending job.
     */
    public static void scheduleJobs( final Context context, final boolean urgent )
    {
        if( StringUtils.isBlank( SessionTokenStore.getAccessToken( context ) ) )
            return;
        final JobScheduler scheduler = context.getSystemService( JobScheduler.class );
        final ComponentName service = new ComponentName( context, MailSyncJobService.class );
        scheduler.schedule( new JobInfo.Builder( 4_101, service )
                        .setRequiredNetworkType( JobInfo.NETWORK_TYPE_ANY )
                        .setPeriodic( 15L * 60_000L )
                        .setPersisted( true )
                        .build() );
        if( urgent )
            scheduler.schedule( new JobInfo.Builder( 4_102, service )
                    .setRequiredNetworkType( JobInfo.NETWORK_TYPE_ANY )
                    .setMinimumLatency( 500L )
                    .setOverrideDeadline( 5_000L )
                    .build() );
    }

}

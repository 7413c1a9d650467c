/*
 * Handles push messages and token changes. c turns an incoming message into one email
 * notification. It drops the message when the stored push session is not current, and re-checks
 * the session read at entry under PushManager.LOCK just before showing. d stores a new token and
 * queues a re-registration while registration is allowed and the user is signed in; otherwise it
 * wipes the push state and queues a FirebaseTokenTask. Preference reads and writes that decide
 * these outcomes run while holding PushManager.LOCK.
 */
package com.talvelor.app;

import app.notification.NotifyUtils;

import text.StringUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.os.Bundle;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;
import androidx.datastore.preferences.protobuf.SessionTokenStore;

import com.google.firebase.messaging.FirebaseMessagingService;

import messaging.PushMessage;
import messaging.PushNotification;

import payload.NotificationBundle;

import app.bridge.FirebaseTokenTask;
import app.bridge.PushManager;
import app.bridge.PushRegistrationTask;

public final class SynkFirebaseMessagingService extends FirebaseMessagingService
{
    /**
     * Returns the first non-blank argument, or an empty string when all are blank. Each caller
     * passes a non-blank last value, so their results are never empty.
     */
    public static String firstNonBlank( final String... values )
    {
        for( final String value : values )
            if( !StringUtils.isBlank( value ) )
                return value;
        return "";
    }

    @Override
    public void c( final PushMessage message )
    {
        // Read before any work, so a session change during processing is caught by the second
        // check below.
        final long sessionId = PushManager.getSessionEpoch( this );
        final Context appContext = getApplicationContext();
        final boolean sessionValid;
        synchronized( PushManager.LOCK )
        {
            final SharedPreferences preferences = PushManager.getPushPreferences( appContext );
            sessionValid = PushManager.isEpochCurrent( appContext, preferences,
                    preferences.getLong( "session_epoch", 0L ) );
        }
        if( !sessionValid )
            return;
        // Collect the string payload entries, leaving out the transport's own keys.
        if( message.data == null )
        {
            // Built only when the message has no data map yet, and stored back in message.data so
            // later reads reuse it. Values that are not strings are skipped.
            final ArrayMap<String, String> collected = new ArrayMap<>( 0 );
            final BaseBundle source = message.bundle;
            for( final String key : source.keySet() )
            {
                final Object value = source.get( key );
                if( value instanceof String )
                {
                    final String text = (String) value;
                    if( !key.startsWith( "google." ) && !key.startsWith( "gcm." ) && !key.equals( "from" )
                            && !key.equals( "message_type" ) && !key.equals( "collapse_key" ) )
                        collected.put( key, text );
                }
            }
            message.data = collected;
        }
        final SimpleArrayMap<String, String> data = message.data;
        if( message.notification == null )
        {
            final Bundle notificationSource = message.bundle;
            // A notification part is built only when the bundle carries one; otherwise
            // notification stays null and the fallbacks below apply.
            if( NotificationBundle.hasNotification( notificationSource ) )
                message.notification = new PushNotification( new NotificationBundle( notificationSource ) );
        }
        final PushNotification notification = message.notification;
        final String notificationId = data.getOrDefault( "notification_id", null );
        final String messageId = data.getOrDefault( "message_id", null );
        final BaseBundle extras = message.bundle;
        final String rawId = extras.getString( "google.message_id" );
        // Id precedence: data notification_id, data message_id, the bundle's google.message_id,
        // then the bundle's plain message_id, and finally the current nanoTime, so some id is
        // always produced.
        final String id = firstNonBlank(
                notificationId,
                messageId,
                rawId == null ? extras.getString( "message_id" ) : rawId,
                String.valueOf( System.nanoTime() ) );
        // Title and body prefer the sender and subject keys, then generic title and body keys,
        // then the notification part, then fixed text.
        final String title = firstNonBlank( data.getOrDefault( "sender", null ),
                data.getOrDefault( "title", null ),
                notification == null ? null : notification.title, "New message" );
        final String body = firstNonBlank( data.getOrDefault( "subject", null ),
                data.getOrDefault( "body", null ),
                notification != null ? notification.body : null, "Open Postbox to read it." );
        if( !NotifyUtils.isQuietHours( this ) )
        {
            final Context currentContext = getApplicationContext();
            // Checked under the lock against the epoch read at entry, so a session change in the
            // meantime suppresses the notification.
            synchronized( PushManager.LOCK )
            {
                if( PushManager.isEpochCurrent( currentContext, PushManager.getPushPreferences( currentContext ),
                        sessionId ) )
                    NotifyUtils.showEmailNotification( this, id, title, body );
            }
        }
    }

    @Override
    public void d( final String token )
    {
        final Context appContext = getApplicationContext();
        // A blank token changes nothing.
        if( StringUtils.isBlank( token ) )
            return;
        final boolean sessionActive;
        synchronized( PushManager.LOCK )
        {
            // When registration is not allowed or the access token is blank, all stored token and
            // registration state is dropped. Otherwise the new token is kept and the old
            // registration cleared, so the token is registered again.
            sessionActive = PushManager.getPushPreferences( appContext )
                    .getBoolean( "registration_allowed", false ) &&
                    !StringUtils.isBlank( SessionTokenStore.getAccessToken( appContext ) );
            if( !sessionActive )
                appContext.getSharedPreferences( "synk_mail_push", Context.MODE_PRIVATE )
                        .edit()
                        .putBoolean( "push_enabled", false )
                        .putBoolean( "registration_allowed", false )
                        .remove( "fcm_token" )
                        .remove( "registered_token" )
                        .remove( "registered_epoch" )
                        .apply();
            else
                appContext.getSharedPreferences( "synk_mail_push", Context.MODE_PRIVATE )
                        .edit()
                        .putBoolean( "push_enabled", false )
                        .putString( "fcm_token", token )
                        .remove( "registered_token" )
                        .remove( "registered_epoch" )
                        .apply();
        }
        // The follow-up task runs on PushManager.EXECUTOR after the lock is released.
        if( !sessionActive )
            PushManager.EXECUTOR.execute( new FirebaseTokenTask( 0 ) );
        else
            PushManager.EXECUTOR.execute( new PushRegistrationTask( appContext, 1 ) );
    }

}

/*
 * Static helpers for three jobs. The first is blocking waits on o_2 tasks: await and awaitTimeout
 * register a latch as listener, wait on it, and hand the finished task to getTaskResult. The
 * second is posting email notifications: showEmailNotification reads preview and quiet-hour
 * settings from one private preference file, trims text through limitText, and funnels into
 * showNotification, which keys both the PendingIntent and the notification on the channel and
 * message id. The third is writing parcel fields, which share one protocol: beginObjectHeader
 * writes a header with a zero length, the caller writes the payload, and finishObjectHeader goes
 * back to fill in the byte count.
 */
package app.notification;

import A.k_2;
import A.n_2;

import A0.g_2;

import D.u_2;

import F0.p_2;

import U.d_2;
import U.i_2;
import U.m_2;
import U.o_2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.talvelor.app.MainActivity;

import java.io.IOException;
import java.time.LocalTime;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import k.h;

import app.mail.net.NotificationDelegationTask;

import y0.j_2;

public abstract class NotifyUtils {
    public static Context appContext;
    public static Boolean initialized;

    /**
     * Blocks a worker thread until the task completes, then returns its result or throws; calling
     * it on the main thread is rejected because waiting there would stall the UI looper.
     */
    public static Object await(o_2 task) {
        try {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                throw new IllegalStateException("Must not be called on the main application thread");
            } else {
                E.o_2.d();
                E.o_2.f(task, "Task must not be null");
                // A task that has already finished skips the latch and is resolved at once.
                if (task.g()) {
                    return getTaskResult(task);
                } else {
                    k_2 latch = new k_2();
                    m_2 executor = i_2.b;
                    // The latch is registered with the task under three listener roles, all on
                    // executor i_2.b, and the thread then waits on latch.b.
                    task.b(executor, latch);
                    u_2 listenerQueue = task.b;
                    listenerQueue.b(new U.k_2(executor, (d_2) latch));
                    task.n();
                    listenerQueue.b(new U.k_2(executor, (U.b_2) latch));
                    task.n();
                    latch.b.await();
                    return getTaskResult(task);
                }
            }
        } catch (Throwable thrown) {
            // Any throwable, including a checked ExecutionException or InterruptedException, is
            // rethrown as is rather than wrapped, even though this method declares no checked
            // exceptions.
            throw rethrow(thrown);
        }
    }

    /**
     * Same steps as await, but the wait is bounded; the checked exceptions are declared here
     * instead of being rethrown through rethrow.
     */
    public static Object awaitTimeout(o_2 task, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalStateException("Must not be called on the main application thread");
        } else {
            E.o_2.d();
            E.o_2.f(task, "Task must not be null");
            E.o_2.f(unit, "TimeUnit must not be null");
            if (task.g()) {
                return getTaskResult(task);
            } else {
                k_2 latch = new k_2();
                m_2 executor = i_2.b;
                task.b(executor, latch);
                u_2 listenerQueue = task.b;
                listenerQueue.b(new U.k_2(executor, (d_2) latch));
                task.n();
                listenerQueue.b(new U.k_2(executor, (U.b_2) latch));
                task.n();
                // A false result means time ran out first; nothing here cancels the task, so it
                // may still finish later.
                if (latch.b.await(timeout, unit)) {
                    return getTaskResult(task);
                } else {
                    throw new TimeoutException("Timed out waiting for Task");
                }
            }
        }
    }

    /**
     * Returns the new task at once, before the callable has run; completing it is left to the
     * runnable handed to the executor.
     */
    public static o_2 callAsync(Executor executor, Callable callable) {
        E.o_2.f(executor, "Executor must not be null");
        o_2 task = new o_2();
        executor.execute(new n_2(9, task, callable));
        return task;
    }

    public static final Object runWithContext(s0.c_2 scopeHolder, p_2 block, g_2 continuation) {
        return scopeHolder.a(new h(block, null), continuation);
    }

    public static o_2 forResult(Object result) {
        o_2 task = new o_2();
        task.k(result);
        return task;
    }

    public static void initNotificationDelegation(Context context) {
        // Once the saved initialized flag is true, the whole setup, including the package lookup,
        // is skipped.
        if (V.b_2.h(context).getBoolean("proxy_notification_initialized", false)) {
            return;
        }

        // Delegation defaults to on; only an explicit boolean in the app's manifest metadata can
        // turn it off.
        boolean delegationEnabled = true;
        try {
            Context applicationContext = context.getApplicationContext();
            PackageManager packageManager = applicationContext.getPackageManager();
            if (packageManager != null) {
                // Without GET_META_DATA, applicationInfo.metaData is not filled in.
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null) {
                    BaseBundle metaData = applicationInfo.metaData;
                    if (metaData != null && metaData.containsKey("firebase_messaging_notification_delegation_enabled")) {
                        delegationEnabled = applicationInfo.metaData.getBoolean("firebase_messaging_notification_delegation_enabled");
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package record cannot be found, the default of true is kept.
            delegationEnabled = true;
        }

        // The delegation task only runs on Android 10 and later; on older versions a task is
        // created and discarded, and delegation is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // run() executes the task on the calling thread, not on a new thread.
            new NotificationDelegationTask(context, delegationEnabled, new U.h()).run();
        } else {
            forResult(null);
        }
    }

    /**
     * Returns current unchanged when context is the j_2.b value; otherwise folds context into
     * current through context.i with the y0.b_2.e_2 combiner.
     */
    public static y0.i_2 plusContext(y0.i_2 current, y0.i_2 context) {
        G0.g_2.e(context, "context");
        if (context == j_2.b) {
            return current;
        }
        return (y0.i_2) context.i(current, y0.b_2.e_2);
    }

    /**
     * True only when the quiet_hours preference is on and the local hour is inside the window;
     * with the preference off, the clock is not read.
     */
    public static boolean isQuietHours(Service service) {
        boolean quietHours = service.getSharedPreferences("synk_mail_preferences", Context.MODE_PRIVATE).getBoolean("quiet_hours", false);
        if (!quietHours) {
            return false;
        }

        // Quiet hours run from 22:00 until 07:00
        int hour = LocalTime.now().getHour();
        // The window wraps midnight, so it takes two tests joined by OR: hour 23 or hour 6 gives
        // true, while 7 or 21 gives false.
        return hour >= 22 || hour < 7;
    }

    /**
     * Picks the trimmed value unless V.b_2.i accepts it, in which case replacement is used, then
     * cuts the result to maxChars; a null value is trimmed as "" first. The fallback is truncated
     * too, so replacement must not be null when it is chosen.
     */
    public static String limitText(int maxChars, String value, String replacement) {
        String trimmed = value != null ? value.trim() : "";
        if (!V.b_2.i(trimmed)) {
            replacement = trimmed;
        }

        // A 600-character choice with maxChars 512 keeps its first 512 characters; anything
        // shorter is returned whole.
        return replacement.length() > maxChars ? replacement.substring(0, maxChars) : replacement;
    }

    public static void showNotification(Service service, String channelId, String messageId, String title, String body, int smallIcon, boolean includeMessageId) {
        // When the id is missing or rejected, the nanoTime string becomes the id, so such messages
        // get a fresh key instead of overwriting one another.
        messageId = limitText(512, messageId, String.valueOf(System.nanoTime()));
        // A running MainActivity is reused instead of stacked.
        Intent intent = new Intent(service, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (includeMessageId) {
            intent.putExtra("com.talvelor.app.extra.MESSAGE_ID", messageId);
        }

        // The request code matches the notification id, so each message keeps its own
        // PendingIntent and extras.
        PendingIntent contentIntent = PendingIntent.getActivity(service, (channelId + ":" + messageId).hashCode(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // VISIBILITY_PRIVATE hides the content on a secure lock screen.
        Notification notification = new Notification.Builder(service, channelId).setSmallIcon(smallIcon).setContentTitle(title).setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body)).setContentIntent(contentIntent).setAutoCancel(true).setCategory("email").setVisibility(Notification.VISIBILITY_PRIVATE).build();
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        if (manager != null) {
            // Posting again with the same channel and message id replaces the earlier notification
            // instead of adding a second one.
            manager.notify((channelId + ":" + messageId).hashCode(), notification);
        }

    }

    public static void showEmailNotification(Service service, String messageId, String title, String body) {
        // show_preview defaults to off, and then fixed generic text is shown, so sender and
        // subject stay out of the notification.
        boolean showPreview = service.getSharedPreferences("synk_mail_preferences", Context.MODE_PRIVATE).getBoolean("show_preview", false);
        // Title is capped at 160 characters and body at 512, with these placeholders used under
        // limitText's fallback rule.
        String shownTitle = limitText(160, title, "New message");
        String shownBody = limitText(512, body, "(No subject)");
        showNotification(service, "synk_mail_messages", messageId, !showPreview ? "New email" : shownTitle, !showPreview ? "Open Postvale to read it." : shownBody, android.R.drawable.ic_dialog_email, true);
    }

    /**
     * A null bundle writes nothing, not even a header, so the field is simply absent from the
     * parcel; the same holds for the other field writers.
     */
    public static void writeBundleField(Parcel parcel, int fieldId, Bundle bundle) {
        if (bundle == null) {
            return;
        }
        int pos = beginObjectHeader(parcel, fieldId);
        parcel.writeBundle(bundle);
        finishObjectHeader(parcel, pos);
    }

    public static void writeParcelableField(Parcel parcel, int fieldId, Parcelable parcelable, int parcelableFlags) {
        if (parcelable == null) {
            return;
        }
        int pos = beginObjectHeader(parcel, fieldId);
        parcelable.writeToParcel(parcel, parcelableFlags);
        finishObjectHeader(parcel, pos);
    }

    public static void writeStringField(Parcel parcel, int fieldId, String value) {
        if (value == null) {
            return;
        }
        int pos = beginObjectHeader(parcel, fieldId);
        parcel.writeString(value);
        finishObjectHeader(parcel, pos);
    }

    /**
     * Payload layout: the element count, then for each element either 0 for null, or a size word
     * followed by that element's bytes.
     */
    public static void writeParcelableArrayField(Parcel parcel, int fieldId, Parcelable[] list, int parcelableFlags) {
        if (list == null) {
            return;
        }
        int pos = beginObjectHeader(parcel, fieldId);
        int count = list.length;
        parcel.writeInt(count);
        for (int index = 0; index < count; index++) {
            Parcelable element = list[index];
            if (element == null) {
                parcel.writeInt(0);
            } else {
                // Presence flag, later overwritten with the element's size
                int start = parcel.dataPosition();
                parcel.writeInt(1);
                int objectStart = parcel.dataPosition();
                element.writeToParcel(parcel, parcelableFlags);
                int end = parcel.dataPosition();
                parcel.setDataPosition(start);
                // For example, a flag written at 196 puts the element at 200; if it ends at 224,
                // then 24 replaces the 1 at 196.
                parcel.writeInt(end - objectStart);
                // Returning to end is what lets the next element append after this one rather than
                // over it.
                parcel.setDataPosition(end);
            }
        }
        finishObjectHeader(parcel, pos);
    }

    // Writes the field header with a zero length placeholder; returns where the payload starts
    public static int beginObjectHeader(Parcel parcel, int fieldId) {
        // The high 16 bits of the header are always set, so field 3 becomes 0xffff0003; a fieldId
        // above 0xffff has its upper bits masked by them.
        parcel.writeInt(fieldId | 0xffff0000);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    /**
     * Call only on a completed task. h() is tested before the d flag, so f() is returned first;
     * otherwise a set d gives CancellationException, and any other state wraps e() in
     * ExecutionException.
     */
    public static Object getTaskResult(o_2 task) throws ExecutionException {
        if (task.h()) {
            return task.f();
        } else if (task.d) {
            throw new CancellationException("Task is already canceled");
        } else {
            throw new ExecutionException(task.e());
        }
    }

    public abstract void writeBytes(byte[] bytes, int offset, int length) throws IOException;

    /**
     * The unchecked cast to T lets a checked throwable leave without being declared; the return
     * type only lets callers write throw rethrow(...), since the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Fills in the length placeholder written by beginObjectHeader
    public static void finishObjectHeader(Parcel parcel, int payloadStart) {
        int pos = parcel.dataPosition();
        // payloadStart is the position just after the placeholder, so the placeholder sits 4
        // bytes earlier.
        // For example, a header at 100 puts the placeholder at 104; a payload from 108 to 140 then
        // writes 32 there.
        parcel.setDataPosition(payloadStart - Integer.BYTES);
        parcel.writeInt(pos - payloadStart);
        parcel.setDataPosition(pos);
    }

    public static void writeTwoShorts(Parcel parcel, int low, int high) {
        // low fills the low 16 bits and high the high 16, e.g. (5, 4) gives 0x00040005. A value
        // wider than 16 bits in low would overlap high.
        parcel.writeInt(low | high << 16);
    }
}

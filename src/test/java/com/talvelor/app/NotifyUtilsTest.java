/*
 * Tests the task and Parcel helpers in NotifyUtils under Robolectric: blocking waits on tasks,
 * reporting task outcomes, encoding fields into a Parcel, setting up notification delegation once,
 * and combining contexts. Waits that must not run on the main thread go to one worker thread
 * shared by the tests of an instance. The test thread itself acts as the main thread. Each test
 * builds its own inputs and reads the results back directly.
 */
package com.talvelor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.notification.NotifyUtils;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith( RobolectricTestRunner.class )
public class NotifyUtilsTest
{
    final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Runs await on the worker and returns the failure it threw, or null on success; the executor
     * wraps that failure in its own ExecutionException, which is unwrapped here.
     */
    Throwable failureOf( final U.o_2 task ) throws InterruptedException
    {
        try
        {
            worker.submit( () -> NotifyUtils.await( task ) ).get();
            return null;
        }
        catch( final ExecutionException wrapped )
        {
            return wrapped.getCause();
        }
    }

    @Test
    public void awaitWaitsForTasksOffTheMainThread() throws Exception
    {
        assertEquals( "done", worker.submit( () -> NotifyUtils.await( NotifyUtils.forResult( "done" ) ) ).get() );
        final ExecutorService other = Executors.newSingleThreadExecutor();
        // The other executor completes the task after 200 ms, so await on the worker has to block
        // until then.
        final U.o_2 slow = NotifyUtils.callAsync( other, () -> { Thread.sleep( 200 ); return 7; } );
        assertEquals( 7, worker.submit( () -> NotifyUtils.await( slow ) ).get() );
        // Called on the test thread, which is the main thread here, await throws even though the
        // task is already done.
        assertThrows( IllegalStateException.class, () -> NotifyUtils.await( slow ) );

        final IOException broken = new IOException( "broken" );
        final Throwable failure = failureOf( NotifyUtils.callAsync( other, () -> { throw broken; } ) );
        // await reports a failed task as an ExecutionException that carries the original
        // IOException.
        assertTrue( failure instanceof ExecutionException );
        assertSame( broken, failure.getCause() );
        final Throwable timeout = worker.submit( () ->
        {
            try
            {
                // Nothing ever completes this new task, so the timed wait gives up after 50 ms
                // with a TimeoutException.
                NotifyUtils.awaitTimeout( new U.o_2(), 50, TimeUnit.MILLISECONDS );
                return null;
            }
            catch( final TimeoutException expected )
            {
                return expected;
            }
        } ).get();
        assertNotNull( timeout );
    }

    @Test
    public void getTaskResultReportsEachOutcome() throws Exception
    {
        assertEquals( "r", NotifyUtils.getTaskResult( NotifyUtils.forResult( "r" ) ) );
        final U.o_2 canceled = new U.o_2();
        canceled.d = true;
        canceled.k( null );
        // A task set up by these two steps is reported by getTaskResult as canceled.
        assertThrows( CancellationException.class, () -> NotifyUtils.getTaskResult( canceled ) );
        final U.o_2 failed = new U.o_2();
        failed.i( new IOException( "x" ) );
        // A failed task is reported as an ExecutionException with the original cause.
        assertTrue( assertThrows( ExecutionException.class, () -> NotifyUtils.getTaskResult( failed ) ).getCause() instanceof IOException );
    }

    @Test
    public void parcelFieldsHaveAHeaderALengthAndAPayload()
    {
        final Parcel parcel = Parcel.obtain();
        NotifyUtils.writeStringField( parcel, 3, null );
        NotifyUtils.writeBundleField( parcel, 3, null );
        NotifyUtils.writeParcelableField( parcel, 3, null, 0 );
        NotifyUtils.writeParcelableArrayField( parcel, 3, null, 0 );
        // Null values write nothing, not even a header, so the parcel stays empty.
        assertEquals( 0, parcel.dataSize() );
        NotifyUtils.writeStringField( parcel, 5, "hi" );
        NotifyUtils.writeParcelableArrayField( parcel, 6, new Parcelable[]{ new Rect( 1, 2, 3, 4 ), null }, 0 );
        NotifyUtils.writeTwoShorts( parcel, 5, 4 );
        parcel.setDataPosition( 0 );
        // The header packs field id 5 into the low 16 bits with all of the high 16 bits set, and a
        // length int follows it.
        assertEquals( 5 | 0xffff0000, parcel.readInt() );
        final int length = parcel.readInt();
        final int start = parcel.dataPosition();
        assertEquals( "hi", parcel.readString() );
        // The length equals the number of bytes the string payload takes.
        assertEquals( length, parcel.dataPosition() - start );
        assertEquals( 6 | 0xffff0000, parcel.readInt() );
        // 28 bytes in total: the count 2, a size int of 16 for the Rect, the Rect's four ints as
        // 16 bytes, and a 0 standing for the null element.
        assertEquals( 4 + 4 + 16 + 4, parcel.readInt() );
        assertEquals( 2, parcel.readInt() );
        assertEquals( 16, parcel.readInt() );
        assertEquals( new Rect( 1, 2, 3, 4 ), Rect.CREATOR.createFromParcel( parcel ) );
        assertEquals( 0, parcel.readInt() );
        // writeTwoShorts puts the value 4 in the high half and field id 5 in the low half, giving
        // 0x00040005 with no length int.
        assertEquals( 0x00040005, parcel.readInt() );
        parcel.recycle();
    }

    @Test
    public void notificationDelegationIsInitializedOnce() throws Exception
    {
        final Application app = RuntimeEnvironment.getApplication();
        final NotificationManager manager = app.getSystemService( NotificationManager.class );
        final Bundle metaData = new Bundle();
        metaData.putBoolean( "firebase_messaging_notification_delegation_enabled", false );
        // Metadata turns delegation off for the app before the first call.
        shadowOf( app.getPackageManager() ).getInternalMutablePackageInfo( app.getPackageName() ).applicationInfo.metaData = metaData;
        manager.setNotificationDelegate( "other" );
        NotifyUtils.initNotificationDelegation( app );
        // The first call clears the existing delegate and records that initialization has
        // happened.
        assertNull( manager.getNotificationDelegate() );
        assertTrue( V.b_2.h( app ).getBoolean( "proxy_notification_initialized", false ) );
        manager.setNotificationDelegate( "other" );
        NotifyUtils.initNotificationDelegation( app );
        // The second call sees the recorded flag and leaves the newly set delegate unchanged.
        assertEquals( "other", manager.getNotificationDelegate() );
    }

    @Test
    public void contextsFoldAndBlocksRunInTheirScope()
    {
        final y0.i_2 current = new y0.b_2( y0.j_2.b, y0.j_2.b );
        final y0.i_2 element = new y0.i_2()
        {
            public Object i( final Object initial, final F0.p_2 operation ) { return operation.m( initial, this ); }
        };
        // Adding y0.j_2.b on either side returns the other operand itself.
        assertSame( current, NotifyUtils.plusContext( current, y0.j_2.b ) );
        assertSame( element, NotifyUtils.plusContext( y0.j_2.b, element ) );
        final y0.b_2 combined = (y0.b_2) NotifyUtils.plusContext( current, element );
        assertSame( current, combined.left );
        // In any other case a y0.b_2 is built, with the current context as left and the new
        // element.
        assertSame( element, combined.element );
        // runWithContext returns whatever the block returns.
        assertEquals( "scope!", NotifyUtils.runWithContext( new s0.c_2( 0, "scope" ), ( scope, next ) -> scope + "!", null ) );
    }
}

/*
 * Tests several small library helpers one at a time under Robolectric. Each test builds its
 * subject directly and checks the results with assertions. The helpers cover delimiter search,
 * cutting a range and reporting failures, a size-capped input stream, event encoding, a retry on a
 * payment-required result, a generated component graph, and event scheduling through a backend
 * registry. The tests share no state except the scheduler's logger, to which one test adds a
 * handler and then removes it.
 */
package com.talvelor.app;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;

import app.mail.net.LimitedInputStream;
import app.mail.net.MailTaskRunnable;
import app.mail.net.MessagingEventEncoder;
import app.mail.net.PaymentRequiredInterceptor;
import app.notification.ComponentBuilder;
import app.text.DelimiterSearch;
import app.text.ResultHandler;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith( RobolectricTestRunner.class )
public class LibraryPiecesTest
{
    /**
     * Runs a DelimiterSearch and joins the result's two fields into "b,c" text, or returns null
     * when nothing matches, so each case fits in one assertEquals.
     */
    static String find( final String text, final int start, final boolean ignoreCase, final String... delimiters )
    {
        final w0.c_2 found = (w0.c_2) new DelimiterSearch( Arrays.asList( delimiters ), ignoreCase ).m( text, start );
        return found == null ? null : found.b + "," + found.c;
    }

    @Test
    public void delimiterSearchFindsTheEarliestDelimiter()
    {
        // The comma at index 1 comes before the semicolon at index 3, so the earlier match wins
        // even though ";" is listed first; each expected pair matches the hit's index and the
        // delimiter's length.
        assertEquals( "1,1", find( "a,b;c", 0, false, ";", "," ) );
        // A negative start still finds "XY" at index 3, and with ignoreCase the lower-case "xy"
        // matches it, which gives "3,2".
        assertEquals( "3,2", find( "abcXYd", -4, true, "xy", "q" ) );
        assertEquals( "2,2", find( new StringBuilder( "abXYd" ).toString(), 0, false, "XY" ) );
        // Starting at index 2 skips the semicolon at 1 and finds the one at 3.
        assertEquals( "3,1", find( "a;b;c", 2, false, ";" ) );
        assertNull( find( "abc", 0, false, ";" ) );
        // With no delimiters at all, the search returns no match instead of failing.
        assertNull( find( "abc", 0, false ) );
        // The search also accepts a CharSequence that is not a String, here a StringBuilder.
        final w0.c_2 viaSequence = (w0.c_2) new DelimiterSearch( List.of( "," ), true ).m( new StringBuilder( "x,y" ), 0 );
        assertEquals( 1, viaSequence.b );
    }

    @Test
    public void resultHandlerCutsRangesAndReportsFailures()
    {
        // From "abcdef" the handler returns the characters at indexes 2 through 4.
        assertEquals( "cde", new ResultHandler( 0, "abcdef" ).h( new H0.c_2( 2, 4, 1 ) ) );
        final List<Object> events = new ArrayList<>();
        final g.L_2 owner = new g.L_2();
        owner.i = events::add;
        // The supplied object adds "closed" to the same event list, so its order relative to the
        // failure event can be checked.
        owner.k = new w0.e_2( () -> (g.U_2) () -> events.add( "closed" ) );
        final ResultHandler handler = new ResultHandler( 1, owner );
        // A null input returns w0.h.a and records nothing.
        assertSame( w0.h.a, handler.h( null ) );
        assertTrue( events.isEmpty() );
        owner.k.a();
        final IllegalStateException cause = new IllegalStateException();
        handler.h( cause );
        // The failure reaches owner.i wrapped in a g.X_2 whose cause is the original exception,
        // and only after that is "closed" recorded.
        assertSame( cause, ( (g.X_2) events.get( 0 ) ).getCause() );
        assertEquals( "closed", events.get( 1 ) );
    }

    @Test
    public void limitedInputStreamStopsAfterOneMebibyteAndOneByte() throws Exception
    {
        final LimitedInputStream stream = new LimitedInputStream( new ByteArrayInputStream( new byte[ 2_000_000 ] ) );
        // Setting a mark before the skip lets reset rewind to the start of the stream.
        stream.mark( 10 );
        assertEquals( 10, stream.skip( 10 ) );
        stream.reset();
        // Only 1,048,577 of the 2,000,000 bytes come through, one mebibyte (1,048,576) plus one
        // byte, and after that read reports end of stream.
        assertEquals( 1_048_577, stream.readAllBytes().length );
        assertEquals( -1, stream.read() );
        // reset still works after the cap is reached: it returns to the mark, so read gives a byte
        // instead of -1.
        stream.reset();
        assertEquals( 0, stream.read() );
    }

    @Test
    public void messagingEventIsEncodedUnderItsDescriptor() throws Exception
    {
        final Object[] written = new Object[ 2 ];
        // The lambda can write to locals only through an effectively final holder, so it stores
        // the last descriptor and value it receives in this two-slot array.
        MessagingEventEncoder.INSTANCE.a( new r0.e( "event" ), (d0.e) ( descriptor, value ) ->
        {
            written[ 0 ] = descriptor;
            written[ 1 ] = value;
        } );
        final d0.c_2 descriptor = (d0.c_2) written[ 0 ];
        assertEquals( "messagingClientEvent", descriptor.a );
        // The descriptor's map holds a g0.e entry whose a() returns 1.
        assertEquals( 1, ( (g0.e) descriptor.b.get( g0.e.class ) ).a() );
        assertEquals( "event", written[ 1 ] );
    }

    @Test
    public void paymentRequiredDispatchesTheIntentAgain() throws Exception
    {
        final Application app = RuntimeEnvironment.getApplication();
        final PaymentRequiredInterceptor interceptor = new PaymentRequiredInterceptor( app, new Intent( "com.google.firebase.MESSAGING_EVENT" ), true );
        final U.o_2 ok = codeTask( 200 );
        // A result of 200 comes back as the very same task.
        assertSame( ok, interceptor.c( ok ) );
        // A 402 result yields a different task and, as the next lines check, starts a service
        // again with the original action.
        final U.o_2 retried = (U.o_2) interceptor.c( codeTask( 402 ) );
        assertEquals( 14, retried.f() );
        final Intent dispatched = org.robolectric.Shadows.shadowOf( app ).getNextStartedService();
        assertEquals( "com.google.firebase.MESSAGING_EVENT", dispatched.getAction() );
        // The re-sent intent is restricted to this app's own package.
        assertEquals( app.getPackageName(), dispatched.getPackage() );
    }

    /**
     * Builds an already completed task whose result is the given code.
     */
    static U.o_2 codeTask( final int code )
    {
        return app.notification.NotifyUtils.forResult( code );
    }

    @Test
    public void componentGraphSharesOneRepository()
    {
        final ComponentBuilder builder = new ComponentBuilder();
        // Building without a context fails, and the message names the missing
        // android.content.Context.
        assertTrue( assertThrows( IllegalStateException.class, builder::buildComponent ).getMessage().contains( "android.content.Context" ) );
        builder.context = RuntimeEnvironment.getApplication();
        final p.k_2 graph = builder.buildComponent();
        // Each build returns a new graph, while within one graph the f provider always returns the
        // same shared instance.
        assertNotSame( graph, builder.buildComponent() );
        assertSame( builder.context, graph.c.get() );
        assertSame( graph.f.get(), graph.f.get() );
        final List<?> runtime = (List<?>) graph.g.get();
        // The third element of the runtime list is itself a list, and it holds that shared
        // instance at indexes 2 and 5.
        final List<?> bindings = (List<?>) runtime.get( 2 );
        assertSame( graph.f.get(), bindings.get( 2 ) );
        assertSame( graph.f.get(), bindings.get( 5 ) );
    }

    @Test
    public void eventsAreScheduledThroughARegisteredBackend()
    {
        final q.f_2 registry = new q.f_2();
        // Only the "cct" backend is registered, so the later run with "none" finds no backend.
        registry.b( "cct", new n.d_2() );
        final u.a_2 scheduler = new u.a_2( registry, new w.h() );
        final p.j_2 context = new p.j_2( "cct" );
        new MailTaskRunnable( scheduler, context, null, new p.i_2( "payload", Map.of() ) ).run();
        // The scheduler keeps events per context, and the stored event keeps its payload and gains
        // a "sdk-version" entry of "35".
        final p.i_2 stored = scheduler.d.get( context ).get( 0 );
        assertEquals( "payload", stored.a );
        assertEquals( "35", stored.b.get( "sdk-version" ) );

        final List<String> warnings = new ArrayList<>();
        final Handler handler = new Handler()
        {
            public void publish( final LogRecord record ) { warnings.add( record.getMessage() ); }
            public void flush() { }
            public void close() { }
        };
        // The handler is attached only around the failing run and removed before the assertion, so
        // it does not collect messages from later tests.
        u.a_2.f.addHandler( handler );
        new MailTaskRunnable( scheduler, new p.j_2( "none" ), null, new p.i_2( "x", Map.of() ) ).run();
        u.a_2.f.removeHandler( handler );
        // An unregistered backend produces exactly one warning, and the warning names it.
        assertEquals( List.of( "Transport backend 'none' is not registered" ), warnings );
    }
}

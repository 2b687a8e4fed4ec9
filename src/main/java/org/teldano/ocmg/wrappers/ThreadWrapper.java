package org.teldano.ocmg.wrappers;

import java.util.List;

import org.teldano.ocmg.base.Connection;
import org.teldano.ocmg.base.ConnectionException;
import org.teldano.ocmg.base.MonitorException;
import org.teldano.ocmg.base.ReplyFragment;
import org.teldano.ocmg.base.Token;

/**
 * The {@code ThreadWrapper} class provides
 * wrapper functions for communication with thread services.
 */
public class ThreadWrapper
{
    /**
     * This is shared by stop, cont, suspend and resume. The operation text must include the
     * leading colon, for example ":thread_stop" on token t1 gives ":thread_stop([t1])".
     */
    private static void performOperation( Connection ctx, List<Token> threads, String operation ) 
        throws ConnectionException, MonitorException
    {
        String threadperms = Token.selectAll( threads );
	// An empty selection sends no request.
	if( threadperms.length() < 1 ) {
	    return;
	}
        String cmd = operation + "([" + threadperms + "])";
        ReplyFragment reply = ctx.sendRequest( cmd ).getFragment( 2, 1, 1, 0 );
        reply.checkStatus();
    }

    /**
     * Stops execution of specified threads.
     *
     * @param ctx The Connection context the request will be sent to.
     * @param threads The {@code List} with thread {@code Token}s.
     * @throws MonitorException If the reply from the monitor is somehow invalid.
     * @throws ConnectionException If there is no connection to the monitor established.
     */
    public static void stop( Connection ctx, List<Token> threads )
        throws ConnectionException, MonitorException
    {
        // The colon is part of the operation name because performOperation prepends nothing.
        performOperation( ctx, threads, ":thread_stop" );
    }

    /**
     * Continues execution of specified threads.
     *
     * @param ctx The Connection context the request will be sent to.
     * @param threads The {@code List} with thread {@code Token}s.
     * @throws MonitorException If the reply from the monitor is somehow invalid.
     * @throws ConnectionException If there is no connection to the monitor established.
     */
    public static void cont( Connection ctx, List<Token> threads )
        throws ConnectionException, MonitorException
    {
        performOperation( ctx, threads, ":thread_continue" );
    }

    /**
     * Suspends specified threads.
     *
     * @param ctx The Connection context the request will be sent to.
     * @param threads The {@code List} with thread {@code Token}s.
     * @throws MonitorException If the reply from the monitor is somehow invalid.
     * @throws ConnectionException If there is no connection to the monitor established.
     */
    public static void suspend( Connection ctx, List<Token> threads )
        throws ConnectionException, MonitorException
    {
        performOperation( ctx, threads, ":thread_suspend" );
    }

    /**
     * Resumes execution of specified threads.
     *
     * @param ctx The Connection context the request will be sent to.
     * @param threads The {@code List} with thread {@code Token}s.
     * @throws MonitorException If the reply from the monitor is somehow invalid.
     * @throws ConnectionException If there is no connection to the monitor established.
     */
    public static void resume( Connection ctx, List<Token> threads )
        throws ConnectionException, MonitorException
    {
        performOperation( ctx, threads, ":thread_resume" );
    }

    /**
     * Creates a conditional action that will be executed when
     * one of the threads in the list creates a process.
     *
     * @param threads The {@code List} of the thread {@code Token}s the
     *                conditional action should be attached to.
     * @return The constructed conditional action object.
     */
    public static ConditionalAction serviceCreatesProcess( List<Token> threads )
    {
        return( new ConditionalAction( "thread_creates_proc([" + Token.selectAll( threads ) + "])" ) );
    }

    /**
     * Creates a conditional action that will be executed when
     * one of the threads in the list terminates.
     *
     * @param threads The {@code List} of the thread {@code Token}s the
     *                conditional action should be attached to.
     * @return The constructed conditional action object.
     */
    public static ConditionalAction serviceHasTerminated( List<Token> threads )
    {
        return( new ConditionalAction( "thread_has_terminated([" + Token.selectAll( threads ) + "])" ) );
    }

    /**
     * Creates a conditional action that will be executed when
     * one of the threads in the list has been stopped.
     *
     * @param threads The {@code List} of the thread {@code Token}s the
     *                conditional action should be attached to.
     * @return The constructed conditional action object.
     */
    public static ConditionalAction serviceHasBeenStopped( List<Token> threads )
    {
        return( new ConditionalAction( "thread_has_been_stopped([" + Token.selectAll( threads ) + "])" ) );
    }

    /**
     * Creates a conditional action that will be executed when
     * one of the threads in the list has been continued.
     *
     * @param threads The {@code List} of the thread {@code Token}s the
     *                conditional action should be attached to.
     * @return The constructed conditional action object.
     */
    public static ConditionalAction serviceHasBeenContinued( List<Token> threads )
    {
        return( new ConditionalAction( "thread_has_been_continued([" + Token.selectAll( threads ) + "])" ) );
    }

    /**
     * Creates a conditional action that will be executed when
     * one of the threads in the list executes a given probe.
     *
     * @param threads The {@code List} of the thread {@code Token}s the
     *                conditional action should be attached to.
     * @param probe The probe the thread should eventually execute.
     * @return The constructed conditional action object.
     */
    public static ConditionalAction serviceExecutesProbe( List<Token> threads, String probe )
    {
        // The probe is placed between double quotes exactly as given.
        String cmd = "thread_executes_probe([" + Token.selectAll( threads ) 
                     + "],\"" + probe + "\")";
        return( new ConditionalAction( cmd ) );
    }

    /**
     * Creates a conditional action that will be executed when
     * one of the threads in the list starts a library call.
     *
     * @param threads The {@code List} of the thread {@code Token}s the
     *                conditional action should be attached to.
     * @param lib The library name.
     * @param funcargs The {@code List} of function arguments or {@code null}, if not given.
     * @param functions The {@code List} of possible functions from the library
     *                  the thread will execute.
     * @return The constructed conditional action object.
     */
    public static ConditionalAction serviceLibCallStarted( List<Token> threads, String lib,
                                                           List<Integer> funcargs, List<Function> functions )
    {
        // The functions are turned into start and end address text by
        // Function.selectStartAndEndAddress and then placed in the last list.
        String funcrange = Function.selectStartAndEndAddress( functions );
        String args = "";
        boolean notfirst = false;
        // A null argument list gives an empty "[]" in the condition.
        if( funcargs != null ) {
            for( Integer arg : funcargs ) {
                // A comma is placed before every argument except the first. For example, the
                // arguments 1, 2 and 3 give "1,2,3".
                if( notfirst ) {
                    args += ",";
                }
                args += arg;
                notfirst = true;
            }
        }
        // For example, token t1, library libm and arguments 1 and 2 give the text
        // patop_lib_call_started([t1], "libm",[1,2],[...]) with the address text in the last list.
        String cmd = "patop_lib_call_started([" + Token.selectAll( threads )
                     + "], \"" + lib + "\",[" + args + "],[" + funcrange + "])";
        return( new ConditionalAction( cmd ) );
    }

    /**
     * Creates a conditional action that will be executed when
     * one of the threads in the list ends a library call.
     *
     * @param threads The {@code List} of the thread {@code Token}s the
     *                conditional action should be attached to.
     * @param lib The library name.
     * @param funcargs The {@code List} of function arguments or {@code null}, if not given.
     * @param functions The {@code List} of possible functions from the library
     *                  the thread will execute.
     * @return The constructed conditional action object.
     */
    public static ConditionalAction serviceLibCallEnded( List<Token> threads, String lib,
                                                           List<Integer> funcargs, List<Function> functions )
    {
        // This is built the same way as serviceLibCallStarted and differs only in the service
        // name, so the two should stay in step.
        String funcrange = Function.selectStartAndEndAddress( functions );
        String args = "";
        boolean notfirst = false;
        if( funcargs != null ) {
            for( Integer arg : funcargs ) {
                if( notfirst ) {
                    args += ",";
                }
                args += arg;
                notfirst = true;
            }
        }
        String cmd = "patop_lib_call_ended([" + Token.selectAll( threads )
                     + "], \"" + lib + "\",[" + args + "],[" + funcrange + "])";
        return( new ConditionalAction( cmd ) );
    }
}

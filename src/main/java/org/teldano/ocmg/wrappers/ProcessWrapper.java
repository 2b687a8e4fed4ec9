package org.teldano.ocmg.wrappers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.teldano.ocmg.base.Connection;
import org.teldano.ocmg.base.ConnectionException;
import org.teldano.ocmg.base.MonitorException;
import org.teldano.ocmg.base.ReplyFragment;
import org.teldano.ocmg.base.Token;

/**
 * The {@code ProcessWrapper} class provides
 * wrapper functions for communication with process services.
 */
public class ProcessWrapper
{
    /**
     * Attaches the processes.
     *
     * @param ctx The Connection context the request will be sent to.
     * @param procs The {@code List} containing process {@code Token}s.
     * @return The {@code List} of {@code Token}s that were attached.
     * @throws MonitorException If the reply from the monitor is somehow invalid.
     * @throws ConnectionException If there is no connection to the monitor established.
     */
    public static List<Token> attach( Connection ctx, List<Token> procs )
        throws ConnectionException, MonitorException
    {
        // An empty selection returns the input list unchanged without contacting the monitor.
        String procperms = Token.selectAll( procs );
	if( procperms.length() < 1 ) {
	    return( procs );
	}
        String cmd = ":proc_attach([" + procperms + "])";
        ReplyFragment reply = ctx.sendRequest( cmd ).getFragment( 2, 1, 1, 0 );
        reply.checkStatus();
        // The returned list is the same list that was passed in, not one built from the reply.
        return( procs );
    }

    /**
     * Detaches the processes.
     *
     * @param ctx The Connection context the request will be sent to.
     * @param procs The {@code List} containing process {@code Token}s.
     * @return The {@code List} of {@code Token}s that were detached.
     * @throws MonitorException If the reply from the monitor is somehow invalid.
     * @throws ConnectionException If there is no connection to the monitor established.
     */
    public static List<Token> detach( Connection ctx, List<Token> procs )
        throws ConnectionException, MonitorException
    {
        String procperms = Token.selectAll( procs );
	if( procperms.length() < 1 ) {
	    return( procs );
	}
        // The returned list is the same list that was passed in, not one built from the reply.
        String cmd = ":proc_detach([" + procperms + "])";
        ReplyFragment reply = ctx.sendRequest( cmd ).getFragment( 2, 1, 1, 0 );
        reply.checkStatus();
        return( procs );
    }

    /**
     * Terminates the processes.
     *
     * @param ctx The Connection context the request will be sent to.
     * @param procs The {@code List} containing process {@code Token}s.
     * @throws MonitorException If the reply from the monitor is somehow invalid.
     * @throws ConnectionException If there is no connection to the monitor established.
     */
    public static void terminate( Connection ctx, List<Token> procs )
        throws ConnectionException, MonitorException
    {
        String procperms = Token.selectAll( procs );
	// An empty selection sends no request.
	if( procperms.length() < 1 ) {
	    return;
	}
        String cmd = ":proc_terminate([" + procperms + "])";
        ReplyFragment reply = ctx.sendRequest( cmd ).getFragment( 2, 1, 1, 0 );
        reply.checkStatus();
    }

    /**
     * Asks the monitor for a list of functions in which
     * the process has been running.
     *
     * @param ctx The Connection context the request will be sent to.
     * @param procs The {@code List} containing process {@code Token}s.
     * @return The {@code Map} containing process {@code Token} as key
     *         the list of function objects ({@code Function}) as value.
     * @throws MonitorException If the reply from the monitor is somehow invalid.
     * @throws ConnectionException If there is no connection to the monitor established.
     */
    public static Map<Token,List<Function>> getFunctions( Connection ctx, List<Token> procs )
        throws ConnectionException, MonitorException
    {
        // An empty selection returns a new empty map without contacting the monitor.
        String procperms = Token.selectAll( procs );
	if( procperms.length() < 1 ) {
	    return( new HashMap<Token,List<Function>>() );
	}
        String pattern = ":symtab_proc_get_functions([" + procperms + "])";
        // Each fragment is read as repeated groups of four tokens: name, executable, start
        // address, end address.
        ReplyIterator<List<Function>> iter = new ReplyIterator<List<Function>>()
        {
            public List<Function> iterateFragment( ReplyFragment reply )
                    throws MonitorException
            {
                 List<Function> seqFuncs = new LinkedList<Function>();
                 Iterator it = reply.getTokens().iterator();
                 while( it.hasNext() ) {
                     // A token of the wrong type throws ClassCastException, which is not caught in
                     // this method.
                     String funcName = (String)it.next();
                     // An incomplete trailing group is dropped, because the loop stops as soon as
                     // the next token of a group is missing. For example, six tokens yield one
                     // function, and the last two are ignored.
                     if( !it.hasNext() ) {
                         break;
                     }
                     String executable = (String)it.next();
                     if( !it.hasNext() ) {
                         break;
                     }
                     int startAddress = ((Integer)it.next()).intValue();
                     if( !it.hasNext() ) {
                         break;
                     }
                     int endAddress = ((Integer)it.next()).intValue();
                     Function function = new Function( executable, funcName,
                                                       startAddress, endAddress );
                     seqFuncs.add( function );
                 }
                 return( seqFuncs );
            }
        };
        // Helpers.mapReply sends the request and builds the map by calling iter on each reply
        // fragment.
        return( Helpers.mapReply( ctx, pattern, iter ) );
    }

    /**
     * Asks the monitor for static information about
     * the specified processes.
     *
     * @param ctx The Connection context the request will be sent to.
     * @param procs The {@code List} of process {@code Token}s.
     * @return The {@code Map} containing full information objects ({@code ProcessStaticInfo}).
     * @throws MonitorException If the reply from the monitor is somehow invalid.
     * @throws ConnectionException If there is no connection to the monitor established.
     */
    public static Map<Token,ProcessStaticInfo> getStaticInfo( Connection ctx, List<Token> procs )
        throws ConnectionException, MonitorException
    {
        String procperms = Token.selectAll( procs );
	if( procperms.length() < 1 ) {
	    return( new HashMap<Token,ProcessStaticInfo>() );
	}
        String pattern = ":proc_get_info([" + procperms + "],15)";
        ReplyIterator<ProcessStaticInfo> iter = new ReplyIterator<ProcessStaticInfo>()
        {
             public ProcessStaticInfo iterateFragment( ReplyFragment reply )
                     throws MonitorException
             {
                  List replyTokens = reply.getTokens();
                  // A fragment without exactly four tokens gives null, which the ReplyIterator
                  // contract defines as a value that cannot be constructed.
                  if( replyTokens.size() != 4 ) {
                      return( null );
                  }
                  // Non-Integer tokens throw ClassCastException, which is not caught here.
                  int globalId = ((Integer)replyTokens.get( 0 )).intValue();
                  // The arguments are copied into a new list, so the result does not share the
                  // list held by the reply fragment.
                  List<String> arguments = new LinkedList<String>();
                  for( String str : (List<String>)replyTokens.get( 1 ) ) {
                      arguments.add( str );
                  }
                  int userId = ((Integer)replyTokens.get( 2 )).intValue();
                  int groupId = ((Integer)replyTokens.get( 3 )).intValue();
                  return( new ProcessStaticInfo( globalId, arguments,
                                                 userId, groupId ) );
             }
        };
        return( Helpers.mapReply( ctx, pattern, iter ) );
    }

    /**
     * Asks the monitor for dynamic information about
     * the specified processes.
     *
     * @param ctx The Connection context the request will be sent to.
     * @param procs The {@code List} of process {@code Token}s.
     * @return The {@code Map} containing full information objects ({@code ProcessDynamicInfo}).
     * @throws MonitorException If the reply from the monitor is somehow invalid.
     * @throws ConnectionException If there is no connection to the monitor established.
     */
    public static Map<Token,ProcessDynamicInfo> getDynamicInfo( Connection ctx, List<Token> procs )
        throws ConnectionException, MonitorException
    {
        String procperms = Token.selectAll( procs );
	if( procperms.length() < 1 ) {
	    return( new HashMap<Token,ProcessDynamicInfo>() );
	}
        String pattern = ":proc_get_info([" + procperms + "],3840)";
        ReplyIterator<ProcessDynamicInfo> iter = new ReplyIterator<ProcessDynamicInfo>()
        {
             public ProcessDynamicInfo iterateFragment( ReplyFragment reply )
                 throws MonitorException
             {
                  List replyTokens = reply.getTokens();
                  // A fragment without exactly four tokens gives null, which the ReplyIterator
                  // contract defines as a value that cannot be constructed.
                  if( replyTokens.size() != 4 ) {
                      return( null );
                  }
                  Token node = (Token)replyTokens.get( 0 );
                  int localId = ((Integer)replyTokens.get( 1 )).intValue();
                  int schedulingState = ((Integer)replyTokens.get( 2 )).intValue();
                  // The total time goes through convertToDouble, while the id and state fields
                  // must arrive as Integer tokens.
                  double totalTime = ReplyFragment.convertToDouble( replyTokens.get( 3 ) );
                  return( new ProcessDynamicInfo( node, localId,
                                                  schedulingState, totalTime ) );
             }
        };
        return( Helpers.mapReply( ctx, pattern, iter ) );
    }

    /**
     * Creates a conditional action that will be executed when
     * one of the processes in the list terminates.
     *
     * @param procs The {@code List} of the process {@code Token}s the
     *              conditional action should be attached to.
     * @return The constructed conditional action object.
     */
    public static ConditionalAction serviceHasTerminated( List<Token> procs )
    {
        // There is no empty check here; an empty selection produces the condition text
        // "proc_has_terminated([])".
        return( new ConditionalAction( "proc_has_terminated([" + Token.selectAll( procs ) + "])" ) );
    }

    /**
     * Creates a conditional action that will be executed when
     * one of the processes in the list has been stopped.
     *
     * @param procs The {@code List} of the process {@code Token}s the
     *              conditional action should be attached to.
     * @return The constructed conditional action object.
     */
    public static ConditionalAction serviceHasBeenStopped( List<Token> procs )
    {
        return( new ConditionalAction( "proc_has_been_stopped([" + Token.selectAll( procs ) + "])" ) );
    }

    /**
     * Creates a conditional action that will be executed when
     * one of the processes in the list has been continued.
     *
     * @param procs The {@code List} of the process {@code Token}s the
     *              conditional action should be attached to.
     * @return The constructed conditional action object.
     */
    public static ConditionalAction serviceHasBeenContinued( List<Token> procs )
    {
        return( new ConditionalAction( "proc_has_been_continued([" + Token.selectAll( procs ) + "])" ) );
    }
}

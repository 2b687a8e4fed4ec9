package org.teldano.ocmg.wrappers;

import java.util.List;

import org.teldano.ocmg.base.Connection;
import org.teldano.ocmg.base.ConnectionException;
import org.teldano.ocmg.base.MonitorException;
import org.teldano.ocmg.base.ReplyFragment;
import org.teldano.ocmg.base.Token;

/**
 * The {@code LocalCounterWrapper} class provides
 * wrapper functions for communication with local counter services.
 */
public class LocalCounterWrapper
{
    /**
     * Creates a new local counter for the specified source code line.
     *
     * @param ctx The Connection context the request will be sent to.
     * @param line The line, the counter monitors.
     * @return The newly allocated counter {@code Token}.
     * @throws MonitorException If the reply from the monitor is somehow invalid.
     * @throws ConnectionException If there is no connection to the monitor established.
     */
    public static Token create( Connection ctx, Token line )
        throws ConnectionException, MonitorException
    {
        // The line token is sent as a one-element list, and the leading colon starts the request
        // string, as in every direct request in these wrappers.
        String cmd = ":pa_counter_local_create([" + line.getValue() + "])";
        ReplyFragment reply = ctx.sendRequest( cmd ).getFragment( 2, 1, 1, 0 );
        reply.checkStatus();
        List replyTokens = reply.getTokens();
        // Exactly one token is accepted; any other count is reported as an invalid reply.
        if( replyTokens.size() != 1 ) {
            MonitorException.throwInvalidReply();
        }
        Object replyToken = replyTokens.get( 0 );
        // The single item must itself be a Token, which the cast on the return relies on.
        if( !( replyToken instanceof Token ) ) {
            MonitorException.throwInvalidReply();
        }
        return (Token)replyToken;
    }

    /**
     * Deletes existing local counters from the list of counter {@code Token}s.
     *
     * @param ctx The Connection context the request will be sent to.
     * @param counters List of the counter {@code Token}s to delete.
     * @throws MonitorException If the reply from the monitor is somehow invalid.
     * @throws ConnectionException If there is no connection to the monitor established.
     */
    public static void delete( Connection ctx, List<Token> counters )
        throws ConnectionException, MonitorException
    {
        // An empty selection yields no text, and then no request is sent at all.
        String counterperms = Token.selectAll( counters );
        if( counterperms.length() < 1 ) {
            return;
        }
        String cmd = ":pa_counter_local_delete([" + counterperms + "])";
        ReplyFragment reply = ctx.sendRequest( cmd ).getFragment( 2, 1, 1, 0 );
        reply.checkStatus();
    }

    /**
     * Gets full information about the local counter.
     *
     * @param ctx The Connection context the request will be sent to.
     * @param counter The counter {@code Token}.
     * @param reset If set to {@code true}, the counter resets after reading the data.
     * @return The {@code CounterValue} object containing full counter information.
     * @throws MonitorException If the reply from the monitor is somehow invalid.
     * @throws ConnectionException If there is no connection to the monitor established.
     */
    public static CounterValue getValue( Connection ctx, Token counter, boolean reset )
        throws ConnectionException, MonitorException
    {
        // The boolean is sent as 1 or 0. For example, a counter token with value c5 and reset set
        // gives ":pa_counter_local_read([c5],1)".
        String cmd = ":pa_counter_local_read([" + counter.getValue() + "],"
                     + ( reset ? "1" : "0" ) + ")";
        ReplyFragment reply = ctx.sendRequest( cmd ).getFragment( 2, 1, 1, 0 );
        reply.checkStatus();
        List replyTokens = reply.getTokens();
        // The reply must carry exactly three values, read in order as minimum, maximum and sum.
        if( replyTokens.size() != 3 ) {
            MonitorException.throwInvalidReply();
        }
        double min = ReplyFragment.convertToDouble( replyTokens.get( 0 ) );
        double max = ReplyFragment.convertToDouble( replyTokens.get( 1 ) );
        double sum = ReplyFragment.convertToDouble( replyTokens.get( 2 ) );
        return new CounterValue( min, max, sum );
    }

    /**
     * Increments the local counter.
     *
     * @param ctx The Connection context the request will be sent to.
     * @param counter The counter {@code Token}.
     * @param val The value to increment the counter with.
     * @throws MonitorException If the reply from the monitor is somehow invalid.
     * @throws ConnectionException If there is no connection to the monitor established.
     */
    public static void increment( Connection ctx, Token counter, int val )
        throws ConnectionException, MonitorException
    {
        Action action = new Action();
        // The int is rendered in decimal and passed through actionIncrement, so a direct increment
        // and an increment queued in an Action produce the same instruction text.
        LocalCounterWrapper.actionIncrement( action, counter, Integer.toString( val ) );
        // The colon prefix turns the collected action items into a direct request, matching the
        // other requests here.
        String cmd = ":" + action.getItems();
        ReplyFragment reply = ctx.sendRequest( cmd ).getFragment( 2, 1, 1, 0 );
        reply.checkStatus();
    }

    /**
     * Adds increment counter instruction to the Action instructions.
     *
     * @param action The Action object to be modified.
     * @param counter The counter {@code Token} to be incremented.
     * @param val The value to increment the counter with.
     */
    public static void actionIncrement( Action action, Token counter, String val )
    {
        // The counter token and val are inserted as given, so val must already be valid monitor
        // text.
        action.addElement( "pa_counter_local_increment("
                           + counter.getValue() + "," + val + ")" );
    }

    /**
     * Adds instruction to read the counter to the Action instructions.
     *
     * @param action The Action object to be modified.
     * @param counter The counter {@code Token} to be read.
     * @param reset If set, the counter is reset after reading the data.
     */
    public static void actionGetValue( Action action, Token counter, String reset )
    {
        // The reset text is inserted verbatim, unlike getValue which maps a boolean; callers pass
        // "1" or "0" themselves.
        action.addElement( "pa_counter_local_read([" + counter.getValue() + "],"
                           + reset + ")" );
    }
}

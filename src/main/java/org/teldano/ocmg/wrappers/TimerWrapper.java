package org.teldano.ocmg.wrappers;

import java.util.List;

import org.teldano.ocmg.base.Connection;
import org.teldano.ocmg.base.ConnectionException;
import org.teldano.ocmg.base.MonitorException;
import org.teldano.ocmg.base.ReplyFragment;
import org.teldano.ocmg.base.Token;

/**
 * The {@code TimerWrapper} class provides
 * wrapper functions for communication with timer services.
 */
public class TimerWrapper
{
    /**
     * Creates and enables a timer.
     *
     * @param ctx The Connection context the request will be sent to.
     * @param expires The timer expiration time. Once this time elapsed
     *                the timer becomes disabled.
     * @param objects The list of object {@code Token}s the timer should be attached to.
     * @return The newly created timer {@code Token}.
     * @throws MonitorException If the reply from the monitor is somehow invalid.
     * @throws ConnectionException If there is no connection to the monitor established.
     */
    public static Token create( Connection ctx, int expires, List<Token> objects )
        throws ConnectionException, MonitorException
    {
        // Unlike most wrappers here, there is no empty check, so the request is sent even when the
        // selection yields no text.
        String objectperms = Token.selectAll( objects );
        // The expiry is written in decimal. For example, 100 with node token n1 gives
        // ":timer_create(100,[n1])".
        String cmd = ":timer_create(" + Integer.toString( expires )
                     + ",[" + objectperms + "])";
        ReplyFragment reply = ctx.sendRequest( cmd ).getFragment( 2, 1, 1, 0 );
        reply.checkStatus();
        List replyTokens = reply.getTokens();
        // The reply must be a single token, which is itself a list holding the new timer.
        if( replyTokens.size() != 1 ) {
            MonitorException.throwInvalidReply();
        }
        try {
            // Only the first element of the inner list is returned; an empty inner list throws
            // IndexOutOfBoundsException, which is not caught here.
            return(((List<Token>)replyTokens.get( 0 )).get( 0 ));
        }
        catch( ClassCastException e ) {
            MonitorException.throwInvalidReply();
            // The compiler needs a return on this path; null is returned only if the call above
            // comes back normally.
            return( null );
        }
    }

    /**
     * Deletes timers from the monitor's memory.
     *
     * @param ctx The Connection context the request will be sent to.
     * @param timer The {@code List} of timer {@code Token}s.
     * @throws MonitorException If the reply from the monitor is somehow invalid.
     * @throws ConnectionException If there is no connection to the monitor established.
     */
    public static void delete( Connection ctx, List<Token> timer )
        throws ConnectionException, MonitorException
    {
        // There is no empty check, so the request is sent even for an empty selection.
        String timerperms = Token.selectAll( timer );
        String cmd = ":timer_delete([" + timerperms + "])";
        ReplyFragment reply = ctx.sendRequest( cmd ).getFragment( 2, 1, 1, 0 );
        reply.checkStatus();
    }

    /**
     * Enables timers so that they trigger again after
     * the previously specified interval.
     *
     * @param ctx The Connection context the request will be sent to.
     * @param timer The {@code List} of timer {@code Token}s.
     * @throws MonitorException If the reply from the monitor is somehow invalid.
     * @throws ConnectionException If there is no connection to the monitor established.
     */
    public static void enable( Connection ctx, List<Token> timer )
        throws ConnectionException, MonitorException
    {
        // There is no empty check, so the request is sent even for an empty selection.
        String timerperms = Token.selectAll( timer );
        String cmd = ":timer_enable([" + timerperms + "])";
        ReplyFragment reply = ctx.sendRequest( cmd ).getFragment( 2, 1, 1, 0 );
        reply.checkStatus();
    }

    /**
     * Disables timers so that they stop working.
     * Does not remove them from monitor's memory.
     *
     * @param ctx The Connection context the request will be sent to.
     * @param timer The {@code List} of timer {@code Token}s.
     * @throws MonitorException If the reply from the monitor is somehow invalid.
     * @throws ConnectionException If there is no connection to the monitor established.
     */
    public static void disable( Connection ctx, List<Token> timer )
        throws ConnectionException, MonitorException
    {
        // There is no empty check, so the request is sent even for an empty selection.
        String timerperms = Token.selectAll( timer );
        String cmd = ":timer_disable([" + timerperms + "])";
        ReplyFragment reply = ctx.sendRequest( cmd ).getFragment( 2, 1, 1, 0 );
        reply.checkStatus();
    }

    /**
     * Creates a conditional action that will be executed when
     * the timer expires and triggers.
     *
     * @param timer The timer {@code Token} the conditional action should be attached to.
     * @return The constructed conditional action object.
     */
    public static ConditionalAction serviceTimerHasExpired( Token timer )
    {
        // This takes a single timer token, so its value is written without list brackets.
        return( new ConditionalAction( "timer_has_expired(" + timer.getValue() + ")" ) );
    }
}

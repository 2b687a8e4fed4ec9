package org.teldano.ocmg.wrappers;

import java.util.List;

import org.teldano.ocmg.base.Connection;
import org.teldano.ocmg.base.ConnectionException;
import org.teldano.ocmg.base.MonitorException;
import org.teldano.ocmg.base.ReplyFragment;
import org.teldano.ocmg.base.Token;

/**
 * The {@code LocalIntegratorWrapper} class provides
 * wrapper functions for communication with local integrator services.
 */
public class LocalIntegratorWrapper
{
    /**
     * Creates a new local integrator based on a source code line.
     *
     * @param ctx The Connection context the request will be sent to.
     * @param line The {@code Token} representing a source code line.
     * @return The newly created integrator {@code Token}.
     * @throws MonitorException If the reply from the monitor is somehow invalid.
     * @throws ConnectionException If there is no connection to the monitor established.
     */
    public static Token create( Connection ctx, Token line )
        throws ConnectionException, MonitorException
    {
        // The line token is sent as a one-element list; the reply must hold the new integrator
        // token.
        String cmd = ":pa_integrator_local_create([" + line.getValue() + "])";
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
     * Deletes specified integrators.
     *
     * @param ctx The Connection context the request will be sent to.
     * @param integrators The {@code List} with {@code Token}s of integrators to delete.
     * @throws MonitorException If the reply from the monitor is somehow invalid.
     * @throws ConnectionException If there is no connection to the monitor established.
     */
    public static void delete( Connection ctx, List<Token> integrators )
        throws ConnectionException, MonitorException
    {
        // An empty selection yields no text, and then no request is sent at all.
        String integratorperms = Token.selectAll( integrators );
	if( integratorperms.length() < 1 ) {
	    return;
	}
        String cmd = ":pa_integrator_local_delete([" + integratorperms + "])";
        ReplyFragment reply = ctx.sendRequest( cmd ).getFragment( 2, 1, 1, 0 );
        reply.checkStatus();
    }

    /**
     * Gets information about a local integrator.
     *
     * @param ctx The Connection context the request will be sent to.
     * @param integrator The {@code Token} of the integrator.
     * @param reset Set, if integrator's value should be reset after reading.
     * @return The {@code IntegratorValue} object
     * containing full information about the integrator.
     * @throws MonitorException If the reply from the monitor is somehow invalid.
     * @throws ConnectionException If there is no connection to the monitor established.
     */
    public static IntegratorValue getValue( Connection ctx, Token integrator, boolean reset )
        throws ConnectionException, MonitorException
    {
        // The middle argument is always 0 in this class, and reset becomes 1 or 0. For example,
        // token i3 read with reset gives ":pa_integrator_local_read([i3],0,1)".
        String cmd = ":pa_integrator_local_read([" + integrator.getValue() + "],0,"
                     + ( reset ? "1" : "0" ) + ")";
        ReplyFragment reply = ctx.sendRequest( cmd ).getFragment( 2, 1, 1, 0 );
        reply.checkStatus();
        List replyTokens = reply.getTokens();
        // At least two tokens are required; only the first two are read, as integral and current
        // value, and any extra tokens are ignored.
        if( replyTokens.size() < 2 ) {
            MonitorException.throwInvalidReply();
        }
        double integral = ReplyFragment.convertToDouble( replyTokens.get( 0 ) );
        double current = ReplyFragment.convertToDouble( replyTokens.get( 1 ) );
        // No time is taken from the reply, so the returned object reports time 0.0.
        return new IntegratorValue( integral, current );
    }

    /**
     * Increments the value of the integrator.
     *
     * @param ctx The Connection context the request will be sent to.
     * @param integrator The {@code Token} of the integrator.
     * @param val The value to increment the integrator with.
     * @throws MonitorException If the reply from the monitor is somehow invalid.
     * @throws ConnectionException If there is no connection to the monitor established.
     */
    public static void increment( Connection ctx, Token integrator, double val )
        throws ConnectionException, MonitorException
    {
        Action action = new Action();
        // The time argument is fixed at "0". Double.toString gives "2.5" for 2.5 but "1.0E7" for
        // ten million, so large values reach the monitor in exponent form.
        LocalIntegratorWrapper.actionIncrement( action, integrator, Double.toString( val ), "0" );
        String cmd = ":" + action.getItems();
        ReplyFragment reply = ctx.sendRequest( cmd ).getFragment( 2, 1, 1, 0 );
        reply.checkStatus();
    }

    /**
     * Adds instruction to increment the integrator to the Action instructions.
     *
     * @param action The Action object to be modified.
     * @param integrator The integrator {@code Token}.
     * @param val The value to increment the integrator with.
     * @param time Time from last integration.
     */
    public static void actionIncrement( Action action, Token integrator, String val, String time )
    {
        // All three arguments are inserted verbatim in the order integrator, value, time.
        action.addElement( "pa_integrator_local_increment("
                           + integrator.getValue() + "," + val + "," + time + ")" );
    }

    /**
     * Adds instruction to increment the integrator with potential to the Action instructions.
     *
     * @param action The Action object to be modified.
     * @param integrator The integrator {@code Token}.
     * @param val The value to increment the integrator with.
     * @param time Time from last integration.
     * @param pot The Potential {@code Token}.
     */
    public static void actionIncrementPotential( Action action, Token integrator,
                                                  String val, String time, String pot )
    {
        // This instruction uses the patop_ prefix rather than pa_, and takes the potential as a
        // fourth argument after the time.
        action.addElement( "patop_integrator_local_increment("
                           + integrator.getValue() + "," + val + "," + time + "," + pot + ")" );
    }

    /**
     * Adds instruction to read the integrator value to the Action instructions.
     *
     * @param action The Action object to be modified.
     * @param integrator The integrator {@code Token} to be read.
     * @param reset If the value should be reset after reading.
     */
    public static void actionGetValue( Action action, Token integrator, String reset )
    {
        // The middle argument is 0, as in getValue, so both read paths send the same shape.
        action.addElement( "pa_integrator_local_read([" + integrator.getValue() + "],0,"
                           + reset + ")" );
    }
}

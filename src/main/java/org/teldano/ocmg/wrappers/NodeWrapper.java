package org.teldano.ocmg.wrappers;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.teldano.ocmg.base.Connection;
import org.teldano.ocmg.base.ConnectionException;
import org.teldano.ocmg.base.MonitorException;
import org.teldano.ocmg.base.ReplyFragment;
import org.teldano.ocmg.base.Token;

/**
 * The {@code NodeWrapper} class provides
 * wrapper functions for communication with node services.
 */
public class NodeWrapper
{
    /**
     * Adds nodes to the application.
     *
     * @param ctx The Connection context the request will be sent to.
     * @param nodes The list of the node {@code Token}s.
     * @return The list of {@code Token}s that were attached.
     * @throws MonitorException If the reply from the monitor is somehow invalid.
     * @throws ConnectionException If there is no connection to the monitor established.
     */
    public static List<Token> attach( Connection ctx, List<Token> nodes )
        throws ConnectionException, MonitorException
    {
        // An empty selection returns the input list unchanged without contacting the monitor.
        String nodeperms = Token.selectAll( nodes );
	if( nodeperms.length() < 1 ) {
	    return( nodes );
	}
        String cmd = ":node_attach([" + nodeperms + "])";
        ReplyFragment reply = ctx.sendRequest( cmd ).getFragment( 2, 1, 1, 0 );
        reply.checkStatus();
        // The returned list is the same list that was passed in, not one built from the reply.
        return( nodes );
    }

    /**
     * Removes nodes from the application.
     *
     * @param ctx The Connection context the request will be sent to.
     * @param nodes The list of the node {@code Token}s.
     * @return The list of {@code Token}s that were detached.
     * @throws MonitorException If the reply from the monitor is somehow invalid.
     * @throws ConnectionException If there is no connection to the monitor established.
     */
    public static List<Token> detach( Connection ctx, List<Token> nodes )
        throws ConnectionException, MonitorException
    {
        String nodeperms = Token.selectAll( nodes );
	if( nodeperms.length() < 1 ) {
	    return( nodes );
	}
        String cmd = ":node_detach([" + nodeperms + "])";
        ReplyFragment reply = ctx.sendRequest( cmd ).getFragment( 2, 1, 1, 0 );
        reply.checkStatus();
        return( nodes );
    }

    /**
     * Asks the monitor for detailed information about the specified nodes.
     *
     * @param ctx The Connection context the request will be sent to.
     * @param nodes The list of the node {@code Token}s.
     * @return The {@code Map} with node {@code Token}s and information objects ({@code NodeInfo}).
     * @throws MonitorException If the reply from the monitor is somehow invalid.
     * @throws ConnectionException If there is no connection to the monitor established.
     */
    public static Map<Token,NodeInfo> getInfo( Connection ctx, List<Token> nodes )
        throws ConnectionException, MonitorException
    {
        Map<Token,NodeInfo> info = new HashMap<Token,NodeInfo>();
        String nodeperms = Token.selectAll( nodes );
	if( nodeperms.length() < 1 ) {
	    return( info );
	}
        String cmd = ":node_get_info([" + nodeperms + "],255)";
        List reply = ctx.sendRequest( cmd ).getFragmentsList();
        // The reply must have exactly two fragment groups; only the second one holds the per-node
        // fragments.
        if( reply.size() != 2 ) {
            MonitorException.throwInvalidReply();
        }
        List items = (List)reply.get( 1 );
        for( Object item : items ) {
            ReplyFragment fragment = (ReplyFragment)item;
            // A fragment with a nonzero status is skipped, so one failing node does not fail the
            // whole call; that node is simply absent from the map.
            if( fragment.getStatus() != ReplyFragment.STATUS_OK ) {
                continue;
            }
            List replyTokens = fragment.getTokens();
            // A fragment with fewer than four tokens is skipped; any tokens past the fourth are
            // ignored.
            if( replyTokens.size() < 4 ) {
                continue;
            }
            // If any of the four tokens is not a String, the empty catch drops only this fragment.
            try {
                NodeInfo node = new NodeInfo( (String)replyTokens.get( 0 ),
                                              (String)replyTokens.get( 1 ),
                                              (String)replyTokens.get( 2 ),
                                              (String)replyTokens.get( 3 ) );
                List<Token> tokens = fragment.getObjects();
                for( Token token : tokens ) {
                    // Every object token of the fragment maps to the same NodeInfo instance; a
                    // token that appears in several fragments keeps the last one.
                    info.put( token, node );
                }
            }
            catch( ClassCastException e ) {
            }
        }
        return( info );
    }

    /**
     * Asks the monitor to send a list of available nodes.
     *
     * @param ctx The Connection context the request will be sent to.
     * @return The {@code List} containing node {@code Token}s.
     * @throws MonitorException If the reply from the monitor is somehow invalid.
     * @throws ConnectionException If there is no connection to the monitor established.
     */
    public static List<Token> getNodes( Connection ctx )
        throws ConnectionException, MonitorException
    {
        String cmd = ":mon_get_nodelist()";
        ReplyFragment reply = ctx.sendRequest( cmd ).getFragment( 2, 1, 1, 0 );
        reply.checkStatus();
        List<Token> retlist = new LinkedList<Token>();
        List replyTokens = reply.getTokens();
        // The reply must hold a count followed by the list of node tokens.
        if( replyTokens.size() < 2 ) {
            MonitorException.throwInvalidReply();
        }
        try {
            // The leading integer is the announced node count, checked against the list length.
            // For example, a count of 3 with two tokens leaves 1 and is reported as invalid.
            int counter = (Integer)replyTokens.get( 0 );
            List<Token> nodes = (List<Token>)replyTokens.get( 1 );
            for( Token node : nodes ) {
                retlist.add( node );
                counter--;
            }
            if( counter != 0 ) {
                MonitorException.throwInvalidReply();
            }
        }
        catch( ClassCastException e ) {
            MonitorException.throwInvalidReply();
        }
        return( retlist );
    }
}

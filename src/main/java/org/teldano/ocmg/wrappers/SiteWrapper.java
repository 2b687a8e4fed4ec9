package org.teldano.ocmg.wrappers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.teldano.ocmg.base.Connection;
import org.teldano.ocmg.base.ConnectionException;
import org.teldano.ocmg.base.MonitorException;
import org.teldano.ocmg.base.ReplyFragment;
import org.teldano.ocmg.base.Token;

/**
 * The {@code SiteWrapper} class provides
 * wrapper functions for communication with site services.
 */
public class SiteWrapper
{
    /**
     * Attaches a site to your application.
     *
     * @param ctx The Connection context the request will be sent to.
     * @param sites The {@code List} with the site {@code Token}s.
     * @return The {@code List} with {@code Token}s of sites that were attached.
     * @throws MonitorException If the reply from the monitor is somehow invalid.
     * @throws ConnectionException If there is no connection to the monitor established.
     */
    public static List<Token> attach( Connection ctx, List<Token> sites )
        throws ConnectionException, MonitorException
    {
        String siteperms = Token.selectAll( sites );
	// An empty selection returns the input list unchanged without contacting the monitor.
	if( siteperms.length() < 1 ) {
	    return( sites );
	}
        String cmd = ":site_attach([" + siteperms + "])";
        ReplyFragment reply = ctx.sendRequest( cmd ).getFragment( 2, 1, 1, 0 );
        reply.checkStatus();
        // The returned list is the same list that was passed in, not one built from the reply.
        return( sites );
    }

    /**
     * Detaches the sites from your application.
     *
     * @param ctx The Connection context the request will be sent to.
     * @param sites The {@code List} with site {@code Token}s.
     * @return The {@code List} with {@code Token}s that were detached.
     * @throws MonitorException If the reply from the monitor is somehow invalid.
     * @throws ConnectionException If there is no connection to the monitor established.
     */
    public static List<Token> detach( Connection ctx, List<Token> sites )
        throws ConnectionException, MonitorException
    {
        String siteperms = Token.selectAll( sites );
	if( siteperms.length() < 1 ) {
	    // An empty selection returns the input list unchanged without contacting the monitor.
	    return( sites );
	}
        String cmd = ":site_detach([" + siteperms + "])";
        ReplyFragment reply = ctx.sendRequest( cmd ).getFragment( 2, 1, 1, 0 );
        reply.checkStatus();
        return( sites );
    }

    /**
     * Gets detailed information about specified sites.
     *
     * @param ctx The Connection context the request will be sent to.
     * @param sites The {@code List} with site {@code Token}s.
     * @return The {@code Map} with site {@code Token}s and information objects ({@code SiteInfo})
     * @throws MonitorException If the reply from the monitor is somehow invalid.
     * @throws ConnectionException If there is no connection to the monitor established.
     */
    public static Map<Token,SiteInfo> getInfo( Connection ctx, List<Token> sites )
        throws ConnectionException, MonitorException
    {
        Map<Token,SiteInfo> info = new HashMap<Token,SiteInfo>();
        String siteperms = Token.selectAll( sites );
	// An empty selection returns an empty map without contacting the monitor.
	if( siteperms.length() < 1 ) {
	    return( info );
	}
        String cmd = ":site_get_info([" + siteperms + "],1)";
        List reply = ctx.sendRequest( cmd ).getFragmentsList();
        // The reply must have exactly two fragment groups; only the second one holds the per-site
        // fragments.
        if( reply.size() != 2 ) {
            MonitorException.throwInvalidReply();
        }
        List items = (List)reply.get( 1 );
        for( Object item : items ) {
            ReplyFragment fragment = (ReplyFragment)item;
            // A fragment with a nonzero status is skipped, so that site is absent from the map
            // instead of failing the call.
            if( fragment.getStatus() != ReplyFragment.STATUS_OK ) {
                continue;
            }
            List replyTokens = fragment.getTokens();
            // Only the first token is used; a fragment without any tokens is skipped.
            if( replyTokens.size() < 1 ) {
                continue;
            }
            // If the first token is not a String, the empty catch drops only this fragment.
            try {
                SiteInfo site = new SiteInfo( (String)replyTokens.get( 0 ) );
                List<Token> tokens = fragment.getObjects();
                for( Token token : tokens ) {
                    // Every object token of the fragment maps to the same SiteInfo instance; a
                    // later fragment overwrites an earlier entry for the same token.
                    info.put( token, site );
                }
            }
            catch( ClassCastException e ) {
            }
        }
        return( info );
    }
}

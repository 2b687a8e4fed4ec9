/*
 * Opens a GSI-secured socket to MainSM and hands it to the handshake shared with Connection. A
 * proxy credential is loaded from the given file, or from the CoG default proxy file when none is
 * given, and kept for getGlobusCredential. A GSS context built from that credential authenticates
 * the socket before setupConnection runs the MainSM protocol. I/O, credential and GSS failures
 * close any socket already opened and are rethrown as a ConnectionException with their own
 * message.
 */
package org.teldano.ocmg.base;

import java.io.IOException;

import org.globus.common.CoGProperties;
import org.globus.gsi.GlobusCredential;
import org.globus.gsi.CredentialException;
import org.globus.gsi.X509Credential;
import org.globus.gsi.gssapi.GSSConstants;
import org.globus.gsi.gssapi.GlobusGSSCredentialImpl;
import org.globus.gsi.gssapi.GlobusGSSManagerImpl;
import org.globus.gsi.gssapi.GlobusGSSName;
import org.globus.gsi.gssapi.net.GssSocket;
import org.globus.gsi.gssapi.net.GssSocketFactory;
import org.globus.gsi.gssapi.net.impl.GSIGssSocketFactory;
import org.gridforum.jgss.ExtendedGSSContext;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;

public class GSIConnection extends Connection {
	
	/** Proxy used for connection by the client.*/
	private GlobusCredential proxy;
	
	/** Creates GSI connection from the default proxy. */
	public GSIConnection(String host,int port) throws ConnectionException{
		// A null proxy file makes createConnection use the default proxy file.
		this(host, port, null);
	}
	
	/** Creates GSI connection using given proxy certificate. */
	public GSIConnection(String host,int port,String proxyCertFile)
	throws ConnectionException{
		// All work, including the MainSM handshake and starting the reply thread, happens here, so
		// a constructed object is already connected.
		createConnection(host, port, proxyCertFile);
	}
	
	/** Gets proxy used for this connection. */
	public GlobusCredential getGlobusCredential(){
		return proxy;
	}
	
	/** Create connection to MainSM. */
	private void createConnection(String host,int port,String proxyCertFile)
	throws ConnectionException {
		GssSocket socket=null;
		try{
			
			if (proxyCertFile==null)
				proxyCertFile=CoGProperties.getDefault().getProxyFile();
			// JGlobus 2.1.0's GlobusCredential(String) fails with a RuntimeException on a bad file
			X509Credential credential=new X509Credential(proxyCertFile);
			// Keeps a GlobusCredential built from the same key and chain, returned by
			// getGlobusCredential.
			proxy=new GlobusCredential(credential.getPrivateKey(), credential.getCertificateChain());
			
			// The context targets the proxy's own identity, and its credential may only initiate,
			// so this side acts as the client.
			ExtendedGSSContext context = (ExtendedGSSContext) 
			(new GlobusGSSManagerImpl()).createContext(
					new GlobusGSSName(proxy.getIdentity()),
					GSSConstants.MECH_OID,
					new GlobusGSSCredentialImpl(
							credential, 
							GSSCredential.INITIATE_ONLY
					),          
					GSSContext.DEFAULT_LIFETIME
			);
			
			GssSocketFactory factory = new GSIGssSocketFactory();  
			socket = (GssSocket)factory.createSocket(host,port,context);
			
			// Wrap mode is set before startHandshake, which authenticates before any MainSM bytes
			// are sent.
			socket.setWrapMode(GssSocket.GSI_MODE);        
			socket.startHandshake();
			
			// Failures here arrive as ConnectionException and pass through the catches below
			// unchanged.
			setupConnection(socket);
		} catch (IOException e) {
			// Errors from close are ignored so that the original cause is the one reported.
			if (socket!=null)
				try{socket.close();} catch (IOException ex) {}
			throw new ConnectionException("Cannot create connection.",e);
		} catch (CredentialException e) {
			if (socket!=null)
				try{socket.close();} catch (IOException ex) {}
			throw new ConnectionException("Problem with Globus proxy.",e);
		} catch (GSSException e) {
			if (socket!=null)
				try{socket.close();} catch (IOException ex) {}
			throw new ConnectionException("GSS-API specific error.",e);
		}
		
	}

}

/*
 * GSI side of the stand-in MainSM (see MainSM): the accepting end of the GSS-API handshake,
 * with the user's proxy credential (X509_USER_PROXY, as JGlobus finds it), the way a MainSM
 * running under the user's own proxy accepts its tools.
 */
package standin;

import java.net.Socket;

import org.globus.common.CoGProperties;
import org.globus.gsi.X509Credential;
import org.globus.gsi.gssapi.GlobusGSSCredentialImpl;
import org.globus.gsi.gssapi.GlobusGSSManagerImpl;
import org.globus.gsi.gssapi.net.GssSocket;
import org.globus.gsi.gssapi.net.impl.GSIGssSocketFactory;
import org.gridforum.jgss.ExtendedGSSContext;
import org.ietf.jgss.GSSCredential;

class Gsi {

	static Socket accept(Socket socket) throws Exception {
		// a failed handshake must not hang the connection's thread
		socket.setSoTimeout(10000);
		X509Credential proxy = new X509Credential(CoGProperties.getDefault().getProxyFile());
		ExtendedGSSContext context = (ExtendedGSSContext) new GlobusGSSManagerImpl().createContext(
				new GlobusGSSCredentialImpl(proxy, GSSCredential.ACCEPT_ONLY));
		GssSocket gssSocket = (GssSocket) new GSIGssSocketFactory().createSocket(socket,
				socket.getInetAddress().getHostAddress(), socket.getPort(), context);
		gssSocket.setUseClientMode(false);
		gssSocket.setWrapMode(2);
		gssSocket.startHandshake();
		socket.setSoTimeout(0);
		return gssSocket;
	}
}

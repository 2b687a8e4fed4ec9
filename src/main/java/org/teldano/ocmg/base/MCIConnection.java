/*
 * Opens a plain TCP socket to MainSM and passes it to the handshake in Connection; an I/O failure
 * closes the socket, if it was opened, and is rethrown as ConnectionException.
 */
package org.teldano.ocmg.base;

import java.io.IOException;
import java.net.Socket;

public class MCIConnection extends Connection {

	public MCIConnection(String host,int port) throws ConnectionException {
		createConnection(host, port);
	}

	private void createConnection(String host,int port)
	throws ConnectionException {
		Socket socket=null;
		try{
			
			socket=new Socket(host,port);
			setupConnection(socket);
		} catch (IOException e) {
			if (socket!=null)
				try{socket.close();} catch (IOException ex) {}
			throw new ConnectionException("Cannot create connection.",e);
		}
		
	}

}

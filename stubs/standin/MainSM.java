/*
 * Stand-in for the MainSM, the grid application monitor's server. This is not the real MainSM:
 * that one commands the service managers and local monitors on the grid's machines. This one
 * keeps a small model of applications, one site, nodes and processes, given on its command line
 * (see Model), and answers the client library's requests over the MainSM's TCP protocol on
 * 127.0.0.1, optionally GSI-authenticated. Lines typed on its standard input are events of the
 * monitored application (see Model.event).
 *
 *   java standin.MainSM [--port N] [--gsi] [--functions f1,f2] [NAME:PROCESSES:NODES ...]
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainSM {

	private final Model model;
	private final ServerSocket server;
	private final boolean gsi;
	private int nextMid = 1;

	public MainSM(Model model, int port, boolean gsi) throws IOException {
		this.model = model;
		this.gsi = gsi;
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		java.lang.Thread acceptor = new java.lang.Thread(this::accept, "MainSM acceptor");
		acceptor.start();
	}

	/** Builds the model and starts serving from command line arguments. */
	public static MainSM start(String... args) throws Exception {
		int port = 0;
		boolean gsi = false;
		List<String> functions = Arrays.asList("main");
		List<String> apps = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--port"))
				port = Integer.parseInt(args[++i]);
			else if (args[i].equals("--gsi"))
				gsi = true;
			else if (args[i].equals("--functions"))
				functions = Arrays.asList(args[++i].split(","));
			else
				apps.add(args[i]);
		}
		if (apps.isEmpty())
			apps.add("app:2:2");
		return new MainSM(new Model(apps, functions), port, gsi);
	}

	public static void main(String[] args) throws Exception {
		MainSM mainSM = start(args);
		System.out.println("MainSM Connection String: " + mainSM.getConnectionString());
		System.out.flush();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.isBlank())
				continue;
			try {
				System.out.println(mainSM.getModel().event(line));
			} catch (IllegalArgumentException e) {
				System.out.println(e.getMessage());
			}
		}
	}

	public Model getModel() {
		return model;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Address and port in hex, the form the console's --ocmg-mainsm reads. */
	public String getConnectionString() {
		return String.format("7f000001:%04x", getPort());
	}

	public void close() throws IOException {
		server.close();
	}

	private void accept() {
		try {
			while (true) {
				Socket socket = server.accept();
				Conn conn = new Conn(socket, nextMid++);
				java.lang.Thread thread = new java.lang.Thread(conn, "MainSM connection " + conn.mid);
				thread.setDaemon(true);
				thread.start();
			}
		} catch (IOException e) {
			// server closed
		}
	}

	/** Hands a socket on as it is, or with the GSI handshake done over it. */
	private Socket secure(Socket socket) throws Exception {
		return gsi ? Gsi.accept(socket) : socket;
	}

	/** One tool's connection. */
	class Conn implements Runnable {
		private static final int ACK_SIZE = 284;
		private Socket socket;
		private DataOutputStream out;
		final int mid;

		Conn(Socket socket, int mid) {
			this.socket = socket;
			this.mid = mid;
		}

		public void run() {
			try {
				socket = secure(socket);
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				socket.setTcpNoDelay(true);
				out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				in.readFully(new byte[ACK_SIZE]);
				ByteBuffer ack = ByteBuffer.allocate(ACK_SIZE);
				ack.putInt(0, 5);
				ack.putInt(12, mid);
				synchronized (this) {
					out.write(ack.array());
					out.flush();
				}
				while (true) {
					in.readInt();
					int tag = in.readInt();
					byte[] payload = new byte[in.readInt()];
					in.readFully(payload);
					if (tag == 15)
						break;
					if (tag == 0) {
						ByteBuffer b = ByteBuffer.wrap(payload);
						int length = b.getInt(28);
						String text = new String(payload, 32, length - 1, StandardCharsets.ISO_8859_1);
						model.request(this, b.getInt(20), text);
					}
				}
			} catch (Exception e) {
				// connection ended
			} finally {
				model.closed(this);
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		/** Sends a reply to the request id: two fragment lists. */
		synchronized void send(int requestId, List<Model.Frag> first, List<Model.Frag> second) {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream body = new DataOutputStream(bytes);
				body.writeInt(mid);
				body.writeInt(0);
				body.writeInt(requestId);
				body.writeInt(2);
				for (List<Model.Frag> list : Arrays.asList(first, second)) {
					body.writeInt(list.size());
					for (Model.Frag frag : list) {
						writeString(body, frag.objList());
						body.writeInt(frag.status());
						writeString(body, frag.result());
					}
				}
				out.writeInt(11);
				out.writeInt(2);
				out.writeInt(bytes.size());
				bytes.writeTo(out);
				out.flush();
			} catch (IOException e) {
				// the tool is gone
			}
		}

		private void writeString(DataOutputStream body, String s) throws IOException {
			byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
			body.writeInt(b.length + 1);
			body.write(b);
			body.writeByte(0);
		}
	}
}

package MelvaRo;

import MelvaRo.Diagnostics.DiagTrxThread;
import MelvaRo.InterfaceClient.InterfaceClientServer;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.net.Socket;

/** Helpers of the pool and connector tests: diag commands, pool counters, a second switch in its own JVM. */
class PoolTestSupport {

	static final String REQUEST = "<TRX><SRC>PRAC01</SRC><DST>MHG</DST><TPE>10</TPE><SEQ>000123</SEQ>"
			+ "<TME>2013-10-23 10:15:00</TME><DATA><MEMBER>12345678</MEMBER></DATA></TRX>";

	/** The Generic request with <POOL>pool</POOL> in its DATA. */
	static String toPool(String pool) {
		return REQUEST.replace("<MEMBER>", "<POOL>" + pool + "</POOL><MEMBER>");
	}

	static void write(Socket socket, String request) throws Exception {
		socket.getOutputStream().write((String.format("%09d", request.length()) + request).getBytes("ISO-8859-1"));
	}

	/** Reads one 9-digit framed answer; null when the switch closed the connection instead. */
	static String read(Socket socket) throws Exception {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] data = new byte[9];
			in.readFully(data);
			data = new byte[Integer.parseInt(new String(data, "ISO-8859-1"))];
			in.readFully(data);
			return new String(data, "ISO-8859-1");
		} catch (EOFException closed) {
			return null;
		}
	}

	/** Sends a command to a diag port with the project's client, DiagTrxThread, and returns the answer. */
	static String diag(int port, String command) throws Exception {
		DiagTrxThread diag = new DiagTrxThread("127.0.0.1", port, 10000, command);
		diag.thread.join(10000);
		return diag.result;
	}

	static String status(int diagPort, String env, String pool) throws Exception {
		return diag(diagPort, "CONNECTOR_STATUS<ENV>" + env + "</ENV><POOLID>" + pool + "</POOLID>");
	}

	static long trx(String env, String pool) {
		return InterfaceClientServer.getRPC_Connector(env, pool).getTransactions();
	}

	/** Starts a switch from config in a JVM of its own (its log in target/) and waits for its diag port. */
	static Process startOtherSwitch(String config, int diagPort) throws Exception {
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "MelvaRo.InterfaceClient.InterfaceClientServer", config)
				.redirectErrorStream(true).redirectOutput(new File("target/" + new File(config).getName() + ".log")).start();
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", diagPort)) {
				return process;
			} catch (Exception notYet) {
				Thread.sleep(200);
			}
		}
		process.destroy();
		throw new IllegalStateException("switch " + config + " did not start");
	}
}

package MelvaRo;

import MelvaRo.InterfaceClient.InterfaceClientServer;

import java.io.EOFException;
import java.io.File;
import java.net.Socket;

/** Helpers of the pool and connector tests: diag commands, pool counters, a second switch in its own JVM. */
class PoolTestSupport {

	static final String REQUEST = GenericSwitchTest.REQUEST;

	/** The Generic request with <POOL>pool</POOL> in its DATA. */
	static String toPool(String pool) {
		// POOL goes just before MEMBER. A request without "<MEMBER>" would be sent unchanged.
		return REQUEST.replace("<MEMBER>", "<POOL>" + pool + "</POOL><MEMBER>");
	}

	/** Reads one 9-digit framed answer; null when the switch closed the connection instead. */
	static String read(Socket socket) throws Exception {
		try {
			return SwitchTestSupport.readFrame(socket);
		} catch (EOFException closed) {
			return null;
		}
	}

	static String status(int diagPort, String env, String pool) throws Exception {
		return SwitchTestSupport.diag(diagPort, "CONNECTOR_STATUS<ENV>" + env + "</ENV><POOLID>" + pool + "</POOLID>");
	}

	static long trx(String env, String pool) {
		return InterfaceClientServer.getRPC_Connector(env, pool).getTransactions();
	}

	/** Starts a switch from config in a JVM of its own (its log in target/) and waits for its diag port. */
	static Process startOtherSwitch(String config, int diagPort) throws Exception {
		// Same java and class path as this JVM. Output and errors both go to target/<config file
		// name>.log.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "MelvaRo.InterfaceClient.InterfaceClientServer", config)
				.redirectErrorStream(true).redirectOutput(new File("target/" + new File(config).getName() + ".log")).start();
		// Up to 100 tries 200 ms apart, about 20 s. A connect proves the diag port listens, and
		// the socket is closed at once.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", diagPort)) {
				return process;
			} catch (Exception notYet) {
				Thread.sleep(200);
			}
		}
		// Stopped so a switch that never listened does not keep running.
		process.destroy();
		throw new IllegalStateException("switch " + config + " did not start");
	}
}

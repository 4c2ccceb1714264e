/*
 * Checks where the switch from config/routing.xml sends each request by comparing the LIVE
 * transaction count of every pool before and after one call. route does that bookkeeping. The
 * tests cover routing by TQ-FUNCTION, by pool element and by default, reloading the function table
 * from a fake application server on 9713 through the diag port, and a transaction split into two
 * commands.
 */
package MelvaRo;

import static MelvaRo.PoolTestSupport.REQUEST;
import static MelvaRo.SwitchTestSupport.diag;
import static MelvaRo.PoolTestSupport.trx;
import static MelvaRo.SwitchTestSupport.send;
import static MelvaRo.SwitchTestSupport.tag;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MelvaRo.Generic.GenTransaction;
import MelvaRo.InterfaceClient.InterfaceClientServer;
import MelvaRo.InterfaceClient.InterfaceClientThread;
import MelvaRo.InterfaceClient.InterfaceHeader;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** R1 routing and R6 routing table from the application server, config/routing.xml. */
class RoutingSwitchTest {

	@BeforeAll
	static void start() throws Exception {
		SwitchTestSupport.startEcho("9710");
		SwitchTestSupport.startSwitch("config/routing.xml"); // the application server on 9713 is not up yet
	}

	static final String[] POOLS = { "COBOL", "CLAIMS", "STANDBY", "APPSRV" };

	/** Sends the request and returns the name of the pool whose transaction count went up. */
	static String route(Socket socket, String request, String tqFunction) throws Exception {
		long[] before = new long[4];
		for (int i = 0; i < 4; i++)
			before[i] = trx("LIVE", POOLS[i]);
		String reply = send(socket, request);
		assertEquals("000", tag(reply, "ERR"));
		assertEquals(tqFunction, tag(tag(reply, "DATA"), "TQ-FUNCTION"));
		String routed = "";
		for (int i = 0; i < 4; i++)
			routed += trx("LIVE", POOLS[i]) == before[i] ? "" : trx("LIVE", POOLS[i]) - before[i] + POOLS[i];
		return routed;
	}

	@Test
	void routesByTqFunctionThenByPoolElseToCobol() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 9700)) {
			// TPE 20 comes back as CLMENQ and counts in CLAIMS; next a STANDBY pool element wins,
			// and the plain request falls to COBOL.
			assertEquals("1CLAIMS", route(socket, REQUEST.replace("<TPE>10", "<TPE>20"), "CLMENQ"));
			assertEquals("1STANDBY", route(socket, PoolTestSupport.toPool("STANDBY"), "MEMENQ"));
			assertEquals("1COBOL", route(socket, REQUEST, "MEMENQ"));
		}
	}

	@Test
	void servicesOfTheApplicationServerRouteToItsPoolAfterUpdateTqFunctions() throws Exception {
		String benefit = REQUEST.replace("<TPE>10", "<TPE>40");
		try (Socket socket = new Socket("127.0.0.1", 9700)) {
			// the server was unreachable at start-up: logged, the switch started, BENENQ is not routed
			assertEquals("1COBOL", route(socket, benefit, "BENENQ"));

			// Read up front so the fake server answers with this file's function table.
			byte[] table = Files.readAllBytes(Paths.get("config/appserver-services.xml"));
			StringBuilder asked = new StringBuilder();
			// Accepts a single connection, records the framed request and answers with the table
			// under the same 9-digit framing, holding the socket half a second before it closes.
			Thread appServer = new Thread(() -> {
				try (ServerSocket server = new ServerSocket(9713); Socket client = server.accept()) {
					asked.append(SwitchTestSupport.readFrame(client));
					SwitchTestSupport.write(client, new String(table));
					Thread.sleep(500);
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			appServer.start();
			// Gives the thread time to bind 9713 before the diag command makes the switch connect.
			Thread.sleep(200);
			String xref = diag(9701, "UPDATE_TQ_FUNCTIONS");
			// join makes the appended request visible here before it is read.
			appServer.join();
			assertEquals("LISTALLSERVICESNAMES", tag(asked.toString(), "TQ-FUNCTION"));
			assertEquals("AMED", tag(asked.toString(), "CLM_ACCOUNT"));
			assertTrue(xref.contains("<function><name>BENENQ</name><env>APPSRV</env></function>"), xref);
			assertTrue(xref.contains("<function><name>CLMENQ</name><env>CLAIMS</env></function>"), xref);

			assertEquals("1APPSRV", route(socket, benefit, "BENENQ"));
		}
	}
	/** A transaction of two commands: the second is the first without its <POOL>STANDBY</POOL>. */
	public static class TwoCommands extends GenTransaction {
		/**
		 * Counts doBreakCommand calls for this transaction instance only.
		 */
		int commands = 0;

		public TwoCommands(byte[] request, InterfaceHeader header, InterfaceClientThread parent) throws Exception {
			super(request, header, parent);
		}

		@Override
		public boolean doBreakCommand() {
			// After the first call the element is already gone, so the replace does nothing; true
			// comes back only on the second call.
			data = data.replace("<POOL>STANDBY</POOL>", "");
			return ++commands == 2;
		}
	}

	@Test
	void eachCommandOfATransactionIsRoutedOnItsOwn() throws Exception {
		// The field is static, so the switch builds TwoCommands for every connection until the
		// finally restores GenTransaction for other tests.
		InterfaceClientServer.transactionClassName = TwoCommands.class.getName();
		try (Socket socket = new Socket("127.0.0.1", 9700)) {
			assertEquals("1COBOL1STANDBY", route(socket, PoolTestSupport.toPool("STANDBY"), "MEMENQ"));
		} finally {
			InterfaceClientServer.transactionClassName = GenTransaction.class.getName();
		}
	}
}

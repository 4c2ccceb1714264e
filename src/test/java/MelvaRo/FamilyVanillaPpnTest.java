/*
 * Starts an echo on 9404 and the switch from config/vanilla-ppn.xml. It sends two documents
 * through one ppn client on 9400 and checks that CLM_ACCOUNT and CLM_DEST, both DEFAULT, were
 * inserted and that no dead pool objects were removed. A second test aims the client at a listener
 * that never answers.
 */
package MelvaRo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import MelvaRo.InterfaceClient.InterfaceClientServer;
import MelvaRo.ppn.TCPIPClient;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** config/vanilla-ppn.xml: VanillaHeader + PpnSendTransaction through the pool class PpnConnector. */
class FamilyVanillaPpnTest {

	@BeforeAll
	static void start() throws Exception {
		SwitchTestSupport.startEcho("9404");
		SwitchTestSupport.startSwitch("config/vanilla-ppn.xml");
	}

	@Test
	void passesThroughAndReusesThePooledConnector() throws Exception {
		TCPIPClient client = new TCPIPClient("127.0.0.1", 9400, -1);
		for (String member : new String[] { "12345678", "87654321" }) {
			String reply = new String(client.doHP_XML_RPC("<doc><TQ-FUNCTION>MEMENQ</TQ-FUNCTION><MEMBER>" + member + "</MEMBER></doc>"));
			assertEquals("<doc><CLM_ACCOUNT>DEFAULT</CLM_ACCOUNT><CLM_DEST>DEFAULT</CLM_DEST><TQ-FUNCTION>MEMENQ</TQ-FUNCTION>"
					+ "<MEMBER>" + member + "</MEMBER></doc>", reply);
		}
		// the PpnConnector handed back to the pool is taken again, not dropped as dead
		assertEquals(0, InterfaceClientServer.getDeadPoolObjectsRemoved());
	}
	@Test
	void aBackEndThatDoesNotAnswerTimesTheReadOut() throws Exception {
		// Port 0 asks the system for a free port; connections queue on this socket but nothing
		// reads or replies.
		try (ServerSocket silent = new ServerSocket(0)) {
			// The third argument, -1 in the test above, is 500 here; the 5 s limit below expects
			// it to bound the read.
			TCPIPClient client = new TCPIPClient("127.0.0.1", silent.getLocalPort(), 500);
			// The preemptive timeout aborts the call after 5 s, so an unbounded read fails this
			// test instead of hanging the run.
			assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(Exception.class, () -> client.doHP_XML_RPC("<doc/>")));
		}
	}
}

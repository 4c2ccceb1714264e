package MelvaRo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import MelvaRo.InterfaceClient.InterfaceClientServer;
import MelvaRo.Solutio.TCPIPClient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** config/vanilla-solutio.xml: VanillaHeader + MhrsSendTransaction through the pool class MhrsConnector. */
class FamilyVanillaSolutioTest {

	@BeforeAll
	static void start() throws Exception {
		SwitchTestSupport.startEcho("9384");
		SwitchTestSupport.startSwitch("config/vanilla-solutio.xml");
	}

	@Test
	void passesThroughAndReusesThePooledConnector() throws Exception {
		TCPIPClient client = new TCPIPClient("127.0.0.1", 9380, -1);
		// Two members through one client, so the second must reuse the MhrsConnector handed back
		// after the first.
		for (String member : new String[] { "12345678", "87654321" }) {
			String reply = new String(client.doHP_XML_RPC("<doc><TQ-FUNCTION>MEMENQ</TQ-FUNCTION><MEMBER>" + member + "</MEMBER></doc>"));
			// The switch inserts the DEFAULT account and destination ahead of TQ-FUNCTION. The
			// rest returns from the echo back end as sent.
			assertEquals("<doc><CLM_ACCOUNT>DEFAULT</CLM_ACCOUNT><CLM_DEST>DEFAULT</CLM_DEST><TQ-FUNCTION>MEMENQ</TQ-FUNCTION>"
					+ "<MEMBER>" + member + "</MEMBER></doc>", reply);
		}
		// the MhrsConnector handed back to the pool is taken again, not dropped as dead
		assertEquals(0, InterfaceClientServer.getDeadPoolObjectsRemoved());
	}
}

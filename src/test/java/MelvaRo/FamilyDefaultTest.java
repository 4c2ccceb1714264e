/*
 * Starts an echo on 9364 and a switch from config/default.xml, sends one HP XML RPC with the
 * "DEFAULT " environment prefix, and checks that the reply gains CLM_ACCOUNT and CLM_DEST, both
 * DEFAULT, ahead of TQ-FUNCTION, with the |0|0| tail unchanged.
 */
package MelvaRo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import MelvaRo.Test.TCPIPClient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** config/default.xml with the client class of TestHpUXServer: 9-digit length, 8-byte environment, payload. */
class FamilyDefaultTest {

	@BeforeAll
	static void start() throws Exception {
		SwitchTestSupport.startEcho("9364");
		SwitchTestSupport.startSwitch("config/default.xml");
	}

	@Test
	void insertsAccountAndDestinationBeforeTheFunction() throws Exception {
		TCPIPClient client = new TCPIPClient("127.0.0.1", 9360, -1);
		String reply = new String(client.doHP_XML_RPC("DEFAULT <doc><TQ-FUNCTION>PING</TQ-FUNCTION><MEMBER>1</MEMBER></doc>|0|0|"));
		assertEquals("<doc><CLM_ACCOUNT>DEFAULT</CLM_ACCOUNT><CLM_DEST>DEFAULT</CLM_DEST>"
				+ "<TQ-FUNCTION>PING</TQ-FUNCTION><MEMBER>1</MEMBER></doc>|0|0|", reply);
	}
}

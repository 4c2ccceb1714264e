/*
 * Starts an echo on 9304 and the switch from config/generic-notremove.xml, then sends one
 * transaction whose NAME holds the reference &#39;. It checks that the reply keeps the reference
 * as written and sets ERR 000. The reply also reuses the SEQ, uses the request's DST as SRC and
 * carries TQ-FUNCTION MEMENQ inside DATA.
 */
package MelvaRo;

import static MelvaRo.SwitchTestSupport.send;
import static MelvaRo.SwitchTestSupport.tag;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** config/generic-notremove.xml: GenTransactionNotRemoveXMLChars keeps &#nn; in the back end's answer. */
class FamilyGenericNotRemoveTest {

	@BeforeAll
	static void start() throws Exception {
		SwitchTestSupport.startEcho("9304");
		SwitchTestSupport.startSwitch("config/generic-notremove.xml");
	}

	@Test
	void keepsCharacterReferences() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 9300)) {
			String reply = send(socket, "<TRX><SRC>PRAC01</SRC><DST>MHG</DST><TPE>10</TPE><SEQ>000124</SEQ>"
					+ "<TME>2013-10-23 10:15:00</TME><DATA><NAME>O&#39;Brien</NAME></DATA></TRX>");
			assertEquals("000", tag(reply, "ERR"));
			assertEquals("MHG", tag(reply, "SRC"));
			assertEquals("000124", tag(reply, "SEQ"));
			// The reference is still in its escaped form, not turned into an apostrophe.
			assertEquals("O&#39;Brien", tag(tag(reply, "DATA"), "NAME"));
			assertEquals("MEMENQ", tag(tag(reply, "DATA"), "TQ-FUNCTION"));
		}
	}
}

/*
 * Starts only the switch of config/generic-sax.xml, with no back end, so every reply is built by
 * the switch itself from the parsed request. One test checks the swapped header fields, ERR 000
 * and DATA reproduced with its attribute and escaping, then a bare PING on the same socket. The
 * other declares an external entity in a DOCTYPE and checks that its element comes back empty.
 */
package MelvaRo;

import static MelvaRo.SwitchTestSupport.send;
import static MelvaRo.SwitchTestSupport.tag;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** config/generic-sax.xml: GenSAXTransaction reads the request with XmlListenerSaxHandler and answers it itself. */
class FamilyGenericSaxTest {

	@BeforeAll
	static void start() throws Exception {
		SwitchTestSupport.startSwitch("config/generic-sax.xml");
	}

	@Test
	void answersTheParsedFieldsAndPassesPingsThrough() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 9340)) {
			String reply = send(socket, "<TRX><SRC>PRAC01</SRC><DST>MHG</DST><TPE>10</TPE><SEQ>000126</SEQ><TME>2013-10-23 10:15:00</TME>"
					+ "<DATA><TQ-FUNCTION>MEMENQ</TQ-FUNCTION><MEMBER type=\"main\">O&amp;Brien</MEMBER></DATA></TRX>");
			// SRC and DST are swapped: the request's PRAC01 becomes the reply's DST.
			assertEquals("MHG", tag(reply, "SRC"));
			assertEquals("PRAC01", tag(reply, "DST"));
			assertEquals("10", tag(reply, "TPE"));
			assertEquals("000126", tag(reply, "SEQ"));
			assertEquals("000", tag(reply, "ERR"));
			// &amp; is written back escaped and the type attribute survives the round trip.
			assertEquals("<TQ-FUNCTION>MEMENQ</TQ-FUNCTION><MEMBER type=\"main\">O&amp;Brien</MEMBER>", tag(reply, "DATA"));

			// Non-XML PING on the same connection comes back unchanged.
			assertEquals("PING", send(socket, "PING"));
		}
	}

	@Test
	void doesNotReadExternalEntities() throws Exception {
		// The temp file holds known text; if the entity were resolved, LOCALFILE would appear
		// inside MEMBER.
		Path file = Files.createTempFile("sax", ".txt");
		Files.writeString(file, "LOCALFILE");
		try (Socket socket = new Socket("127.0.0.1", 9340)) {
			String reply = send(socket, "<!DOCTYPE TRX [<!ENTITY m SYSTEM \"" + file.toUri() + "\">]><TRX><SRC>PRAC01</SRC><DST>MHG</DST>"
					+ "<TPE>10</TPE><SEQ>000127</SEQ><DATA><TQ-FUNCTION>MEMENQ</TQ-FUNCTION><MEMBER>&m;</MEMBER></DATA></TRX>");
			assertEquals("<TQ-FUNCTION>MEMENQ</TQ-FUNCTION><MEMBER></MEMBER>", tag(reply, "DATA"));
		} finally {
			// Runs even when send or an assertion throws.
			Files.delete(file);
		}
	}
}

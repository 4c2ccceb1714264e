package MelvaRo;

import static MelvaRo.SwitchTestSupport.send;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** config/generic-sax.xml: GenSAXTransaction reads the request with XmlListenerSaxHandler and answers it itself. */
class FamilyGenericSaxTest {

	@BeforeAll
	static void start() throws Exception {
		SwitchTestSupport.startSwitch("config/generic-sax.xml");
	}

	/** GenSAXTransaction closes each tag as <TAG/> */
	static String field(String reply, String tag) {
		int start = reply.indexOf("<" + tag + ">") + tag.length() + 2;
		return reply.substring(start, reply.indexOf("<" + tag + "/>", start));
	}

	@Test
	void answersTheParsedFieldsAndPassesPingsThrough() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 9340)) {
			String reply = send(socket, "<TRX><SRC>PRAC01</SRC><DST>MHG</DST><TPE>10</TPE><SEQ>000126</SEQ><TME>2013-10-23 10:15:00</TME>"
					+ "<DATA><TQ-FUNCTION>MEMENQ</TQ-FUNCTION><MEMBER type=\"main\">O&amp;Brien</MEMBER></DATA></TRX>");
			assertEquals("MHG", field(reply, "SRC"));
			assertEquals("PRAC01", field(reply, "DST"));
			assertEquals("10", field(reply, "TPE"));
			assertEquals("000126", field(reply, "SEQ"));
			assertEquals("000", field(reply, "ERR"));
			assertEquals("<TQ-FUNCTION>MEMENQ</TQ-FUNCTION><MEMBER type=\"main\">O&amp;Brien</MEMBER>", field(reply, "DATA"));

			assertEquals("PING", send(socket, "PING"));
		}
	}
}

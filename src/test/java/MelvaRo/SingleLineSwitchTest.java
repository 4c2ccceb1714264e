package MelvaRo;

import static MelvaRo.SwitchTestSupport.tag;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The switch started from config/singleline.xml (Medikredit single line) with EchoTestServer as its back end. */
class SingleLineSwitchTest {

	/** Claim record (layout in the comment of Medikredit/SingleLine/MkHeaders.java); TestMKInterface pads it to 128. */
	static final String CLAIM = "HEALTHNT" + "02" + "01" + "20131023101500" + "12345678           " + "01" + "OPER000001"
			+ "20131023" + "101500" + "PR000123" + "BR000001" + "SC000042" + "0000" + "20131023" + "101500";
	/** Reversal record: member at 26, connection method, date, time, provider, script at 69. */
	static final String REVERSAL = "HEALTHNT" + "05" + "01" + "20131023101500" + "12345678           " + "01"
			+ "20131023" + "101600" + "PR000123" + "SC000042";
	/**
	 * The length is 14 + 4 + 14 = 32, the length passed at the send. The date field is literal
	 * pattern text, and the handshake reply returns it unchanged.
	 */
	static final String HANDSHAKE = "HEALTHNT010200" + "0001" + "CCYYMMDDHHMMSS";

	/** What the echo back end reads: 9-digit length and the switch's XML. */
	static final List<String> backEnd = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		startEchoAndWatchIt();
		SwitchTestSupport.startSwitch("config/singleline.xml");
	}

	static void startEchoAndWatchIt() throws Exception {
		SwitchTestSupport.startEcho("9620");
		// The echo server logs each frame it reads at DEBUG on this logger. The appender keeps
		// those frames so the tests can see what the back end received.
		Logger echo = Logger.getLogger("MelvaRo.Test.ServeOneJabber");
		echo.setLevel(Level.DEBUG);
		echo.addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				// Only messages of nine digits followed by '<' are frames; substring(9) drops the
				// length header.
				if (String.valueOf(event.getMessage()).matches("\\d{9}<.*"))
					backEnd.add(event.getMessage().toString().substring(9));
			}
			public void close() {
			}
			// No layout is needed because the raw message is used.
			public boolean requiresLayout() {
				return false;
			}
		});
	}

	/**
	 * Sends what TestMKInterface.singleTest sends (TYPE, sequence 0001, 4-digit length + 9, the record padded to
	 * length) and reads its reply as the tool does; returns the 13-byte reply header and the data.
	 */
	static String[] sendMk(int port, char type, String record, int length) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			// Pads with spaces up to length but never truncates, so length must be at least the
			// record's length.
			String data = String.format("%-" + length + "s", record);
			OutputStream out = socket.getOutputStream();
			// The header is the type, sequence 0001 and the body length plus 9 in four digits. For
			// length 128 that is "M00010137" followed by 128 bytes.
			out.write((type + "0001" + String.format("%04d", length + 9) + data).getBytes("ISO-8859-1"));
			out.flush();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] header = new byte[13];
			in.readFully(header);
			// The first four header digits hold the body length plus 9. "0094" gives an 85-byte
			// body, the size assertReply expects.
			byte[] reply = new byte[Integer.parseInt(new String(header, 0, 4, "ISO-8859-1")) - 9];
			in.readFully(reply);
			return new String[] { new String(header, "ISO-8859-1"), new String(reply, "ISO-8859-1") };
		}
	}

	/** Checks the 85-byte reply record field by field (layout of the error record in getMkErrorString). */
	static void assertReply(String reply, String origin, String code, String time, String provider) {
		assertEquals(85, reply.length(), reply);
		assertEquals(origin, reply.substring(0, 8));
		assertEquals(code, reply.substring(8, 10)); // the back end's TRANSACTION-CODE: the echo returns the request's
		assertEquals("01", reply.substring(10, 12));
		assertEquals("20131023", reply.substring(12, 20));
		assertEquals(time, reply.substring(20, 26));
		assertEquals("12345678           ", reply.substring(26, 45));
		assertEquals("0000", reply.substring(45, 49)); // no RESPONSE-CODE in the echo: zero padded
		assertEquals("000000000000000", reply.substring(49, 64)); // script count, amount, benefit date
		assertEquals("     ", reply.substring(64, 69)); // benefit type
		assertEquals(provider, reply.substring(69, 77));
		assertEquals("SC000042", reply.substring(77, 85));
	}

	@Test
	void claimGoesThroughTheMapsToTheBackEndAndBackAsTheReplyRecord() throws Exception {
		String[] reply = sendMk(9600, 'M', CLAIM, 128);
		// The last captured frame is this claim's request only while requests run one at a time.
		String xml = "<DATA>" + backEnd.get(backEnd.size() - 1) + "</DATA>";
		assertEquals("REALCLM", tag(xml, "TQ-FUNCTION"));
		assertEquals("C", tag(xml, "FUNCTION"));
		// The switch generates the auth number, so only its 13-digit form is checked.
		assertTrue(tag(xml, "CLAIM-AUTH-NO").matches("\\d{13}"));
		assertEquals("02", tag(xml, "TRANSACTION-CODE"));
		assertEquals("12345678", tag(xml, "MEMBER"));
		assertEquals("OPER000001", tag(xml, "OPERATOR"));
		assertEquals("101500", tag(xml, "CURRENT-TIME"));
		assertEquals("PR000123", tag(xml, "PROVIDER"));
		assertEquals("SC000042", tag(xml, "SCRIPT"));
		assertEquals("0094B00010094", reply[0]);
		assertReply(reply[1], "BANKMED ", "02", "101500", "PR000123");
	}

	@Test
	void reversalGoesThroughTheReverseMapAndComesBackZeroed() throws Exception {
		// The reversal is sent unpadded, at its own length.
		String[] reply = sendMk(9600, 'M', REVERSAL, REVERSAL.length());
		String xml = "<DATA>" + backEnd.get(backEnd.size() - 1) + "</DATA>";
		assertEquals("R", tag(xml, "FUNCTION"));
		// The reverse map carries neither an auth number nor an operator.
		assertNull(tag(xml, "CLAIM-AUTH-NO"));
		assertNull(tag(xml, "OPERATOR"));
		assertEquals("101600", tag(xml, "CURRENT-TIME"));
		assertEquals("PR000123", tag(xml, "PROVIDER"));
		assertEquals("SC000042", tag(xml, "SCRIPT"));
		// the back end's provider is blanked (and script count, amount, benefit date zeroed) for a reversal
		assertReply(reply[1], "BANKMED ", "05", "101600", "        ");
	}

	@Test
	void handshakeAndStatusAreAnsweredBySwitchUnderOneHeader() throws Exception {
		String[] handshake = sendMk(9600, 'M', HANDSHAKE, 32);
		// The body is 8 + 2 + 2 + 20 = 32 bytes, and 32 + 9 gives 0041 in both length fields.
		assertEquals("0041B00010041", handshake[0]);
		assertEquals("BANKMED " + "10" + "01" + "000001CCYYMMDDHHMMSS", handshake[1]);
		assertStatus(9600);
	}

	@Test
	void unknownCodeAndShortStatus() throws Exception {
		assertUnknownCodeAndShortStatus(9600, "BANKMED ");
	}

	/** An unknown code gets the error record dated now; a B header with a short body the counters. */
	static void assertUnknownCodeAndShortStatus(int port, String origin) throws Exception {
		String error = sendMk(port, 'M', CLAIM.replace("HEALTHNT02", "HEALTHNT09"), 128)[1];
		// The error record is dated at the time of the reply, not the request, so only 14 digits
		// are matched there.
		assertTrue(error.matches(origin + ".*\\d{14}12345678 +0526.*"), error);
		// A B header gets the counters even with a 4-byte body that is not a handshake.
		assertTrue(sendMk(port, 'B', "PING", 4)[1].matches("\\|\\d+\\|NO_DTG\\|\\d+\\|"));
	}

	/** A B header is answered with the counters, under the one header InterfaceClientThread writes. */
	static void assertStatus(int port) throws Exception {
		String[] status = sendMk(port, 'B', HANDSHAKE, 32);
		assertTrue(status[1].matches("\\|\\d+\\|NO_DTG\\|\\d+\\|"), status[1]);
		// Both length fields hold the body length plus 9; a 20-byte body gives "0029B00010029".
		assertEquals(String.format("%04dB0001%04d", status[1].length() + 9, status[1].length() + 9), status[0]);
	}
}

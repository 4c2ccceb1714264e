package MelvaRo;

import static MelvaRo.SwitchTestSupport.tag;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MelvaRo.Solutio.AuthTransfrom;
import MelvaRo.Solutio.SolutioTransaction;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The switch started from config/solutio.xml (EchoTestServer as back end), sent STX-framed XML as a raw socket client does. */
class SolutioSwitchTest {

	static final String AUTH = "<?xml version=\"1.0\"?><AuthRequest><TranNum>42</TranNum><TranDate>20131023</TranDate><AuthLines>2</AuthLines>"
			+ "<Auth><PatNum>1</PatNum><MemNum>1234567</MemNum><SchemeCode>GEMS</SchemeCode><NappiCode>708591</NappiCode>"
			+ "<AuthDate>20131023</AuthDate><CommencementDate>20131001</CommencementDate><TerminationDate>20141001</TerminationDate>"
			+ "<BenefitID>77</BenefitID></Auth>\n\t<Auth><PatNum>2</PatNum><MemNum>7654321</MemNum></Auth></AuthRequest>";
	static final String BENEFIT = "<MemberBenefit><TranNum>43</TranNum><MembershipNumber>1234567</MembershipNumber>"
			+ "<BenefitDate>20131023</BenefitDate></MemberBenefit>";

	@BeforeAll
	static void start() throws Exception {
		SwitchTestSupport.startEcho("9510");
		SwitchTestSupport.startSwitch("config/solutio.xml");
	}

	/** Sends STX "00" "REQ" %08d ETX + xml + 0x04, checks the reply header and returns the reply body. */
	static String sendStx(Socket socket, String xml) throws Exception {
		byte[] body = (xml + "\u0004").getBytes("ISO-8859-1");
		OutputStream out = socket.getOutputStream();
		out.write(String.format("\u000200REQ%08d\u0003", body.length).getBytes("ISO-8859-1"));
		out.write(body);
		out.flush();
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] header = new byte[15];
		in.readFully(header);
		String h = new String(header, "ISO-8859-1");
		assertEquals("\u000200RES", h.substring(0, 6));
		assertEquals('\u0003', h.charAt(14));
		byte[] reply = new byte[Integer.parseInt(h.substring(6, 14))];
		in.readFully(reply);
		return new String(reply, "ISO-8859-1");
	}

	static String send(String xml) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 9500)) {
			String reply = sendStx(socket, xml);
			assertTrue(reply.endsWith("\u0004"));
			return reply;
		}
	}

	@Test
	void defaultTransformRoutesTrxByTpeAndSwapsSourceAndDestination() throws Exception {
		String reply = send("<TRX><SRC>PRAC01</SRC><DST>MHG</DST><TPE>10</TPE><SEQ>000123</SEQ><TME>2013-10-23 10:15:00</TME>"
				+ "<DATA><MEMBER>12345678</MEMBER></DATA></TRX>");
		assertEquals("MHG", tag(reply, "SRC"));
		assertEquals("PRAC01", tag(reply, "DST"));
		assertEquals("10", tag(reply, "TPE"));
		assertEquals("000123", tag(reply, "SEQ"));
		assertEquals("2013-10-23 10:15:00", tag(reply, "TME"));
		assertEquals("MEMENQ", tag(reply, "TQ-FUNCTION")); // the echoed back-end request
		assertEquals("12345678", tag(reply, "MEMBER"));
	}

	@Test
	void authTransformSendsOneD1PerAuthLineAndAnswersOneAuthResEach() throws Exception {
		String reply = send(AUTH);
		assertTrue(reply.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><AuthResponse><Transaction><TranNum>42</TranNum>"
				+ "<TranDate>20131023</TranDate><AuthLines>2</AuthLines></Transaction><AuthRes>"));
		String[] lines = reply.split("<AuthRes>");
		assertEquals(3, lines.length);
		assertEquals("GEMS", tag(lines[1], "SchemeCode"));
		assertEquals("001234567", tag(lines[1], "MemNum"));
		assertEquals("01", tag(lines[1], "PatNum"));
		assertEquals("708591", tag(lines[1], "NappiCode"));
		assertEquals("20131023", tag(lines[1], "AuthDate"));
		assertEquals("20131001", tag(lines[1], "CommencementDate"));
		assertEquals("20141001", tag(lines[1], "TerminationDate"));
		assertEquals("007654321", tag(lines[2], "MemNum"));
		assertEquals("02", tag(lines[2], "PatNum"));

		// the back-end request (not echoed into the reply): BEN-ID comes from <BenefitID>
		String request = new AuthTransfrom().transformInput(new SolutioTransaction(), AUTH);
		assertTrue(request.startsWith("<doc><TQ-FUNCTION>SOLAUTH</TQ-FUNCTION>"));
		assertEquals("20141001", tag(request, "DT-TILL"));
		assertEquals("77", tag(request, "BEN-ID"));
	}

	@Test
	void benefitTransformKeepsTheBenefitDate() throws Exception {
		String reply = send(BENEFIT);
		assertTrue(reply.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><MemberBenefitResponse>"));
		assertEquals("43", tag(reply, "TranNum"));
		assertEquals("001234567", tag(reply, "MembershipNumber"));
		assertEquals("20131023", tag(reply, "BenefitDate"));
		assertEquals("", tag(reply, "ListOfBenefits"));
	}

	@Test
	void genericTransactionAnswersTheOutputElement() throws Exception {
		String reply = send("<PatientValidation><TranNum>44</TranNum><output><Status>OK</Status></output></PatientValidation>");
		assertEquals("<?xml version='1.0' encoding='UTF-8' ?><Status>OK</Status>\u0004", reply);
	}

	@Test
	void unknownRootElementGetsTheErrorReplyOnTheSameConnection() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 9500)) {
			String error = sendStx(socket, "<Unknown><TranNum>45</TranNum></Unknown>");
			assertTrue(error.startsWith("Transaction error. Header = |\u000200REQ00000041\u0003|"));
			assertTrue(error.endsWith("Exception = MelvaRo.InterfaceClient.TransactionException: Invalid Transaction Type"));
			assertEquals("001234567", tag(sendStx(socket, BENEFIT), "MembershipNumber"));
		}
	}
}

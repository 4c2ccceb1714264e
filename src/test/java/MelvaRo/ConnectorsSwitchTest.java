package MelvaRo;

import static MelvaRo.SwitchTestSupport.diag;
import static MelvaRo.PoolTestSupport.status;
import static MelvaRo.PoolTestSupport.trx;
import static MelvaRo.SwitchTestSupport.tag;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** R4 connectors, config/connectors.xml; the HTTP and SOAP services played by the JDK's HTTP server on 9744. */
class ConnectorsSwitchTest {

	static HttpServer http;
	/**
	 * Handlers run on the HTTP server's threads, hence the concurrent map; only the last request
	 * per path is kept.
	 */
	static final Map<String, String> posted = new ConcurrentHashMap<>();

	@BeforeAll
	static void start() throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 9744), 0);
		for (String path : new String[] { "/claims", "/ws/member", "/ws/fail", "/soap/MemberService" })
			http.createContext(path, exchange -> {
				String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
				// With no SOAPAction header, getFirst gives null and the entry reads "null|body".
				posted.put(path, exchange.getRequestHeaders().getFirst("SOAPAction") + "|" + body);
				String answer = path.startsWith("/soap")
						? "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
								+ "<getMemberResponse><return>member 12345678 active</return></getMemberResponse></soap:Body></soap:Envelope>"
						: "<ANSWER>" + path + "</ANSWER>";
				// Paths ending in "fail" answer 500; answer.length() is used as the byte length,
				// which holds because the answers are ASCII.
				exchange.sendResponseHeaders(path.endsWith("fail") ? 500 : 200, answer.length());
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(answer.getBytes());
				}
			});
		http.start();
		SwitchTestSupport.startEcho("9743");
		SwitchTestSupport.startSwitch("config/connectors.xml");
	}

	@AfterAll
	static void stop() {
		http.stop(0);
	}

	/** Sends a Default-family request as the README does, through DiagTrxThread (9-digit length, 8-byte env). */
	static String send(String request) throws Exception {
		// "LIVE" padded with four spaces fills the 8-byte environment field ahead of the request.
		return diag(9740, "LIVE    " + request);
	}

	@Test
	void eachConnectorAnswersATransaction() throws Exception {
		String ejb = send("<TQ-FUNCTION>MEMENQ</TQ-FUNCTION><POOL>EJB</POOL><MEMBER>12345678</MEMBER>");
		// The EJB pool's echo returns the request with CLM_ACCOUNT and CLM_DEST set to LIVE put in
		// front, which shows what the switch adds before routing.
		assertEquals("<CLM_ACCOUNT>LIVE</CLM_ACCOUNT><CLM_DEST>LIVE</CLM_DEST><TQ-FUNCTION>MEMENQ</TQ-FUNCTION><POOL>EJB</POOL><MEMBER>12345678</MEMBER>", ejb);
		assertEquals("JBOSSEJB", tag(send("<TQ-FUNCTION>MEMENQ</TQ-FUNCTION><POOL>JBOSSEJB</POOL>"), "POOL"));
		assertEquals("COBOL", tag(send("<TQ-FUNCTION>MEMENQ</TQ-FUNCTION><POOL>COBOL</POOL>"), "POOL"));

		for (int i = 0; i < 2; i++) { // twice: the second time through the pooled connector
			assertEquals("<ANSWER>/claims</ANSWER>", send("<TQ-FUNCTION>MEMENQ</TQ-FUNCTION><POOL>HTTPPOST</POOL><MEMBER>12345678</MEMBER>"));
			// posted is overwritten on each pass, so the second pass checks what the pooled
			// connector sent: the SOAPAction TRAFHTTP and the full request with the added tags.
			assertEquals("TRAFHTTP|<CLM_ACCOUNT>LIVE</CLM_ACCOUNT><CLM_DEST>LIVE</CLM_DEST><TQ-FUNCTION>MEMENQ</TQ-FUNCTION><POOL>HTTPPOST</POOL><MEMBER>12345678</MEMBER>", posted.get("/claims"));

			assertEquals("<ANSWER>/ws/member</ANSWER>", send("<TQ-FUNCTION>MEMENQ</TQ-FUNCTION><POOL>WEBSERVICE</POOL>"
					+ "<URL>http://127.0.0.1:9744/ws/member</URL><SOAPACTION>urn:getMember</SOAPACTION><DATA><getMember><id>12345678</id></getMember></DATA>"));
			assertEquals("urn:getMember|<getMember><id>12345678</id></getMember>", posted.get("/ws/member"));

			// The switch answers with the text of the return element taken from the SOAP envelope.
			assertEquals("member 12345678 active", send("<TQ-FUNCTION>MEMENQ</TQ-FUNCTION><POOL>SOAP</POOL><ENDPOINT>MemberService</ENDPOINT><METHOD>getMember</METHOD>"));
			assertEquals("getMember|<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
					+ "<SOAP-ENV:Body><getMember xmlns=\"\"/></SOAP-ENV:Body></SOAP-ENV:Envelope>", posted.get("/soap/MemberService"));
		}
		// the web connectors are kept open in their pools: reused, none taken for dead
		for (String pool : new String[] { "HTTPPOST", "WEBSERVICE", "SOAP" }) {
			// After two rounds each web pool still holds one connection and has removed none as
			// dead.
			String status = status(9741, "LIVE", pool);
			assertEquals("0", tag(status, "dead-pool-objects-removed"), pool);
			assertEquals("1", tag(status, "maxPoolConnections"), pool);
		}
	}

	@Test
	void aFailingWebServiceIsAnsweredAsAnErrorNotAnEmptySuccess() throws Exception {
		long trx = trx("LIVE", "WEBSERVICE");
		String failed = send("<TQ-FUNCTION>MEMENQ</TQ-FUNCTION><POOL>WEBSERVICE</POOL><URL>http://127.0.0.1:9744/ws/fail</URL><SOAPACTION>urn:x</SOAPACTION><DATA>x</DATA>");
		// String.valueOf turns a null reply into "null", so the check fails with a message instead
		// of a NullPointerException.
		assertTrue(String.valueOf(failed).startsWith("Transaction error.") && failed.endsWith("status code: 500, reason phrase: Internal Server Error"), failed);
		// A failed web-service call is not counted as a transaction of the WEBSERVICE pool.
		assertEquals(trx, trx("LIVE", "WEBSERVICE"));
	}

	@Test
	void theWebServiceRequestIsSentInUtf8AsItsHeaderSays() throws Exception {
		send("<TQ-FUNCTION>MEMENQ</TQ-FUNCTION><POOL>WEBSERVICE</POOL><URL>http://127.0.0.1:9744/ws/member</URL><SOAPACTION>urn:getMember</SOAPACTION><DATA><name>M\u00fcller</name></DATA>");
		// The handler decodes the body as UTF-8, so the ü matches only if the switch sent UTF-8
		// bytes.
		assertEquals("urn:getMember|<name>M\u00fcller</name>", posted.get("/ws/member"));
	}
}

/*
 * Serves /member on 9324 with the JDK HTTP server, records each posted body and answers with a
 * fixed serviceStatus plus cobolData. The switch on 9320 turns that answer into a fixed-length
 * reply. The shared status field is set to 500 partway through to drive the error path and is
 * never reset, so any later test in the class would also see 500.
 */
package MelvaRo;

import static MelvaRo.SwitchTestSupport.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** config/generic-fixedlength.xml: the member web service (played here by the JDK's HTTP server) behind the pool. */
class FamilyGenericFixedLengthTest {

	static final String REQUEST = "<TRX><SRC>PRAC01</SRC><DST>MHG</DST><TPE>10</TPE><SEQ>000125</SEQ>"
			+ "<TME>2013-10-23 10:15:00</TME><DATA><MEMBER>12345678</MEMBER></DATA></TRX>";
	static HttpServer service;
	/**
	 * Written by the server's handler thread and read by the test thread, hence volatile.
	 */
	static volatile String posted;
	/**
	 * Only the HTTP status changes between cases; the handler sends the same body for 200 and 500.
	 */
	static volatile int status = 200;

	@BeforeAll
	static void start() throws Exception {
		service = HttpServer.create(new InetSocketAddress("127.0.0.1", 9324), 0);
		service.createContext("/member", exchange -> {
			posted = new String(exchange.getRequestBody().readAllBytes());
			byte[] answer = ("<serviceStatus><code>0000</code><messages>Member found</messages></serviceStatus>"
					+ "<cobolData>12345678SMITH</cobolData>").getBytes();
			exchange.sendResponseHeaders(status, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		service.start();
		SwitchTestSupport.startSwitch("config/generic-fixedlength.xml");
	}

	@AfterAll
	static void stop() {
		service.stop(0);
	}

	@Test
	void answersMessageAreaAndCobolDataOrTheTrafficException() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 9320)) {
			String reply = send(socket, REQUEST);
			// The request has no TQ-FUNCTION, so MEMENQ in the posted body was added by the
			// switch.
			assertTrue(posted.contains("<MEMBER>12345678</MEMBER>") && posted.contains("<TQ-FUNCTION>MEMENQ</TQ-FUNCTION>"));
			// 4-char code, 80-char message area padded with spaces, then the 13 chars of
			// cobolData: 97 in all.
			assertEquals(4 + 80 + 13, reply.length());
			assertEquals("0000", reply.substring(0, 4));
			assertEquals("Member found", reply.substring(4, 84).trim());
			assertEquals("12345678SMITH", reply.substring(84));

			status = 500;
			String failed = send(socket, REQUEST);
			// On 500 the reply is only code plus message area, 4 + 80, with code 9999 and no
			// cobolData.
			assertEquals(84, failed.length());
			assertEquals("9999", failed.substring(0, 4));
			assertEquals("Traffic Exception: check logfiles for details", failed.substring(4).trim());
		}
	}
}

package MelvaRo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MelvaRo.Test.TCPIPClient;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * config/medikredit.xml with the MK back end, driven by the Medikredit tools' client class with the
 * shipped batch input (MK header: type, sequence, length; reply: 4-digit length, B, sequence, length, record).
 */
class FamilyMedikreditTest {

	static List<String> batch;

	@BeforeAll
	static void start() throws Exception {
		batch = Files.readAllLines(Paths.get("config/medikredit/mk-batch.txt"));
		SwitchTestSupport.startEcho("9444", "0", "MK");
		SwitchTestSupport.startSwitch("config/medikredit.xml");
	}

	/**
	 * Opens a new client for every call, writes one MK record and returns the reply as text; no
	 * state is kept between calls.
	 */
	static String rpc(String message) throws Exception {
		TCPIPClient client = new TCPIPClient("127.0.0.1", 9440, -1);
		client.writeMK__DATA(message.getBytes());
		return new String(client.getMK__DATA());
	}

	@Test
	void handshakeIsAnsweredByTheSwitch() throws Exception {
		assertEquals("B00010041BANKMED 1001HANDSHAKE-ECHO-00001", rpc(batch.get(0)));
	}

	@Test
	void eligibilityGoesThroughTheBackEndAndUnknownCodesGetTheErrorRecord() throws Exception {
		String request = batch.get(1);
		String reply = rpc(request);
		// The reply header is B0002 followed by the request's characters 5 to 8, and everything
		// from index 9 on matches the request.
		assertEquals("B0002" + request.substring(5, 9), reply.substring(0, 9));
		assertEquals(request.substring(9), reply.substring(9));

		// Changing only PHARM00102 to PHARM00109 gives the error record, which keeps the B0002
		// header and starts its body with BANKMED.
		String error = rpc(request.replace("PHARM00102", "PHARM00109"));
		assertTrue(error.startsWith("B0002"));
		assertTrue(error.substring(9).startsWith("BANKMED "));
		assertTrue(error.contains("8001234567         0526000000000000000"));
	}

	@Test
	void statusRequestGetsOneHeader() throws Exception {
		String reply = rpc("B0007" + batch.get(0).substring(5));
		assertEquals("B0007", reply.substring(0, 5));
		String status = reply.substring(9);
		// Characters 5 to 8 hold the whole length in 4 digits, body plus the 9 header chars: a
		// 20-char body gives "0029".
		assertEquals(String.format("%04d", status.length() + 9), reply.substring(5, 9));
		assertTrue(status.matches("\\|\\d+\\|NO_DTG\\|\\d+\\|"), status);
	}

	@Test
	void statusRequestWithAShortBodyGetsTheCounters() throws Exception {
		// 0013 equals the 9 header chars plus the 4 of PING, so the length field matches this
		// short body.
		assertTrue(rpc("B00080013PING").substring(9).matches("\\|\\d+\\|NO_DTG\\|\\d+\\|"));
	}
}

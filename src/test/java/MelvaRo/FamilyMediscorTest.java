/*
 * Reads the shipped claims file and starts an echo on 9464 and the switch from
 * config/mediscor.xml. It sends records to port 20000 with a three-character code, "MC.", "ZZ." or
 * "HS.", and checks the fixed 105-char replies by column slices. It also checks
 * MediscorOutputLayout directly and a raw heartbeat exchange.
 */
package MelvaRo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import MelvaRo.Mediscor.MediscorOutputLayout;
import MelvaRo.Mediscor.TCPIPClient;

import java.io.DataInputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** config/mediscor.xml with the client class of TestMediscorServer and the shipped claims file. */
class FamilyMediscorTest {

	static List<String> claims;

	@BeforeAll
	static void start() throws Exception {
		claims = Files.readAllLines(Paths.get("config/mediscor/claims.txt"));
		SwitchTestSupport.startEcho("9464");
		SwitchTestSupport.startSwitch("config/mediscor.xml");
	}

	@Test
	void claimGetsThePaidRecordAndUnknownCodesTheErrorRecord() throws Exception {
		TCPIPClient client = new TCPIPClient("127.0.0.1", 20000, -1);
		String reply = new String(client.doHP_XML_RPC(claims.get(0), "MC."));
		// Every claim reply is a 105-char record: paid, error or reversal.
		assertEquals(105, reply.length());
		assertEquals("RCLREF0000001  ", reply.substring(0, 15));
		assertEquals("P", reply.substring(29, 30));
		assertEquals("000000", reply.substring(52, 58));  // amount to pay
		assertEquals("004550", reply.substring(58, 64));  // fees 5000 - commission 450
		assertEquals("", reply.substring(64).trim());

		// The same claim under the code ZZ. gets the error record, with R92SYSTEM ERROR at columns
		// 29 to 43.
		String error = new String(client.doHP_XML_RPC(claims.get(0), "ZZ."));
		assertEquals(105, error.length());
		assertEquals("R92SYSTEM ERROR", error.substring(29, 44));
		// HS. with an empty body gets the single character Y.
		assertEquals("Y", new String(client.doHP_XML_RPC("", "HS.")));
	}

	@Test
	void reversalGetsTheAcceptedRecordAllSpacesAfterIt() throws Exception {
		String reply = new String(new TCPIPClient("127.0.0.1", 20000, -1).doHP_XML_RPC(claims.get(1), "MC."));
		assertEquals(105, reply.length());
		assertEquals("RCLREF000001   AUTH1234567890A", reply.substring(0, 30));
		// 30 chars of reference and authorisation, then 75 spaces, giving 105.
		assertEquals(" ".repeat(75), reply.substring(30));
	}

	@Test
	void shortRecordGetsAnOutputRecord() {
		// Even a 100-byte all-zero input yields a full 105-byte output record.
		assertEquals(105, new MediscorOutputLayout(new byte[100]).getOutput().length);
	}

	@Test
	void heartbeatGetsAnEmptyReply() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 20000)) {
			socket.getOutputStream().write("HB.00000000".getBytes());
			byte[] header = new byte[11];
			// readFully blocks until all 11 header bytes arrive; the reply is the same HB. header
			// with no body.
			new DataInputStream(socket.getInputStream()).readFully(header);
			assertEquals("HB.00000000", new String(header));
		}
	}
}

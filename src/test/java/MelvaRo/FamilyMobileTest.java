/*
 * Starts an echo on 9424 and the switch from config/mobile.xml, then writes one raw frame: a
 * zero-padded 5-digit length, the code ABC and the body. It checks that the reply repeats the same
 * length and code in an 8-byte header followed by the same body.
 */
package MelvaRo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** config/mobile.xml: %05d length + 3-character code in, the same code back in the reply header. */
class FamilyMobileTest {

	@BeforeAll
	static void start() throws Exception {
		SwitchTestSupport.startEcho("9424");
		SwitchTestSupport.startSwitch("config/mobile.xml");
	}

	@Test
	void answersUnderTheSameCode() throws Exception {
		String request = "<TQ-FUNCTION>MEMENQ</TQ-FUNCTION><MEMBER>12345678</MEMBER>";
		try (Socket socket = new Socket("127.0.0.1", 9420)) {
			// The length counts only the body, not the code: this 58-char body gives the header
			// "00058ABC".
			socket.getOutputStream().write((String.format("%05d", request.length()) + "ABC" + request).getBytes());
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] header = new byte[8];
			in.readFully(header);
			assertEquals(String.format("%05d", request.length()) + "ABC", new String(header));
			byte[] body = new byte[request.length()];
			in.readFully(body);
			assertEquals(request, new String(body));
		}
	}
}

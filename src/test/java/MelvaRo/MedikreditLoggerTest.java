/*
 * Sends one raw request to the switch from config/medikredit-logger.xml on port 9250 and checks
 * that the day's log holds exactly one line quoting both the request and the reply.
 */
package MelvaRo;

import static MelvaRo.LoggerTestSupport.exchange;
import static MelvaRo.LoggerTestSupport.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** L6: MedikreditLogger from config/medikredit-logger.xml: one line with the request and the reply. */
class MedikreditLoggerTest {

	@BeforeAll
	static void start() throws Exception {
		SwitchTestSupport.startEcho("9291", "0", "MK");
		SwitchTestSupport.startSwitch("config/medikredit-logger.xml");
	}

	@Test
	void writesTheLineWithRequestAndReply() throws Exception {
		// origin, eligibility request 02, version 01, member number at 26, script number at 87
		String data = "ORIGIN01" + "02" + "01" + "0".repeat(14) + "1234567890123456789" + "0".repeat(42)
				+ String.format("%08d", System.currentTimeMillis() % 100000000) + "00000";
		// The length field is the data length plus 9, which covers "A0001" and the four digits
		// themselves. The data is 8+2+2+14+19+42+8+5 = 100 characters, so the header is
		// "A00010109". The eight clock digits make the request unique, so lines() finds only this
		// run's line.
		String request = "A0001" + String.format("%04d", data.length() + 9) + data;
		String reply = new String(exchange(9250, request.getBytes()));

		List<String> found = lines("logs/medikredit", "\"" + request + "\"");
		assertEquals(1, found.size());
		// The line starts with the time, a number and the client address, followed by the fixed
		// /MEDCRD01 MEDIKREDIT GET 200 part.
		assertTrue(found.get(0).matches("\\d\\d:\\d\\d:\\d\\d \\d+ 127.0.0.1 /MEDCRD01 MEDIKREDIT GET 200 \".*"));
		assertTrue(found.get(0).endsWith(" \"" + request + "\" \"" + reply + "\""));
	}
}

package MelvaRo;

import static MelvaRo.LoggerTestSupport.exchange;
import static MelvaRo.LoggerTestSupport.lines;
import static MelvaRo.LoggerTestSupport.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** L3: MediskorLogger from config/mediskor-logger.xml: 03/04 lines under one key, and the row of its GenericLogger. */
class MediskorLoggerTest {

	@BeforeAll
	static void start() throws Exception {
		SwitchTestSupport.startEcho("9290");
		SwitchTestSupport.startSwitch("config/mediskor-logger.xml");
	}

	/** An MC. claim record (type P) of the given member number. */
	static byte[] claim(String member) {
		// Starts as 216 spaces. The member starts at 47 and takes its own length.
		StringBuilder r = new StringBuilder(" ".repeat(216));
		r.replace(1, 7, "PRAC01").replace(40, 47, "1234567").replace(47, 47 + member.length(), member).replace(82, 85, "001")
				.replace(116, 124, "20131023").replace(155, 168, "P100001000100").replace(198, 204, "000000");
		// Header "MC.0001" plus the record length in four digits, 216 giving "0216". The header is
		// 11 characters, so the record starts at 11.
		return ("MC.0001" + String.format("%04d", r.length()) + r).getBytes();
	}

	@Test
	void logsRequestAndReplyUnderOneKeyAndTheRow() throws Exception {
		// Taken from the clock, so this run's lines and row are found apart from earlier runs.
		String member = "M" + System.currentTimeMillis() % 1000000;
		byte[] request = claim(member);
		String reply = new String(exchange(9240, request));
		String in = lines("logs/mediskor", member).get(0);
		// The key is the 9 characters after "03 ". The reply's 04 line carries the same key.
		String key = in.substring(3, 12);
		assertEquals("03 " + key, in.substring(0, 12));
		assertTrue(in.endsWith(new String(request, 11, 216)));
		// The reply is compared after its 11-character header.
		assertTrue(lines("logs/mediskor", "04 " + key).get(0).endsWith(reply.substring(11)));

		Map<String, String> row = row("logs/mediskor/claims", "select * from MHG where m_member = '" + member + "'");
		assertEquals("MC", row.get("id"));
		assertEquals("PRAC01", row.get("srcid"));
		assertEquals("P02", row.get("destid"));
		assertEquals("4", row.get("trxtype"));
		assertEquals("C", row.get("function"));
		assertTrue(row.get("clm_input").contains("<TQ-FUNCTION>REALCLM</TQ-FUNCTION>"));
		assertTrue(row.get("clm_output").startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><RSP><SRC>P02</SRC>"));

		// the key's time ends in hundredths of a second: 50 ms must not read as 500 ms. The second claim is sent so
		// that it is logged about 50 ms into a second, by the latency the first one took.
		long latency = 0;
		for (int i = 1; i <= 2; i++) {
			// Wait until the clock plus the last latency is 40 to 60 ms into a second. On the
			// first pass the latency is 0.
			while ((System.currentTimeMillis() + latency) % 1000 < 40 || (System.currentTimeMillis() + latency) % 1000 > 60)
				Thread.sleep(1);
			long before = System.currentTimeMillis();
			exchange(9240, claim(member + "-" + i));
			String line = lines("logs/mediskor", member + "-" + i).get(0);
			long after = System.currentTimeMillis();
			// Each later claim's key is one more than the one before.
			assertEquals(Long.parseLong(key) + i, Long.parseLong(line.substring(3, 12)));
			// 14 digits down to the second, then two digits of hundredths. "2013102310150005" is
			// 10:15:00 plus 50 ms, not 500 ms.
			long logged = new SimpleDateFormat("yyyyMMddHHmmss").parse(line.substring(12, 26)).getTime()
					+ 10 * Integer.parseInt(line.substring(26, 28));
			// The lower bound is rounded down to 10 ms because the logged time is cut to
			// hundredths.
			assertTrue(logged >= before / 10 * 10 && logged <= after, line.substring(12, 28) + " not within " + before + ".." + after);
			latency = after - before;
		}
	}
}

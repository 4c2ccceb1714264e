/*
 * Sends one transaction, with a SEQ derived from the clock, to the switch on 9200. It then reads
 * back the last matching line from the logs/generic file and the MHG row for that SEQ through
 * LoggerTestSupport. The row must hold each parsed field plus the exact request and reply.
 */
package MelvaRo;

import static MelvaRo.LoggerTestSupport.lines;
import static MelvaRo.LoggerTestSupport.row;
import static MelvaRo.SwitchTestSupport.send;
import static MelvaRo.SwitchTestSupport.tag;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** L1: the switch from config/generic-logger.xml logs each transaction to its file and to table MHG. */
class GenericLoggerTest {

	/**
	 * Current millis mod 1,000,000, zero-padded to 6 digits: millis ending in 042517 give
	 * "042517". This keeps the row query from picking up rows left by earlier runs.
	 */
	static final String SEQ = String.format("%06d", System.currentTimeMillis() % 1000000);
	static final String REQUEST = GenericSwitchTest.REQUEST.replace("000123", SEQ);

	@BeforeAll
	static void start() throws Exception {
		SwitchTestSupport.startEcho("9290");
		SwitchTestSupport.startSwitch("config/generic-logger.xml");
	}

	@Test
	void writesTheFileLineAndTheRow() throws Exception {
		String reply;
		try (Socket socket = new Socket("127.0.0.1", 9200)) {
			reply = send(socket, REQUEST);
		}
		// The last matching line is this transaction's: time, a number, client address, then path,
		// destination, source, method and status.
		List<String> found = lines("logs/generic", " /MEMENQ MHG PRAC01 GET 200 ");
		assertTrue(found.get(found.size() - 1).matches("\\d\\d:\\d\\d:\\d\\d \\d+ 127.0.0.1 /MEMENQ MHG PRAC01 GET 200 "));

		// The row is looked up by the run's SEQ; column names are read back in lower case.
		Map<String, String> row = row("logs/generic/claims", "select * from MHG where trxID = '" + SEQ + "'");
		assertEquals("PRAC01", row.get("srcid"));
		assertEquals("MHG", row.get("destid"));
		assertEquals("10", row.get("trxtype"));
		assertEquals("2013-10-23 10:15:00", row.get("itrxdt"));
		assertEquals("000", row.get("errcode"));
		assertEquals("12345678", row.get("m_member"));
		// The stored input and output are the exact request sent and reply received.
		assertEquals(REQUEST, row.get("clm_input"));
		assertEquals(reply, row.get("clm_output"));
		assertEquals("N", row.get("secclaimflag"));
		assertEquals("127.0.0.1", row.get("remotesocketdetails"));
		assertEquals("COBOL", row.get("connectortype"));
		assertEquals(tag(reply, "CLAIM-AUTH-NO"), row.get("claimauthno"));
	}
}

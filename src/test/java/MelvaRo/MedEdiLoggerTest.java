/*
 * Sends the Generic request with this run's SEQ to the switch from config/mededi-logger.xml on
 * port 9210. It then checks the log file line and the H2 row in table MHG for that SEQ.
 */
package MelvaRo;

import static MelvaRo.LoggerTestSupport.lines;
import static MelvaRo.LoggerTestSupport.row;
import static MelvaRo.SwitchTestSupport.send;
import static MelvaRo.SwitchTestSupport.tag;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.Socket;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** L4: MedEdiLogger from config/mededi-logger.xml: the file line and the 22-column row (the switch's doc as input). */
class MedEdiLoggerTest {

	/**
	 * The last six digits of the clock in milliseconds, e.g. a time ending in 0000042 gives
	 * "000042", keep this run's row apart from rows that earlier runs left in the same database.
	 */
	static final String SEQ = String.format("%06d", System.currentTimeMillis() % 1000000);

	@BeforeAll
	static void start() throws Exception {
		SwitchTestSupport.startEcho("9290");
		SwitchTestSupport.startSwitch("config/mededi-logger.xml");
	}

	@Test
	void writesTheFileLineAndTheRow() throws Exception {
		String reply;
		try (Socket socket = new Socket("127.0.0.1", 9210)) {
			reply = send(socket, GenericSwitchTest.REQUEST.replace("000123", SEQ));
		}
		lines("logs/mededi", " 127.0.0.1 /MEMENQ MHG PRAC01 GET 200 ");
		Map<String, String> row = row("logs/mededi/claims", "select * from MHG where trxID = '" + SEQ + "'");
		assertEquals("PRAC01", row.get("srcid"));
		assertEquals("000", row.get("errcode"));
		assertEquals("12345678", row.get("m_member"));
		// clm_input holds the DATA document of the reply, not the client's request, and clm_output
		// holds the whole reply.
		assertEquals(tag(reply, "DATA"), row.get("clm_input"));
		assertEquals(reply, row.get("clm_output"));
		assertEquals("127.0.0.1", row.get("remotesocketdetails"));
		// The connectortype column is left null.
		assertNull(row.get("connectortype"));
	}
}

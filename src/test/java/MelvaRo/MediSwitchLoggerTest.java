/*
 * Sends the Generic request with this run's SEQ to the switch from config/mediswitch-logger.xml on
 * port 9220. It then checks the log file line and the ClaimsLog row for that SEQ.
 */
package MelvaRo;

import static MelvaRo.LoggerTestSupport.lines;
import static MelvaRo.LoggerTestSupport.row;
import static MelvaRo.SwitchTestSupport.send;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.Socket;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** L5: MediSwitchLogger from config/mediswitch-logger.xml: the file line and a ClaimsLog row through WriteLogRecord. */
class MediSwitchLoggerTest {

	static final String SEQ = String.format("%06d", System.currentTimeMillis() % 1000000);
	/**
	 * The request is kept in a field because clm_input must equal it exactly.
	 */
	static final String REQUEST = GenericSwitchTest.REQUEST.replace("000123", SEQ);

	@BeforeAll
	static void start() throws Exception {
		SwitchTestSupport.startEcho("9290");
		SwitchTestSupport.startSwitch("config/mediswitch-logger.xml");
	}

	@Test
	void writesTheFileLineAndTheClaimsLogRow() throws Exception {
		String reply;
		try (Socket socket = new Socket("127.0.0.1", 9220)) {
			reply = send(socket, REQUEST);
		}
		lines("logs/mediswitch", " 127.0.0.1 /MEMENQ MHG PRAC01 GET 200 ");
		// Unlike the MHG table of the MedEdi logger, this row stores the client's request as sent
		// and splits out the account, type and TME.
		Map<String, String> row = row("logs/mediswitch/claims", "select * from ClaimsLog where trxID = '" + SEQ + "'");
		assertEquals("PRAC01", row.get("tradingpart"));
		assertEquals("AMED", row.get("mhgaccount"));
		assertEquals("PRAC01", row.get("srcid"));
		assertEquals("MHG", row.get("destid"));
		assertEquals("10", row.get("trxtype"));
		// itrxdt is the request's TME value, unchanged.
		assertEquals("2013-10-23 10:15:00", row.get("itrxdt"));
		assertEquals("000", row.get("errcode"));
		assertEquals("12345678", row.get("m_member"));
		assertEquals(REQUEST, row.get("clm_input"));
		assertEquals(reply, row.get("clm_output"));
	}
}

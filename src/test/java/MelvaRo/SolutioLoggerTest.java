/*
 * Starts an echo on 9290 and the switch from config/solutio-logger.xml, then sends one STX-framed
 * TRX on 9230. It checks the row logged in the logs/solutio/claims database and that the day's
 * .bus file stays empty.
 */
package MelvaRo;

import static MelvaRo.LoggerTestSupport.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** L2: SolutioLogger from config/solutio-logger.xml: a row with its own binds, no file lines. */
class SolutioLoggerTest {

	@BeforeAll
	static void start() throws Exception {
		SwitchTestSupport.startEcho("9290");
		SwitchTestSupport.startSwitch("config/solutio-logger.xml");
	}

	@Test
	void writesTheRowWithoutTheTrailingByte() throws Exception {
		// Millisecond time makes the TranNum new on each run; the row is looked up by it as trxID.
		String tranNum = "" + System.currentTimeMillis();
		String xml = "<TRX><SRC>PRAC01</SRC><DST>SOL</DST><TPE>10</TPE><SEQ>000125</SEQ><TME>2013-10-23 10:15:00</TME>"
				+ "<DATA><MemNum>12345678</MemNum><SchemeCode>GEMS</SchemeCode><TranNum>" + tranNum + "</TranNum></DATA></TRX>";
		String reply;
		try (Socket socket = new Socket("127.0.0.1", 9230)) {
			reply = SolutioSwitchTest.sendStx(socket, xml);
		}

		Map<String, String> row = row("logs/solutio/claims", "select * from MHG where trxID = '" + tranNum + "'");
		assertEquals("SOL", row.get("id"));
		assertEquals("SOL", row.get("srcid"));
		assertEquals("GEMS", row.get("destid"));
		assertEquals("99", row.get("trxtype"));
		assertEquals("12345678", row.get("m_member"));
		assertEquals("GEMS", row.get("scheme"));
		assertEquals("A", row.get("function"));
		assertEquals(xml, row.get("clm_input"));
		// The reply body ends with the 0x04 terminator, which the logged output lacks.
		assertEquals(reply.substring(0, reply.length() - 1), row.get("clm_output"));
		assertEquals("COBOL", row.get("connectortype"));
		// This is also 0 when the file does not exist.
		assertEquals(0, new File("logs/solutio", "log" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".bus").length());
	}
}

package MelvaRo;

import static MelvaRo.SwitchTestSupport.send;
import static MelvaRo.SwitchTestSupport.snmpGet;
import static MelvaRo.SwitchTestSupport.tag;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MelvaRo.Generic.GenTransaction;
import MelvaRo.InterfaceClient.DestinationXref;
import MelvaRo.InterfaceClient.InterfaceClientServer;
import MelvaRo.InterfaceClient.TransactionException;

import java.net.Socket;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The switch started from config/generic.xml with EchoTestServer as its back end. */
class GenericSwitchTest {

	/**
	 * SEQ 000123 is the value other tests replace to make distinct keys, while the TPE and DST
	 * tags are replaced here to provoke errors.
	 */
	static final String REQUEST = "<TRX><SRC>PRAC01</SRC><DST>MHG</DST><TPE>10</TPE><SEQ>000123</SEQ>"
			+ "<TME>2013-10-23 10:15:00</TME><DATA><MEMBER>12345678</MEMBER></DATA></TRX>";

	@BeforeAll
	static void start() throws Exception {
		SwitchTestSupport.startEcho("9100");
		SwitchTestSupport.startSwitch("config/generic.xml");
	}

	@Test
	void answersThroughTheBackEndAndAnswersErrorsOnTheSameConnection() throws Exception {
		// All three requests go over one socket, so the two error answers prove that a failing
		// transaction leaves the connection open.
		try (Socket socket = new Socket("127.0.0.1", 9000)) {
			String reply = send(socket, REQUEST);
			// The reply swaps SRC and DST, keeps TPE and SEQ, and uses ERR 000 for success.
			assertEquals("MHG", tag(reply, "SRC"));
			assertEquals("PRAC01", tag(reply, "DST"));
			assertEquals("10", tag(reply, "TPE"));
			assertEquals("000123", tag(reply, "SEQ"));
			assertEquals("000", tag(reply, "ERR"));
			// DATA holds the document that came back from the back end, so its CLM_* tags,
			// TQ-FUNCTION MEMENQ and the 13-digit CLAIM-AUTH-NO show what the switch added to the
			// client's MEMBER before forwarding it.
			String doc = tag(reply, "DATA");
			assertEquals("PRAC01", tag(doc, "CLM_SOURCE"));
			assertEquals("LIVE", tag(doc, "CLM_DEST"));
			assertEquals("000123", tag(doc, "CLM_TRX_ID"));
			assertEquals("AMED", tag(doc, "CLM_ACCOUNT"));
			assertEquals("MEMENQ", tag(doc, "TQ-FUNCTION"));
			assertEquals("12345678", tag(doc, "MEMBER"));
			assertTrue(tag(doc, "CLAIM-AUTH-NO").matches("\\d{13}"));

			// For an unknown destination the error reply puts the requested destination, NOWHERE,
			// in SRC.
			String error = send(socket, REQUEST.replace("<DST>MHG</DST>", "<DST>NOWHERE</DST>"));
			assertEquals("001", tag(error, "ERR"));
			assertEquals("NOWHERE", tag(error, "SRC"));
			assertTrue(tag(error, "DATA").startsWith("We are unable to process your transaction"));

			// a transaction type the x-ref lacks fails after the env is set: still answered
			String badType = send(socket, REQUEST.replace("<TPE>10</TPE>", "<TPE>99</TPE>"));
			assertEquals("001", tag(badType, "ERR"));
		}
	}

	@Test
	void snmpGetReadsTheTransactionCount() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 9000)) {
			send(socket, REQUEST);
		}
		// The SNMP value is compared with the in-process counter right after one more transaction,
		// so the count is at least 1.
		assertEquals(InterfaceClientServer.getAllTransactions(), Long.parseLong(snmpGet("1.3.6.1.4.1.45678.1.1.0")));
		assertTrue(InterfaceClientServer.getAllTransactions() >= 1);
	}

	@Test
	void tqFunctionWithoutDestinationTableIsATransactionError() throws Exception {
		// The cross-reference table is saved so the finally block can put it back, because these
		// fields are static and shared with the other tests.
		Map<String, DestinationXref> destinations = InterfaceClientServer.destinationXRef;
		InterfaceClientServer.useTqFunctionIfNoTpe = true;
		InterfaceClientServer.destinationXRef = null;
		try {
			// The TPE tag is replaced by TQ-FUNCTION, so the transaction type must come from
			// TQ-FUNCTION, which cannot resolve with no destination table.
			GenTransaction trx = new GenTransaction(REQUEST.replace("<TPE>10</TPE>", "<TQ-FUNCTION>MEMENQ</TQ-FUNCTION>").getBytes(), null, null);
			assertThrows(TransactionException.class, trx::validTransactionType);
		} finally {
			InterfaceClientServer.destinationXRef = destinations;
			InterfaceClientServer.useTqFunctionIfNoTpe = false;
		}
	}
}

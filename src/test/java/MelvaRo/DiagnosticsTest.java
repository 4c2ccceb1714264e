/*
 * Starts an echo back end on 9100 and the switch from config/generic.xml with a 1-second SNMP
 * sample period. The tests drive the diag port 9001 with commands and check the XML each answers,
 * together with transactions sent on 9000. They cover enabling and disabling pools and the server
 * with and without the password tag, connector tests, and the tail servers on 9110, 9112 and 9114
 * with the multicast group. They also cover the RELOAD_LDAP datagram, the SNMP counters and
 * ProxyServer. All tests share one switch, so each leaves its pools and the server enabled.
 */
package MelvaRo;

import static MelvaRo.SwitchTestSupport.snmpGet;
import static MelvaRo.SwitchTestSupport.send;
import static MelvaRo.SwitchTestSupport.tag;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MelvaRo.Diagnostics.ProxyServer;
import MelvaRo.InterfaceClient.InterfaceClientServer;

import java.io.EOFException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jmgmt.data.Mib_LoadInterface;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Diag port, tail servers, multicast listener, SNMP and proxy of the switch started from config/generic.xml. */
class DiagnosticsTest {

	/**
	 * Names the LIVE environment's COBOL pool for the pool commands.
	 */
	static final String POOL = "<ENV>LIVE</ENV><POOLID>COBOL</POOLID>";

	@BeforeAll
	static void start() throws Exception {
		// Set before the switch starts, so samples are taken each second and the 2.5 s sleep below
		// covers at least two.
		Mib_LoadInterface.samplePeriod = 1000;
		SwitchTestSupport.startEcho("9100");
		SwitchTestSupport.startSwitch("config/generic.xml");
	}

	/** Sends one command with the diag client tool and returns its result (null when the switch closed the connection). */
	static String diag(String command) throws Exception {
		return SwitchTestSupport.diag(9001, command);
	}

	static String transaction() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 9000)) {
			return send(socket, GenericSwitchTest.REQUEST);
		}
	}

	/** Reads 9-digit framed messages until one starts with the given text. */
	static String frameStartingWith(Socket socket, String start) throws Exception {
		// Frames of other kinds are skipped; if the expected one never comes, the 5 s socket
		// timeout from tailClient fails the test instead of hanging it.
		while (true) {
			String frame = SwitchTestSupport.readFrame(socket);
			if (frame.startsWith(start))
				return frame;
		}
	}

	static Socket tailClient(int port) throws Exception {
		Socket socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(5000);
		return socket;
	}

	@Test
	void statusCommandsAnswerTheirXml() throws Exception {
		assertEquals("PING", diag("PING"));
		String summary = diag("SUMARY");
		assertEquals("GenericSwitch", tag(summary, "server-name"));
		assertEquals("true", tag(summary, "allowRemoteCommands"));
		assertEquals("9001", tag(summary, "diagServerPortNumber"));
		assertTrue(diag("TOSTRING").startsWith("<?xml version='1.0' encoding='ISO-8859-1'?><server-stats>"));
		String stat = diag("CON_STAT");
		assertEquals("LIVE", tag(stat, "env"));
		assertEquals("COBOL", tag(stat, "id"));
		assertEquals("true", tag(stat, "enable-status"));
		assertEquals("COBOL back end", tag(diag("CONNECTOR_STATUS" + POOL), "description"));
		// A pool command without POOLID answers error -1.
		assertEquals("-1", tag(diag("CONNECTOR_STATUS<ENV>LIVE</ENV>"), "error"));
		assertEquals("<?xml version='1.0' encoding='ISO-8859-1'?><ERROR>UNKNOWN_COMMAND:NO_SUCH</ERROR>", diag("NO_SUCH"));
	}

	@Test
	void disabledPoolAnswersTheErrorUntilEnabledAgain() throws Exception {
		String disabled = diag("DISABLE_POOL" + POOL);
		// Disabling answers flag "enable" and start "false"; transactions then get ERR 001 until
		// the pool is enabled again.
		assertEquals("enable", tag(disabled, "flag"));
		assertEquals("false", tag(disabled, "start"));
		assertEquals("false", tag(diag("CON_STAT"), "enable-status"));
		assertEquals("001", tag(transaction(), "ERR"));
		assertEquals("true", tag(diag("ENABLE_SINGLE_POOL<TAG>secret</TAG>" + POOL), "start"));
		assertEquals("000", tag(transaction(), "ERR"));

		assertEquals("false", tag(diag("DISABLE_ALL_POOLS<TAG>secret</TAG>"), "start"));
		assertEquals("001", tag(transaction(), "ERR"));
		assertEquals("true", tag(diag("ENABLE_POOLS<TAG>secret</TAG>"), "start"));
		assertEquals("000", tag(transaction(), "ERR"));

		assertEquals("false", tag(diag("DISABLE_SERVER<TAG>secret</TAG>"), "active"));
		// With the server disabled the transaction connection is dropped, while the diag port
		// still accepts ENABLE_SERVER.
		assertThrows(Exception.class, DiagnosticsTest::transaction); // connection dropped
		assertEquals("true", tag(diag("ENABLE_SERVER<TAG>secret</TAG>"), "active"));
		assertEquals("true", tag(diag("CACHE_OVERIDE<TAG>secret</TAG>"), "cache"));
		assertEquals("false", tag(diag("CACHE_REVERSE<TAG>secret</TAG>"), "cache"));
		assertEquals("000", tag(transaction(), "ERR"));
	}

	@Test
	void wrongPasswordClosesTheConnection() throws Exception {
		// A wrong or missing TAG makes the switch close the connection, so diag returns null and a
		// raw send hits end of stream.
		assertNull(diag("DISABLE_SERVER<TAG>wrong</TAG>"));
		assertNull(diag("DISABLE_SINGLE_POOL" + POOL)); // no <TAG> at all
		assertNull(diag("DISABLE_ALL_POOLS"));
		try (Socket socket = new Socket("127.0.0.1", 9001)) {
			assertThrows(EOFException.class, () -> send(socket, "DISABLE_POOLS<TAG>wrong</TAG>"));
		}
		// The refused commands changed nothing: the server is still active and the pool enabled.
		assertTrue(InterfaceClientServer.active);
		assertEquals("true", tag(diag("CON_STAT"), "enable-status"));
	}

	@Test
	void testConnectorUpdateAndRelease() throws Exception {
		String test = diag("TEST_CONNECTOR" + POOL);
		assertEquals("success", tag(test, "status"));
		assertEquals("PING", tag(tag(test, "msg"), "TQ-FUNCTION"));
		assertEquals("success", tag(diag("TEST_ALL_CONNECTORS"), "status"));
		assertTrue(diag("UPDATE_TQ_FUNCTIONS").startsWith("<tqFunctionXRef>"));
		// RELEASE_SINGLE_POOL answers the environment and pool it released, and the next
		// transaction still succeeds.
		assertEquals("<doc><entry><env>LIVE</env><poolID>COBOL</poolID></entry></doc>", diag("RELEASE_SINGLE_POOL" + POOL));
		assertEquals("000", tag(transaction(), "ERR"));
	}

	@Test
	void tailServersStreamEachTransactionAndTheStatus() throws Exception {
		try (Socket trx = tailClient(9110); Socket input = tailClient(9112); Socket status = tailClient(9114);
				MulticastSocket group = new MulticastSocket(9111)) {
			group.joinGroup(InetAddress.getByName("239.255.77.1"));
			group.setSoTimeout(5000);
			// Gives the tail servers time to register the three clients before the transaction is
			// sent.
			Thread.sleep(300);
			assertEquals("COBOL", tag(diag("TRX_STAT_ON"), "id"));
			String reply = transaction();

			String stream = frameStartingWith(trx, "<INPUT>");
			assertEquals("12345678", tag(tag(stream, "INPUT"), "MEMBER"));
			// The transaction tail carries the reply's DATA as its OUTPUT, and the input tail
			// carries the request exactly as sent.
			assertEquals(tag(reply, "DATA"), tag(stream, "OUTPUT"));
			assertEquals(GenericSwitchTest.REQUEST, frameStartingWith(input, "<TRX>"));
			String thruput = frameStartingWith(status, "<THRPUT>");
			assertEquals("MEMENQ", tag(thruput, "tqFunction"));
			assertEquals("127.0.0.1:9100", tag(thruput, "serverIP"));

			DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
			do // an earlier test's transaction may still reach the group first; none matching times out
				group.receive(packet);
			while (!stream.equals(new String(packet.getData(), 0, packet.getLength())));

			diag("TRX_STAT_OFF");
			diag("START_BACKUP_SYNC" + POOL); // refused while the pool is enabled
			assertEquals("0", tag(frameStartingWith(status, "<STAT>"), "sync"));
			diag("DISABLE_POOL" + POOL);
			// Disabling the pool shows on the status tail as on 0; only then does
			// START_BACKUP_SYNC set sync to 1.
			assertEquals("0", tag(frameStartingWith(status, "<STAT>"), "on"));
			diag("START_BACKUP_SYNC" + POOL);
			String sync = frameStartingWith(status, "<STAT>");
			assertEquals("1", tag(sync, "sync"));
			assertEquals("COBOL", tag(sync, "id"));
			assertEquals("true", tag(diag("CON_STAT"), "waitForSyncToFinish"));
			// Stopping every backup sync answers start false and shows sync 0 on the status tail
			// before the pools are re-enabled.
			assertEquals("false", tag(diag("STOP_BACKUP_SYNC_ALL"), "start"));
			assertEquals("0", tag(frameStartingWith(status, "<STAT>"), "sync"));
			diag("ENABLE_ALL_POOLS<TAG>secret</TAG>");
			assertEquals("1", tag(frameStartingWith(status, "<STAT>"), "on"));
		}
	}

	@Test
	void reloadLdapDatagramReloadsTheRoutingTable() throws Exception {
		final List<String> reloads = new CopyOnWriteArrayList<String>();
		Logger.getRootLogger().addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				// Only messages logged on the MultiCastData thread about the default COBOL
				// connector class count as a reload from the datagram.
				if (event.getThreadName().contains("MultiCastData") && String.valueOf(event.getMessage()).contains("default COBOL connector class"))
					reloads.add(event.getRenderedMessage());
			}
			public void close() {
			}
			public boolean requiresLayout() {
				return false;
			}
		});
		try (MulticastSocket sender = new MulticastSocket()) {
			byte[] data = "RELOAD_LDAP".getBytes();
			sender.send(new DatagramPacket(data, data.length, InetAddress.getByName("239.255.77.4"), 9116));
		}
		for (int i = 0; i < 50 && reloads.isEmpty(); i++)
			Thread.sleep(100);
		// Waits up to 5 s (50 × 100 ms) and expects exactly one reload.
		assertEquals(1, reloads.size());
	}

	@Test
	void snmpLoadAndHealthAfterSampling() throws Exception {
		// One transaction fails on the disabled pool and two succeed, so the error count and
		// health sampled below reflect a failure.
		diag("DISABLE_POOL" + POOL);
		transaction();
		diag("ENABLE_POOL" + POOL);
		transaction();
		transaction();
		Thread.sleep(2500);
		// Each SNMP value is a slash-separated string; fields 1 and 3 are read as numbers.
		String[] load = snmpGet("1.3.6.1.4.1.45678.1.16.0").split("/");
		String[] errors = snmpGet("1.3.6.1.4.1.45678.1.17.0").split("/");
		String[] health = snmpGet("1.3.6.1.4.1.45678.1.18.0").split("/");
		assertEquals(4, load.length);
		assertTrue(Long.parseLong(load[1]) >= 2, "transactions of the last 5 samples");
		assertEquals(InterfaceClientServer.getAllTransactions(), Long.parseLong(load[3]), "since the start (< 60 samples)");
		assertTrue(Long.parseLong(errors[1]) >= 1);
		// Health stays below 100 because of the failed transaction.
		assertTrue(Long.parseLong(health[1]) < 100);
		// OID .11 lists disabled pools as "ENV:POOL/" and answers "NONE" when no pool is disabled.
		assertEquals("LIVE:COBOL/", snmpAfter("DISABLE_POOL" + POOL, "1.3.6.1.4.1.45678.1.11.0"));
		assertEquals("NONE", snmpAfter("ENABLE_POOL" + POOL, "1.3.6.1.4.1.45678.1.11.0"));
	}

	static String snmpAfter(String command, String oid) throws Exception {
		diag(command);
		return snmpGet(oid);
	}

	@Test
	void proxyRelaysAFramedRequestToTheBackEnd() throws Exception {
		// The proxy on 9130 forwards to the echo on 9100, so the framed request comes back
		// unchanged, and then the proxy closes the connection.
		ProxyServer.main(new String[] { "9130", "127.0.0.1", "9100", "5000" });
		try (Socket socket = new Socket("127.0.0.1", 9130)) {
			assertEquals("<TRX>through the proxy</TRX>", send(socket, "<TRX>through the proxy</TRX>"));
			socket.setSoTimeout(5000);
			assertEquals(-1, socket.getInputStream().read()); // the proxy closed the connection
		}
	}
}

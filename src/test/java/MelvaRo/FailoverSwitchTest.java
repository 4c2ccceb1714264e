/*
 * Starts an echo back end, a switch from config/failover.xml and a second switch process from
 * config/failover-remote.xml once for the whole class. Each test then drives transactions through
 * the listener on 9720 and checks the outcome through the transaction counters (trx), the pool
 * status replies (status) and the diagnostic commands (diag). All tests share the same switches,
 * pools and counters. An absolute count such as the AUTOOFF_BACKUP check of 1 holds only while no
 * other test routes a transaction to that pool.
 */
package MelvaRo;

import static MelvaRo.PoolTestSupport.REQUEST;
import static MelvaRo.SwitchTestSupport.diag;
import static MelvaRo.PoolTestSupport.status;
import static MelvaRo.PoolTestSupport.toPool;
import static MelvaRo.PoolTestSupport.trx;
import static MelvaRo.SwitchTestSupport.send;
import static MelvaRo.SwitchTestSupport.tag;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** R2 failover and R5 remote and local connector operations: config/failover.xml and config/failover-remote.xml. */
class FailoverSwitchTest {

	/**
	 * Handle to the second switch process, kept so that stop() can destroy it; only this process
	 * is stopped here.
	 */
	static Process other;

	@BeforeAll
	static void start() throws Exception {
		SwitchTestSupport.startEcho("9723");
		SwitchTestSupport.startSwitch("config/failover.xml");
		other = PoolTestSupport.startOtherSwitch("config/failover-remote.xml", 9731);
	}

	@AfterAll
	static void stop() {
		other.destroy();
	}

	@Test
	void failsOverToTheSecondaryDisablesAnAutoDisablePoolOrAnswersTheError() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 9720)) {
			// The BACKUP counter is read before sending so the check after the reply is relative
			// to it: if it was 4, it must be 5, meaning exactly one transaction took the
			// secondary.
			long backup = trx("LIVE", "BACKUP");
			String reply = send(socket, REQUEST);
			assertEquals("000", tag(reply, "ERR"));
			// The request's MEMBER comes back inside DATA, so the answer came from the back end
			// and is not a switch error.
			assertEquals("12345678", tag(tag(reply, "DATA"), "MEMBER"));
			assertEquals(backup + 1, trx("LIVE", "BACKUP"));
			// After failover the primary COBOL pool stays enabled, unlike AUTOOFF below.
			assertEquals("true", tag(status(9721, "LIVE", "COBOL"), "enable-status"));

			// For AUTOOFF the transaction still succeeds through AUTOOFF_BACKUP, but this time the
			// pool is also disabled.
			assertEquals("000", tag(send(socket, toPool("AUTOOFF")), "ERR"));
			assertEquals(1, trx("LIVE", "AUTOOFF_BACKUP"));
			assertEquals("false", tag(status(9721, "LIVE", "AUTOOFF"), "enable-status"));

			// LONE has nowhere to fail over to, so the reply carries ERR 001 and the fixed message
			// in DATA.
			String error = send(socket, toPool("LONE"));
			assertEquals("001", tag(error, "ERR"));
			assertEquals("We are unable to process your transaction at this time. Please try again later", tag(error, "DATA"));
		}
	}

	@Test
	void usingALinkedPoolDisablesTheOtherSwitchsPoolAndSyncSwitchesLocalPools() throws Exception {
		// This precondition makes sure that the later false was caused by the LINKED request and
		// was not already the state.
		assertEquals("true", tag(status(9731, "LIVE", "COBOL"), "enable-status"));
		try (Socket socket = new Socket("127.0.0.1", 9720)) {
			assertEquals("000", tag(send(socket, toPool("LINKED")), "ERR"));
		}
		String remote = null;
		// Polls up to 20 reads spaced 100 ms apart, about 2 s, and stops early once the remote
		// pool reports false.
		for (int i = 0; i < 20 && !"false".equals(remote); i++, Thread.sleep(100))
			remote = tag(status(9731, "LIVE", "COBOL"), "enable-status");
		assertEquals("false", remote);

		// START_BACKUP_SYNC on MASTER sets MASTER's waitForSyncToFinish and disables SPARE;
		// STOP_BACKUP_SYNC reverses both.
		diag(9721, "START_BACKUP_SYNC<ENV>LIVE</ENV><POOLID>MASTER</POOLID>");
		assertEquals("true", tag(status(9721, "LIVE", "MASTER"), "waitForSyncToFinish"));
		assertEquals("false", tag(status(9721, "LIVE", "SPARE"), "enable-status"));
		diag(9721, "STOP_BACKUP_SYNC<ENV>LIVE</ENV><POOLID>MASTER</POOLID>");
		assertEquals("false", tag(status(9721, "LIVE", "MASTER"), "waitForSyncToFinish"));
		assertEquals("true", tag(status(9721, "LIVE", "SPARE"), "enable-status"));
	}

	@Test
	void failedTransactionsCountTheirPoolConnectionsDownOnce() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 9720)) {
			for (int i = 0; i < 2; i++) // back end down: no connection taken (PoolException)
				assertEquals("001", tag(send(socket, toPool("LONE")), "ERR"));
			// This listener accepts exactly three connections. On each one it reads once, holds
			// the connection 200 ms and closes it, so the three LONE sends below must each open
			// one connection.
			try (ServerSocket dropping = new ServerSocket(9729)) {
				Thread dropper = new Thread(() -> {
					try {
						for (int i = 0; i < 3; i++)
							try (Socket dropped = dropping.accept()) {
								dropped.getInputStream().read(new byte[9]);
								Thread.sleep(200);
							}
					} catch (Exception e) {
						// Errors in the listener thread are only printed; the test fails through
						// the reply assertions or through join.
						e.printStackTrace();
					}
				});
				dropper.start();
				for (int i = 0; i < 3; i++) // back end reads the request, then closes (TCPIPException)
					assertEquals("001", tag(send(socket, toPool("LONE")), "ERR"));
				// Waits until all three connections have been accepted and closed before the pool
				// status is checked.
				dropper.join();
			}
		}
		// After five failed transactions, two without a connection and three dropped, the count is
		// back to 0, so each connection was counted down once.
		assertEquals("0", tag(status(9721, "LIVE", "LONE"), "activePoolConnections"));
	}

	@Test
	void aCachePoolWithoutAConfiguredCacheStillFailsOver() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 9720)) {
			// Only the destination changes, to CACHED.
			String reply = send(socket, REQUEST.replace("<DST>MHG</DST>", "<DST>CACHED</DST>"));
			assertEquals("000", tag(reply, "ERR"));
			assertEquals("CACHED", tag(tag(reply, "DATA"), "CLM_DEST"));
			assertEquals(1, trx("CACHED", "BACKUP"));
		}
	}
}

/*
 * Runs a switch from config/limits.xml, with clients on port 9750 and diag commands on 9751,
 * against an echo back end on 9753. The tests cover the pool queue limit, the request size limits,
 * disabling and re-enabling the server, the client count, the transaction monitor pool and a JMX
 * bean. All tests share one switch and its static counters. So most assertions compare a counter
 * against the value read before the action.
 */
package MelvaRo;

import static MelvaRo.PoolTestSupport.REQUEST;
import static MelvaRo.SwitchTestSupport.diag;
import static MelvaRo.PoolTestSupport.read;
import static MelvaRo.PoolTestSupport.toPool;
import static MelvaRo.SwitchTestSupport.write;
import static MelvaRo.SwitchTestSupport.tag;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MelvaRo.InterfaceClient.InterfaceClientServer;

import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** R7 thread pool, asynchronous transactions and limits, config/limits.xml. */
class LimitsSwitchTest {

	@BeforeAll
	static void start() throws Exception {
		SwitchTestSupport.startEcho("9753");
		SwitchTestSupport.startSwitch("config/limits.xml");
	}

	/**
	 * Replaces the last digit of the SEQ value, so seq 4 gives 000124; only single digits keep it
	 * six characters long.
	 */
	static String seq(String request, int seq) {
		return request.replace("000123", "00012" + seq);
	}

	@Test
	void answersAsTheyAreReadyAndRefusesPastTheQueueLimit() throws Exception {
		// Four SLOW requests are written 200 ms apart without waiting for answers, so the answers
		// come back in the order they finish, not the order they were sent.
		try (Socket socket = new Socket("127.0.0.1", 9750)) {
			// SLOW: the 1st holds its one connection 1.5 s, the 2nd and 3rd wait, the 4th finds 2 waiting (> 1)
			for (int i = 1; i <= 4; i++, Thread.sleep(200))
				write(socket, seq(toPool("SLOW"), i));
			// The fourth request is refused as soon as it arrives, so its error comes first, ahead
			// of the three that wait for the pool.
			String refused = read(socket);
			assertEquals("000124", tag(refused, "SEQ"));
			assertEquals("001", tag(refused, "ERR"));
			String served = "";
			for (int i = 1; i <= 3; i++) {
				String answer = read(socket);
				assertEquals("000", tag(answer, "ERR"));
				// substring(5) keeps the last SEQ digit, so 000121 adds "1" to served.
				served += tag(answer, "SEQ").substring(5);
			}
			assertTrue(served.equals("123") || served.equals("132"), served); // the two waiting in either order
		}
		assertEquals(1, InterfaceClientServer.getQueueLengthExceededTrxCount());
	}

	@Test
	void sizeLimitsServerActiveFlagAndMaxClients() throws Exception {
		// Both counters are read first because other tests can move them; the checks below only
		// test the change.
		long overSize = InterfaceClientServer.trxOverSizeLimit;
		long aborted = InterfaceClientServer.getAbortedTrxOnSize();
		try (Socket big = new Socket("127.0.0.1", 9750); Socket huge = new Socket("127.0.0.1", 9750)) {
			// With 1500 characters of padding the request is still answered (ERR 000) but counted
			// as over the size limit. It is counted twice, once for the request and once for the
			// answer. Another 3000 characters make the switch close the connection with no answer
			// and count an aborted transaction.
			String padded = REQUEST.replace("</MEMBER>", "</MEMBER><PAD>" + "x".repeat(1500) + "</PAD>");
			write(big, padded);
			assertEquals("000", tag(read(big), "ERR"));
			assertEquals(overSize + 2, InterfaceClientServer.trxOverSizeLimit); // the request and the back end's answer
			write(huge, padded.replace("</PAD>", "x".repeat(3000) + "</PAD>"));
			assertNull(read(huge));
			assertEquals(aborted + 1, InterfaceClientServer.getAbortedTrxOnSize());
		}

		// After DISABLE_SERVER the diag reply reports the server inactive, and each of five new
		// connections is closed with no answer.
		assertTrue(diag(9751, "DISABLE_SERVER<TAG>secret</TAG>").contains("<active>false</active>"));
		for (int i = 0; i < 5; i++)
			try (Socket dropped = new Socket("127.0.0.1", 9750)) {
				write(dropped, REQUEST);
				assertNull(read(dropped));
			}
		assertTrue(diag(9751, "ENABLE_SERVER<TAG>secret</TAG>").contains("<active>true</active>"));

		// Waits up to 2 s (20 × 100 ms) for earlier connections to close, so the client limit is
		// counted from zero.
		for (int i = 0; i < 20 && InterfaceClientServer.getConnections() > 0; i++)
			Thread.sleep(100);
		List<Socket> clients = new ArrayList<>();
		try {
			// Each socket stays open, so the fifth one is over the limit: it gets no answer while
			// the first four get ERR 000.
			for (int i = 0; i < 5; i++) { // one after the other, all staying connected
				clients.add(new Socket("127.0.0.1", 9750));
				write(clients.get(i), REQUEST);
				String answer = read(clients.get(i));
				if (i < 4)
					assertEquals("000", tag(answer, "ERR"));
				else
					assertNull(answer);
			}
		} finally {
			// The sockets are closed in finally so the held client slots are freed even when an
			// assertion fails.
			for (Socket client : clients)
				client.close();
		}
	}

	@Test
	void aTransactionMonitorStartedAfterItsTransactionEndsAtOnce() throws Exception {
		// The cast gives access to getActiveCount, which is used for the final check.
		ThreadPoolExecutor monitors = (ThreadPoolExecutor) InterfaceClientServer.normalPriorityExecutorService;
		CountDownLatch busy = new CountDownLatch(1);
		// Eight tasks block on the latch until countDown, holding every thread of the pool.
		for (int i = 0; i < 8; i++) // all 8 threads of the monitors' pool taken: the transaction's monitor waits
			monitors.execute(() -> {
				try {
					busy.await();
				} catch (InterruptedException e) {
				}
			});
		try (Socket socket = new Socket("127.0.0.1", 9750)) {
			write(socket, REQUEST);
			assertEquals("000", tag(read(socket), "ERR"));
		}
		// The transaction is over before the latch is released, so when its queued monitor finally
		// runs it must return at once, leaving no active thread 700 ms later.
		Thread.sleep(300); // the transaction is over
		busy.countDown();
		Thread.sleep(700);
		assertEquals(0, monitors.getActiveCount());
	}

	@Test
	void poolConnectionReleaseMonitorIsReadAndSetOverJmx() throws Exception {
		// Reads the configured values (enabled, 60000 ms), then sets both attributes and reads
		// them back to show the setters take effect.
		MBeanServer jmx = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("MelvaRo.TcpPool:type=PoolConnectionReleaseMonitorManager");
		assertEquals(true, jmx.getAttribute(name, "PoolConnectionReleaseMonitoringEnabled"));
		assertEquals(60000L, jmx.getAttribute(name, "PoolConnectionReleaseMonitoringTimeout"));
		jmx.setAttribute(name, new Attribute("PoolConnectionReleaseMonitoringTimeout", 5000L));
		jmx.setAttribute(name, new Attribute("PoolConnectionReleaseMonitoringEnabled", false));
		assertEquals(5000L, jmx.getAttribute(name, "PoolConnectionReleaseMonitoringTimeout"));
		assertEquals(false, jmx.getAttribute(name, "PoolConnectionReleaseMonitoringEnabled"));
	}
}

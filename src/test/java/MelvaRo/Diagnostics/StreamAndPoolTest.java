/*
 * Unit tests that run in the test JVM without a switch. They cover the DebugStream and TailWatch
 * queues under concurrent writers and changing clients, MultiCastData continuing after a failed
 * command, and JDBCPool handing a returned connection to a waiting caller. They also check that
 * the three database loggers close every prepared statement, counted through CountingDriver's
 * proxies over an in-memory H2 database.
 */
package MelvaRo.Diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MelvaRo.Diagnostics.Pool.JDBCPool;
import MelvaRo.Diagnostics.Pool.JDCConnection;
import MelvaRo.Generic.GenTransaction;

import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLFeatureNotSupportedException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** The tail-watch stream's lists under several threads, the multicast listener, the JDBC pool's waiting caller and the loggers' statements. */
public class StreamAndPoolTest {

	static final String XML = "<TRX><SRC>PRAC01</SRC><DST>MHG</DST><TPE>10</TPE><SEQ>000123</SEQ><TME>2013-10-23 10:15:00</TME><DATA><MEMBER>1</MEMBER></DATA></TRX>";

	@Test
	void streamDeliversEveryEntryWhileClientsComeAndGo() throws Exception {
		// The watcher and 50 extra clients are registered before writing starts; the churn thread
		// keeps adding and removing one more client throughout.
		DebugStream stream = new DebugStream();
		TailWatch watcher = new TailWatch(null);
		DebugStream.addClient(watcher);
		for (int i = 0; i < 50; i++)
			DebugStream.addClient(new TailWatch(null));
		TailWatch other = new TailWatch(null);
		AtomicBoolean done = new AtomicBoolean();
		Thread churn = new Thread(() -> {
			while (!done.get()) {
				DebugStream.addClient(other);
				DebugStream.removeClient(other);
			}
		});
		churn.start();
		for (int round = 0; round < 10; round++) {
			CountDownLatch go = new CountDownLatch(1);
			Thread[] writers = new Thread[4];
			for (int i = 0; i < writers.length; i++)
				(writers[i] = new Thread(() -> {
					try {
						go.await();
					} catch (InterruptedException e) {
					}
					for (int j = 0; j < 2000; j++)
						stream.write("x");
				})).start();
			go.countDown();
			for (Thread writer : writers)
				writer.join();
			// Each round waits up to 2 s (100 × 20 ms) for the stream's queue to drain before the
			// next burst.
			for (int i = 0; i < 100 && !stream.queue.isEmpty(); i++)
				Thread.sleep(20);
		}
		Thread.sleep(200); // the last entry taken reaches the clients
		done.set(true);
		churn.join();
		assertTrue(stream.isAlive());
		// 10 rounds × 4 writers × 2000 writes = 80000 entries, each of which must reach the
		// watcher despite the concurrent client churn.
		assertEquals(80000, watcher.queue.size());
	}

	@Test
	void tailWatchQueueKeepsEveryEntryWhileItIsDrained() throws Exception {
		TailWatch watch = new TailWatch(null);
		Thread feeder = new Thread(() -> { for (int i = 0; i < 100000; i++) watch.streamData("x"); });
		feeder.start();
		int taken = 0;
		// The loop ends only when the feeder has finished and the queue is empty, so removals race
		// with streamData the whole time and none of the 100000 entries may be lost.
		while (feeder.isAlive() || watch.queue.size() > 0)
			if (watch.queue.size() > 0 && watch.queue.remove(0) != null)
				taken++;
		assertEquals(100000, taken);
	}

	@Test
	void aWaitingCallerGetsTheConnectionReturnedMeanwhile() throws Exception {
		// The second getConnection below waits until the helper thread returns first after 300 ms;
		// assertSame shows the waiting caller received that same connection.
		new JDBCPool().addPool("one", "org.h2.Driver", "jdbc:h2:mem:one", "sa", "", 1, 1, 300000, "MHG");
		JDCConnection first = JDBCPool.getConnection("one");
		new Thread(() -> {
			try {
				Thread.sleep(300);
				JDBCPool.returnConnection("one", first);
			} catch (Exception e) {
			}
		}).start();
		assertSame(first, JDBCPool.getConnection("one"));
	}

	@Test
	void multicastListenerStaysInTheGroupAfterACommandFailed() throws Exception {
		List<String> got = new CopyOnWriteArrayList<String>();
		// The anonymous subclass records each datagram and then passes it to the real handler.
		new MultiCastData("239.255.77.9", 9117) {
			void processDataReceived(DatagramPacket packet) {
				got.add(new String(packet.getData(), 0, packet.getLength()));
				super.processDataReceived(packet); // RELOAD_LDAP fails: no switch in this JVM
			}
		};
		try (MulticastSocket sender = new MulticastSocket()) {
			for (String command : new String[] { "RELOAD_LDAP", "after" }) {
				sender.send(new DatagramPacket(command.getBytes(), command.length(), InetAddress.getByName("239.255.77.9"), 9117));
				Thread.sleep(300);
			}
		}
		// "after" arriving shows the listener kept receiving once RELOAD_LDAP had failed.
		assertEquals(List.of("RELOAD_LDAP", "after"), got);
	}

	/**
	 * The "jdbc:count:" prefix routes connections through CountingDriver; DB_CLOSE_DELAY=-1 keeps
	 * the in-memory database between connections, and INIT runs the logger schema on each connect.
	 */
	static final String URL = "jdbc:count:jdbc:h2:mem:stmts;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'config/logger-schema.sql'";

	static GenTransaction transaction() throws Exception {
		// The transformed input and output are both the sample XML unchanged.
		return new GenTransaction(XML.getBytes(), null, null) {
			public byte[] getTransformedInputBytes() { return XML.getBytes(); }
			public byte[] getTranformedOutputBytes() { return XML.getBytes(); }
		};
	}

	static void insertAndCount(GenericLogger g) throws Exception {
		g.url = URL;
		g.driverClassName = CountingDriver.class.getName();
		g.iTrans = transaction();
		// The counter is reset before the insert, so after insertRec it must be back at zero with
		// every prepared statement closed.
		CountingDriver.open.set(0);
		g.insertRec(XML, XML, 1);
		assertEquals(0, CountingDriver.open.get());
	}

	@Test
	void genericLoggerClosesItsStatement() throws Exception {
		insertAndCount(new GenericLogger("config/generic-logger.xml"));
	}

	@Test
	void solutioLoggerClosesItsStatement() throws Exception {
		insertAndCount(new SolutioLogger("config/solutio-logger.xml"));
	}

	@Test
	void medEdiLoggerClosesItsStatement() throws Exception {
		MedEdiLogger m = new MedEdiLogger("config/mededi-logger.xml");
		m.url = URL;
		m.driverClassName = CountingDriver.class.getName();
		m.iTrans = transaction();
		CountingDriver.open.set(0);
		m.insertRec(XML, XML, 1);
		assertEquals(0, CountingDriver.open.get());
	}

	/** jdbc:count:URL opens URL and counts the prepared statements not closed. */
	public static class CountingDriver implements Driver {
		static final AtomicInteger open = new AtomicInteger();

		public Connection connect(String url, Properties info) throws java.sql.SQLException {
			if (!acceptsURL(url))
				return null;
			// Strips the 11 characters of "jdbc:count:" and opens the H2 URL behind it.
			Connection conn = DriverManager.getConnection(url.substring(11), info);
			// Only prepareStatement results are wrapped: each one adds one to open, and a close on
			// the returned statement takes one off.
			return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class }, (p, m, a) -> {
				Object r = m.invoke(conn, a);
				if (!m.getName().equals("prepareStatement"))
					return r;
				open.incrementAndGet();
				return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { java.sql.PreparedStatement.class }, (p2, m2, a2) -> {
					if (m2.getName().equals("close"))
						open.decrementAndGet();
					return m2.invoke(r, a2);
				});
			});
		}

		public boolean acceptsURL(String url) {
			return url.startsWith("jdbc:count:");
		}

		public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
			return new DriverPropertyInfo[0];
		}

		public int getMajorVersion() {
			return 1;
		}

		public int getMinorVersion() {
			return 0;
		}

		public boolean jdbcCompliant() {
			return false;
		}

		public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
			throw new SQLFeatureNotSupportedException();
		}
	}
}

package MelvaRo;

import static MelvaRo.PoolTestSupport.REQUEST;
import static MelvaRo.SwitchTestSupport.diag;
import static MelvaRo.PoolTestSupport.status;
import static MelvaRo.PoolTestSupport.trx;
import static MelvaRo.SwitchTestSupport.send;
import static MelvaRo.SwitchTestSupport.tag;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MelvaRo.InterfaceClient.InterfaceClientServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** R3 stand-in path with the distributed cache: config/cache.xml and memcached on 127.0.0.1:11211 (.ci/run starts it). */
class CacheSwitchTest {

	@BeforeAll
	static void start() throws Exception {
		SwitchTestSupport.startEcho("9763"); // STANDIN; the primary COBOL (9769) is down
		SwitchTestSupport.startSwitch("config/cache.xml");
	}

	/** Sends a memcached text command and returns its answer up to END / the first line. */
	static String memcached(String command) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 11211)) {
			socket.getOutputStream().write((command + "\r\n").getBytes());
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			String answer = "", line;
			// A miss answers just "END", so it returns ""; a hit returns the "VALUE ..." line and
			// then the stored data line.
			while ((line = in.readLine()) != null && !line.equals("END") && !line.equals("DELETED") && !line.equals("NOT_FOUND"))
				answer += line + "\n";
			return answer;
		}
	}

	/** Sends the request of member; returns the pool that answered it. */
	static String member(Socket socket, String member) throws Exception {
		long cobol = trx("LIVE", "COBOL"), standin = trx("LIVE", "STANDIN");
		String reply = send(socket, REQUEST.replace("12345678", member));
		assertEquals("000", tag(reply, "ERR"));
		assertEquals(member, tag(tag(reply, "DATA"), "MEMBER"));
		// Exactly one of the two pool counters must have grown, so one pool alone answered the
		// request.
		assertEquals(1, trx("LIVE", "COBOL") - cobol + trx("LIVE", "STANDIN") - standin);
		return trx("LIVE", "COBOL") > cobol ? "COBOL" : "STANDIN";
	}

	@Test
	void aFailedMemberGoesToTheStandInWhileItsKeyLives() throws Exception {
		// The clock modulo 10^8 gives a member unlikely to be cached by an earlier run; for
		// example, 1712345678901 gives "45678901".
		String member = Long.toString(System.currentTimeMillis() % 100000000);
		String key = InterfaceClientServer.trafficServerHostName + ":GENERIC:LIVE:" + member;
		try (Socket socket = new Socket("127.0.0.1", 9760)) {
			assertEquals("STANDIN", member(socket, member));
			assertTrue(memcached("get " + key).endsWith("\nLIVE:" + member + "\n"), key);

			SwitchTestSupport.startEcho("9769"); // the primary is back
			assertEquals("STANDIN", member(socket, member));
			assertEquals("COBOL", member(socket, "87654321"));
			Thread.sleep(4500); // distributedCacheEntryTimeout="3"
			assertEquals("", memcached("get " + key));
			assertEquals("COBOL", member(socket, member));
		}
	}

	@Test
	void cacheOverideLetsACachePoolBeDisabled() throws Exception {
		String disable = "DISABLE_POOL<ENV>LIVE</ENV><POOLID>COBOL</POOLID>";
		diag(9761, disable);
		// While the cache is on, DISABLE_POOL leaves the COBOL pool enabled; after CACHE_OVERIDE
		// the same command disables it, and after CACHE_REVERSE it is refused again.
		assertEquals("true", tag(status(9761, "LIVE", "COBOL"), "enable-status"));
		assertEquals("true", tag(diag(9761, "CACHE_OVERIDE<TAG>secret</TAG>"), "cache"));
		diag(9761, disable);
		assertEquals("false", tag(status(9761, "LIVE", "COBOL"), "enable-status"));
		diag(9761, "ENABLE_POOL<ENV>LIVE</ENV><POOLID>COBOL</POOLID>");
		assertEquals("false", tag(diag(9761, "CACHE_REVERSE<TAG>secret</TAG>"), "cache"));
		diag(9761, disable);
		assertEquals("true", tag(status(9761, "LIVE", "COBOL"), "enable-status"));
	}
}

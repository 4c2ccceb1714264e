/*
 * Starts a private memcached on port 9768 and writes a copy of config/cache.xml under target with
 * every "11211" replaced by "9768". It then starts echo back ends on 9763 and 9769 and starts the
 * switch from that copy. The test sends requests on 9760 before and after killing memcached, and
 * expects each request to succeed while the switch's distributed-cache flag turns off.
 */
package MelvaRo;

import static MelvaRo.PoolTestSupport.REQUEST;
import static MelvaRo.PoolTestSupport.trx;
import static MelvaRo.SwitchTestSupport.send;
import static MelvaRo.SwitchTestSupport.tag;
import static org.junit.jupiter.api.Assertions.assertEquals;

import MelvaRo.InterfaceClient.InterfaceClientServer;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** R3 with memcached stopped: config/cache.xml pointed at a memcached of this test's own (port 9768), then stopped. */
class CacheStoppedSwitchTest {

	static Process memcached;

	@BeforeAll
	static void start() throws Exception {
		memcached = new ProcessBuilder("memcached", "-u", "root", "-l", "127.0.0.1", "-p", "9768").inheritIO().start();
		Files.writeString(Paths.get("target/cache-9768.xml"), Files.readString(Paths.get("config/cache.xml")).replace("11211", "9768"));
		SwitchTestSupport.startEcho("9763");
		SwitchTestSupport.startEcho("9769");
		SwitchTestSupport.startSwitch("target/cache-9768.xml");
	}

	@AfterAll
	static void stop() {
		memcached.destroy();
	}

	@Test
	void requestsGoThroughWhenMemcachedStops() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 9760)) {
			assertEquals("000", tag(send(socket, REQUEST), "ERR"));
			assertEquals(true, InterfaceClientServer.distributedCacheEnabled);
			// waitFor makes sure the process has exited before the next request, so the switch
			// really finds the cache gone.
			memcached.destroy();
			memcached.waitFor();
			assertEquals("000", tag(send(socket, REQUEST), "ERR"));
			assertEquals("000", tag(send(socket, REQUEST), "ERR"));
			assertEquals(false, InterfaceClientServer.distributedCacheEnabled); // the alive check turned the cache off
			// All three requests, before and after the cache stopped, were counted on the LIVE
			// COBOL pool.
			assertEquals(3, trx("LIVE", "COBOL"));
		}
	}
}

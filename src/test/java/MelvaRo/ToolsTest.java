/*
 * Two independent checks: the Medikredit batch tool run against an echo and the switch from
 * config/medikredit.xml, and one pass of HealthIndicator's monitor loop.
 */
package MelvaRo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import MelvaRo.Utils.HealthIndicator;

/** The Medikredit batch tool with its two sleep bounds (against config/medikredit.xml), and the health indicator's monitor loop. */
class ToolsTest {

	@Test
	void medikreditBatchTakesTheSleepBoundsAfterTheFile() throws Exception {
		SwitchTestSupport.startEcho("9444", "0", "MK");
		SwitchTestSupport.startSwitch("config/medikredit.xml");
		// Arguments after the class name are the host, switch port 9440, the batch file, then the
		// two sleep bounds 0 and 10; the predicate looks for SCRIPT02.
		String out = GenericClientToolsTest.run(new File("."), o -> o.contains("SCRIPT02"), "MelvaRo.Test.TestMedikreditServerBatch", "127.0.0.1",
				"9440", "config/medikredit/mk-batch.txt", "0", "10");
		assertTrue(out.contains("B00010041BANKMED 1001HANDSHAKE-ECHO-00001") && out.contains("SCRIPT02"), out);
	}

	@Test
	void healthMonitorWaitsAfterAFailedGetData() throws Exception {
		AtomicInteger calls = new AtomicInteger();
		Thread monitor = new Thread(new HealthIndicator() {
			@Override
			public void getData() throws Exception {
				calls.incrementAndGet();
				super.getData();
			}
		});
		monitor.setDaemon(true);
		monitor.start();
		// One call after 300 ms shows the loop paused after the first failed getData.
		Thread.sleep(300);
		assertEquals(1, calls.get());
	}
}

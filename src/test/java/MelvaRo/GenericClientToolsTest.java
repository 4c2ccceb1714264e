/*
 * Runs each client tool as a child JVM with this JVM's own java command and classpath against the
 * switch of config/generic-logger.xml on 9200, with an echo on 9290. run collects the tool's
 * merged output and stops the tool once a test's predicate matches. This lets tools started with
 * loop count -1 end once enough output has appeared. Tests then assert on counts from count and on
 * regex matches over that text.
 */
package MelvaRo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Generic client tools, each run as the README shows (a child JVM) against the switch of config/generic-logger.xml. */
class GenericClientToolsTest {

	/**
	 * START swaps the MEMBER element for an empty START element in GenericSwitchTest's request.
	 */
	static final String REQUEST = GenericSwitchTest.REQUEST;
	static final String START = REQUEST.replace("<MEMBER>12345678</MEMBER>", "<START></START>");

	@BeforeAll
	static void start() throws Exception {
		SwitchTestSupport.startEcho("9290");
		SwitchTestSupport.startSwitch("config/generic-logger.xml");
	}

	/** Runs a tool in DIR until its output satisfies until, the tool ends, or 20 s pass; then stops it and returns the output. */
	static String run(File dir, Predicate<String> until, String... args) throws Exception {
		// Builds the child command from the running JVM's executable; get() throws when the
		// platform does not report it.
		List<String> cmd = new ArrayList<>(List.of(ProcessHandle.current().info().command().get(), "-cp", System.getProperty("java.class.path")));
		cmd.addAll(List.of(args));
		// Stderr is merged into stdout, so error traces also reach the predicate and the returned
		// text.
		Process process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		// StringBuffer because the reader thread appends while the polling loop calls toString.
		StringBuffer out = new StringBuffer();
		Thread reader = new Thread(() -> {
			try (InputStream in = process.getInputStream()) {
				// Reads byte by byte and casts each to char, so multi-byte characters are not
				// decoded.
				for (int c; (c = in.read()) != -1;)
					out.append((char) c);
			} catch (Exception e) {
				// the tool was stopped
			}
		});
		reader.start();
		// Stops waiting once the output closes, the predicate matches or 20 s pass, checking every
		// 50 ms.
		for (long end = System.currentTimeMillis() + 20000; reader.isAlive() && !until.test(out.toString()) && System.currentTimeMillis() < end;)
			Thread.sleep(50);
		// The process is destroyed even if it already ended. Once it exits its stream closes, so
		// the reader's read returns -1 or throws and join returns.
		process.destroy();
		process.waitFor();
		reader.join();
		return out.toString();
	}

	static int count(String text, String part) {
		// Counts non-overlapping occurrences: the limit -1 keeps trailing empty strings, so "aXbX"
		// split on X gives 3 parts, which means 2 matches. Pattern.quote makes regex characters in
		// part literal.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	void loadTestPrintsItsTotals() throws Exception {
		// With 2 threads and 3 loops, the totals must report 6 transactions and 0 errors.
		String out = run(new File("."), o -> o.contains("Total Time:"), "MelvaRo.Test.LoadTestGenericServer", "127.0.0.1", "9200",
				REQUEST.replace("<MEMBER>12345678</MEMBER>", "<START></START>"), "2", "3", "true", "false", "0", "2");
		assertTrue(out.matches("(?s).*Number of Threads:\\s+2\\s+Number of transactions:\\s+6\\s+Number of errors:\\s+0\\s+Total Data Size:.*"
				+ "Minimum:\\s+\\d+ ms\\s+Maximum:\\s+\\d+ ms\\s+Average:\\s+\\d+ ms\\s+Total Time:.*"), out);
	}

	@Test
	void loadTestRunsUntilStoppedWithLoopCountMinusOne() throws Exception {
		// Loop count -1 keeps the tool sending until run destroys it after three "Data to TRAF"
		// lines.
		String out = run(new File("."), o -> count(o, "Data to TRAF") >= 3, "MelvaRo.Test.LoadTestGenericServer", "127.0.0.1", "9200",
				START, "1", "-1", "true", "false", "0", "2");
		assertTrue(count(out, "Data to TRAF") >= 3 && !out.contains("thread ID = "), out);
	}

	@Test
	void loadTestCountsARefusedConnectionAndPrintsItsTotals() throws Exception {
		// Nothing started here listens on 9298, so the single transaction must be counted as 1
		// error.
		String out = run(new File("."), o -> o.contains("Total Time:"), "MelvaRo.Test.LoadTestGenericServer", "127.0.0.1", "9298",
				START, "1", "1", "true", "false", "0", "2");
		assertTrue(out.matches("(?s).*Number of transactions:\\s+1\\s+Number of errors:\\s+1\\s.*Total Time:.*"), out);
	}

	@Test
	void hpInterfaceSendsTheFileOncePerLoop() throws Exception {
		// The request file is sent twice for the loop count 2, so SEQ 000202 appears twice.
		String out = run(new File("."), o -> o.contains("Time = "), "MelvaRo.Test.TestHPInterFaceServer", "127.0.0.1", "9200",
				"config/generic-requests.txt", "1", "2");
		assertEquals(2, count(out, "<SEQ>000202</SEQ><TME>"), out);
	}

	@Test
	void asyncGenericClientsEachFindWhatTheySent() throws Exception {
		// the echoed answer holds the switch's whole <doc>, so the tool logs it as a DATA ERROR with what it had sent under that ID
		String out = run(new File("."), o -> count(o, "out = ") == 2, "MelvaRo.Test.TestGenericServer", "127.0.0.1", "9200", START, "2", "1",
				"false", "false", "false");
		// The tool tags each thread's request with its index, -0- and -1-.
		assertTrue(out.contains("out = <START>-0-") && out.contains("out = <START>-1-"), out);
	}

	@Test
	void hpInterfaceSendsAFileOnceAndACommandUntilStoppedWithLoopCountMinusOne() throws Exception {
		String out = run(new File("."), o -> o.contains("Time = "), "MelvaRo.Test.TestHPInterFaceServer", "127.0.0.1", "9200",
				"config/generic-requests.txt", "1", "1");
		assertEquals(1, count(out, "<SEQ>000201</SEQ><TME>"));
		assertEquals(1, count(out, "<SEQ>000202</SEQ><TME>"));
		assertEquals(2, count(out, "<ERR>000</ERR>"));

		// A request string instead of a file, with loop count -1, repeats until at least three RSP
		// appear.
		out = run(new File("."), o -> count(o, "<RSP>") >= 3 || o.contains("Time = "), "MelvaRo.Test.TestHPInterFaceServer", "127.0.0.1",
				"9200", REQUEST, "1", "-1");
		assertTrue(count(out, "<RSP>") >= 3, out);
	}

	@Test
	void interfaceServerGetsEachThreadsPaddedPingBack() throws Exception {
		// The predicate never matches, so run waits until the tool ends or 20 s pass. Each
		// thread's index and request come back left-padded to 200 chars.
		String out = run(new File("."), o -> false, "MelvaRo.Test.TestInterFaceServer", "127.0.0.1", "9200", REQUEST, "200", "2");
		assertTrue(out.contains("TestInterFaceServer - " + String.format("%-200s", "0:" + REQUEST) + "\n"), out);
		assertTrue(out.contains("TestInterFaceServer - " + String.format("%-200s", "1:" + REQUEST) + "\n"), out);
	}

	@Test
	void cobwebSendsEachThreadsTransactions() throws Exception {
		// Waits for both threads' timing lines; 2 threads times 3 transactions gives 6 replies.
		String out = run(new File("."), o -> count(o, "Elaped Time for thread") == 2, "MelvaRo.Test.TestCobweb", "127.0.0.1", "9200",
				REQUEST, "2", "3");
		assertEquals(6, count(out, "<SEQ>000123</SEQ>"));
		assertEquals(6, count(out, "<ERR>000</ERR>"));
		assertTrue(out.contains("Elaped Time for thread 0 , 3 tranasctions  = "));
	}
}

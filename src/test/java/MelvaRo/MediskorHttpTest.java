/*
 * Runs a Mediscor switch from src/test/resources/mediscor-submit.xml on port 20000 with HTTP pages
 * on 9081, after waiting for that port to be free. start() writes fixture log files into a
 * temporary folder and points the static InterfaceLogger.LOGFILE_DIR at it. The tests fetch pages
 * that list, show and resend those entries. One test reads the tail-watch stream while another
 * page resends a claim. The static submit switch is turned off in one test and restored in
 * finally.
 */
package MelvaRo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MelvaRo.Diagnostics.InterfaceLogger;
import MelvaRo.InterfaceClient.InterfaceClientServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The HTTP pages of a Mediscor switch on 127.0.0.1:20000 (src/test/resources/mediscor-submit.xml, HTTP on 9081):
 * static pages of config/http, medis.dsp over a day's Mediskor log, and the tail-watch stream.
 */
class MediskorHttpTest {

	/**
	 * Shared by all tests; it holds today's .bus file and the dated log20131023.log.
	 */
	@TempDir
	static Path logDir;

	@BeforeAll
	static void start() throws Exception {
		// Tries up to 120 times, 1 s apart, to bind port 20000. On success it closes the port at
		// once so the switch can take it; after 120 failures it goes on anyway.
		for (int i = 0; i < 120; i++) { // another switch may hold 20000 for a while
			try (ServerSocket free = new ServerSocket(20000)) {
				break;
			} catch (Exception busy) {
				Thread.sleep(1000);
			}
		}
		SwitchTestSupport.startEcho("9101", "0", "MK");
		SwitchTestSupport.startSwitch("src/test/resources/mediscor-submit.xml");
		InterfaceLogger.LOGFILE_DIR = logDir.toString();
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// The answer is padded to 105 characters, and the second entry's copy swaps in that
		// entry's reference.
		String answer = String.format("%-105s", "RMR000000042   AUTH1234      A");
		// Each entry is a 03 line (request) and a 04 line (answer) sharing a 9-digit key, then a
		// 16-digit timestamp and the record. Entry 000000001 is a claim (P) and entry 000000002 a
		// reversal (X).
		Files.write(logDir.resolve("log" + today + ".bus"), Arrays.asList(
				"03 000000001" + "2013102310150000" + record("12345678", "MR000000042", "P"),
				"04 000000001" + "2013102310150000" + answer,
				"03 000000002" + "2013102310160000" + record("87654321", "MR000000043", "X"),
				"04 000000002" + "2013102310160000" + answer.replace("MR000000042", "MR000000043")));
		// This file is only read when a page asks for date=20131023.
		Files.write(logDir.resolve("log20131023.log"), Arrays.asList(
				"03 000000007" + "2013102309000000" + record("55555555", "MR000000050", "X")));
	}

	/** A 216-byte Mediscor record (claim P or reversal X at 155, ICD10 codes at 204) as MediskorLogger logs it. */
	static String record(String member, String reference, String type) {
		// Starts from 216 spaces and overwrites fixed fields: practice at 0, a 7-digit code and
		// the member padded to 15 at 40, the name at 62, "001" at 82, the authorisation at 85 and
		// the reference at 131. From 155 come the type and 48 digits, so the ICD10 codes land at
		// 204 and fill the record to 216.
		StringBuilder r = new StringBuilder(String.format("%-216s", ""));
		r.replace(0, 10, "1PHARM01  ").replace(40, 62, "1234567" + String.format("%-15s", member));
		r.replace(62, 82, String.format("%-20s", "SMITH JOHN")).replace(82, 85, "001").replace(85, 100, "AUTH1234       ");
		r.replace(131, 142, reference).replace(155, 216, type + "100001" + "004550" + "0".repeat(36) + "J06.9 R50.9X");
		return r.toString();
	}

	static String get(String page) throws Exception {
		// openStream throws on an error status, which is why the 404 check uses HttpURLConnection
		// instead.
		return new String(new URL("http://127.0.0.1:9081/" + page).openStream().readAllBytes(), "ISO-8859-1");
	}

	@Test
	void staticPagesFromHomeDir() throws Exception {
		assertTrue(get("").contains("<a href=\"tailwatch.htm\">"));
		assertTrue(get("tailwatch.htm").contains("function push(text)"));
		assertTrue(get("tailwatch.htm").contains("<iframe src=\"tailwatch.dsp\""));
	}

	@Test
	void selectListsTheDaysEntriesByMemberReferenceAndDate() throws Exception {
		String page = get("medis.dsp?func=select&member=12345678");
		// The 16-digit stamp 2013102310150000 is shown as 2013/10/23 and 10:15:00:00.
		assertTrue(page.contains("<tr><td>PHARM01  </td>\r\n<td>2013/10/23</td>\r\n<td>10:15:00:00</td>\r\n<td>1234567</td>"));
		assertTrue(page.contains("<a href='medis.dsp?unique=000000001&member=12345678&medref=&date=&trxtype=A&func=select'>12345678       </a>"));
		assertTrue(page.contains("<td>MR000000042</td>"));
		assertFalse(page.contains("87654321"));
		String byReference = get("medis.dsp?func=select&medref=MR000000043");
		assertTrue(byReference.contains("<td>MR000000043</td>") && !byReference.contains("MR000000042"));
		// date=20131023 reads log20131023.log instead of today's file, so entry MR000000050
		// appears.
		assertTrue(get("medis.dsp?func=select&date=20131023").contains("<td>MR000000050</td>"));
		// trxtype=P keeps the claim and drops MR000000043, a reversal (X).
		String claims = get("medis.dsp?func=select&trxtype=P");
		assertTrue(claims.contains("<a href='medis.dsp?unique=000000001&") && !claims.contains("MR000000043"));
	}

	@Test
	void dateOrFileNameWithMarkupOrFoldersStaysInTheLogDirAndEscaped() throws Exception {
		Files.createDirectories(logDir.resolve("logs"));
		// With the logs folder present, date "s/../../name" gives the file name log +
		// "s/../../name" + ".log", which resolves to this file beside the log folder. The page
		// must still not show its member. substring strips the ".log" the page adds back.
		Path outside = Files.createTempFile(logDir.getParent(), "medis", ".log");
		Files.write(outside, Arrays.asList("03 000000009" + "2013102309000000" + record("99999999", "MR000000099", "P")));
		String name = outside.getFileName().toString();
		String page = get("medis.dsp?func=select&date=s/../../" + name.substring(0, name.length() - 4));
		Files.delete(outside);
		assertFalse(page.contains("99999999"), page);
		// Markup in the date must come back escaped in the file name the page shows.
		assertTrue(get("medis.dsp?func=select&date=%3Cb%3Ex").contains("log&lt;b&gt;x.log"));
		HttpURLConnection missing = (HttpURLConnection) new URL("http://127.0.0.1:9081/no%3Cb%3Ex.htm").openConnection();
		assertEquals(404, missing.getResponseCode());
		assertTrue(new String(missing.getErrorStream().readAllBytes()).contains("Not Found: no&lt;b&gt;x.htm"));
	}

	@Test
	void outputShowsTheAnswerOfOneEntry() throws Exception {
		// output shows only the answer of entry 000000002.
		String page = get("medis.dsp?func=output&unique=000000002");
		assertTrue(page.contains("<tr><td>MR000000043</td>\r\n<td>AUTH1234      </td>\r\n<td>A</td>"));
		assertFalse(page.contains("MR000000042"));
	}

	@Test
	void submitResendsTheClaimAndTheTailWatchPageShowsIt() throws Exception {
		// A raw HTTP/1.0 socket lets the streaming page be read line by line. The 10 s timeout
		// makes a missing line fail the test instead of hanging it.
		try (Socket tail = new Socket("127.0.0.1", 9081)) {
			tail.setSoTimeout(10000);
			OutputStream out = tail.getOutputStream();
			out.write("GET /tailwatch.dsp HTTP/1.0\r\n\r\n".getBytes());
			out.flush();
			BufferedReader stream = new BufferedReader(new InputStreamReader(tail.getInputStream()));
			// Reads until the waiting message, so the stream is live before the claim is resent.
			while (!stream.readLine().contains("parent.push('Waiting on data...')"))
				;
			long before = InterfaceClientServer.getAllTransactions();

			// submit resends entry 000000001 through the switch. This adds one transaction, and
			// the page shows its reference with a blank authorisation.
			String page = get("medis.dsp?func=submit&unique=000000001");
			assertTrue(page.contains("<tr><td>MR000000042</td>\r\n<td>              </td>\r\n<td>P</td>"), page);
			assertEquals(before + 1, InterfaceClientServer.getAllTransactions());

			String pushed;
			// Skips pushed lines until the one carrying the resent record.
			while (!(pushed = stream.readLine()).contains("NEWMED"))
				;
			assertTrue(pushed.startsWith("<script language=JavaScript >parent.push('<BR><BR><BR>MB.00000216" + "1NEWMED   "), pushed);
			assertTrue(pushed.contains("1234567" + "12345678       SMITH JOHN"));
		}
	}

	@Test
	void submitIsRefusedUnlessEnableHttpSumit() throws Exception {
		// Turned back on in finally, so the submit test passes in either order.
		InterfaceClientServer.enableHttpSumit = false;
		try {
			long before = InterfaceClientServer.getAllTransactions();
			String page = get("medis.dsp?func=submit&unique=000000001");
			assertTrue(page.contains("Submit not enabled"));
			assertFalse(page.contains("<table"));
			assertEquals(before, InterfaceClientServer.getAllTransactions());
		} finally {
			InterfaceClientServer.enableHttpSumit = true;
		}
	}
}

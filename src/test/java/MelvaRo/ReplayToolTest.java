/*
 * Builds a scratch copy of the Generic logger setup under target/replay, starts an echo back end
 * and the logging switch, and sends claims through the switch so rows land in the H2 claims
 * database there. Each test then edits those rows over JDBC, runs the replay tool class through
 * GenericClientToolsTest.run and reads the discrepancy file the tool writes. Both tests share DIR
 * and its database.
 */
package MelvaRo;

import static MelvaRo.LoggerTestSupport.row;
import static MelvaRo.SwitchTestSupport.send;
import static MelvaRo.SwitchTestSupport.tag;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * TestESBServerWithJBAuditData reads the Generic logger's MHG rows through the Sybase driver replacement, replays
 * them through the switch and writes the one whose logged output differs to the discrepancy file.
 */
class ReplayToolTest {

	static final File DIR = new File("target/replay");

	@BeforeAll
	static void start() throws Exception {
		// listFiles returns null while the directory does not exist yet, hence the empty array;
		// delete removes only plain files and empty directories, so a filled keep directory
		// outlives this cleanup.
		for (File f : DIR.listFiles() == null ? new File[0] : DIR.listFiles())
			f.delete();
		DIR.mkdirs();
		Files.writeString(Path.of(DIR.getPath(), "switch.xml"), Files.readString(Path.of("config/generic-logger.xml"))
				.replace("logs/generic", DIR.getPath()));
		// The claims replacement must run before the general "=logs/" one, which would otherwise
		// turn "=logs/generic/claims" into "=generic/claims"; the last two replacements leave bare
		// names like those of the files copied into DIR next.
		Files.writeString(Path.of(DIR.getPath(), "messagebroker.properties"), Files.readString(Path.of("messagebroker.properties"))
				.replace("portNumber=9000", "portNumber=9200").replace("=logs/generic/claims", "=" + DIR.getAbsolutePath() + "/claims")
				.replace("=logs/", "=").replace("=config/", "="));
		// Files.copy without REPLACE_EXISTING throws when the target exists, so these copies
		// depend on the cleanup above.
		Files.copy(Path.of("config/replay-tq-functions.txt"), Path.of(DIR.getPath(), "replay-tq-functions.txt"));
		Files.copy(Path.of("logConfigfile.lcf"), Path.of(DIR.getPath(), "logConfigfile.lcf"));
		SwitchTestSupport.startEcho("9290");
		SwitchTestSupport.startSwitch(DIR + "/switch.xml");
	}

	@Test
	void findsThePlantedDiscrepancyOnly() throws Exception {
		String planted;
		try (Socket socket = new Socket("127.0.0.1", 9200)) {
			// Two claims with their own trxIDs: the first stays untouched as the control, and the
			// second's authorisation number marks the row to tamper with.
			send(socket, GenericSwitchTest.REQUEST.replace("000123", "000001"));
			planted = tag(send(socket, GenericSwitchTest.REQUEST.replace("000123", "000002")), "CLAIM-AUTH-NO");
		}
		row(DIR + "/claims", "select * from MHG where claimAuthNo = '" + planted + "'");
		try (Connection conn = DriverManager.getConnection("jdbc:h2:./" + DIR + "/claims;IFEXISTS=TRUE", "sa", "")) {
			// Changing the member in the logged output makes this row differ from what a replay
			// returns, which still carries 12345678.
			conn.createStatement().executeUpdate("update MHG set clm_output = replace(clm_output, '<MEMBER>12345678', '<MEMBER>99999999')"
					+ " where claimAuthNo = '" + planted + "'");
		}

		GenericClientToolsTest.run(DIR, o -> o.contains("After Write to File"), "MelvaRo.Test.TestESBServerWithJBAuditData");
		String found = Files.readString(Path.of(DIR.getPath(), "replay-discrepancies.txt"));
		assertTrue(found.startsWith("New Record - " + planted + "\n"), found);
		// Exactly one Input entry: the untampered first claim is not reported.
		assertEquals(1, GenericClientToolsTest.count(found, "\nInput: "));
		assertTrue(found.contains("\nTraffic Server Output: ") && found.contains("<MEMBER>99999999</MEMBER>"));
		assertTrue(found.matches("(?s).*\nMessage Broker Output: \\d+ - <RSP><SRC>MHG</SRC>.*<MEMBER>12345678</MEMBER>.*"), found);
		// File.length is 0 for a missing file too, so the check also passes when no error file was
		// written.
		assertEquals(0, new File(DIR, "replay-errors.txt").length());
	}

	@Test
	void withoutDeleteMarksEachReplayedRowAndPassesRowsWithNullColumns() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 9200)) {
			send(socket, GenericSwitchTest.REQUEST.replace("000123", "000003"));
		}
		row(DIR + "/claims", "select * from MHG where trxID = '000003'");
		int pending;
		try (Connection conn = DriverManager.getConnection("jdbc:h2:./" + DIR + "/claims;IFEXISTS=TRUE", "sa", "")) {
			// Two incomplete rows: NOOUT copies a real input with no output, and NOIN has an
			// output but no input.
			conn.createStatement().executeUpdate("insert into MHG (errCode, clm_input, claimAuthNo) select errCode, clm_input, 'NOOUT' from MHG where trxID = '000003'");
			conn.createStatement().executeUpdate("insert into MHG (errCode, clm_output, claimAuthNo) values ('000', '<RSP/>', 'NOIN')");
			// Marks and counts every row whose errCode is not 005, the set this test expects the
			// tool to replay.
			conn.createStatement().executeUpdate("update MHG set function = 'BEFORE' where errCode != '005'");
			ResultSet rs = conn.createStatement().executeQuery("select count(*) from MHG where errCode != '005'");
			rs.next();
			pending = rs.getInt(1);
		}
		File keep = new File(DIR, "keep");
		keep.mkdirs();
		// keep holds a copy of the setup that differs only in deleteRecords=false, so the replayed
		// rows stay in the table.
		Files.writeString(Path.of(keep.getPath(), "messagebroker.properties"), Files.readString(Path.of(DIR.getPath(), "messagebroker.properties"))
				.replace("deleteRecords=true", "deleteRecords=false"));
		// REPLACE_EXISTING is needed because keep survives the cleanup once it holds files.
		for (String f : new String[] { "replay-tq-functions.txt", "logConfigfile.lcf" })
			Files.copy(Path.of(DIR.getPath(), f), Path.of(keep.getPath(), f), StandardCopyOption.REPLACE_EXISTING);

		// the replays go through the logging switch and are logged again, after the rows that were there before
		GenericClientToolsTest.run(keep, o -> GenericClientToolsTest.count(o, "After Update") > pending, "MelvaRo.Test.TestESBServerWithJBAuditData");
		// No BEFORE marks left means each pending row was rewritten by its replay rather than
		// deleted.
		assertEquals("0", row(DIR + "/claims", "select count(*) c from MHG where function = 'BEFORE' and errCode != '005'").get("c"));
		assertTrue(Files.readString(Path.of(keep.getPath(), "replay-discrepancies.txt")).contains("New Record - NOOUT\n"));
	}
}

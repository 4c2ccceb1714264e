/*
 * Starts a switch from a copy of config/generic-logger.xml rewritten to keep its H2 database under
 * target/logger-down with IFEXISTS=TRUE. Because no database file exists yet, the logger's first
 * insert fails. The test then creates the database and checks that the second transaction's row is
 * written.
 */
package MelvaRo;

import static MelvaRo.LoggerTestSupport.lines;
import static MelvaRo.LoggerTestSupport.row;
import static MelvaRo.SwitchTestSupport.send;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Generic logger whose database is missing at the first insert writes the rows once it is there. */
class LoggerDatabaseDownTest {

	static final String DIR = "target/logger-down";

	@BeforeAll
	static void start() throws Exception {
		// listFiles returns null when the directory does not exist yet, so an empty array stands
		// in; clearing old files makes sure no database is left over.
		for (File f : new File(DIR).listFiles() == null ? new File[0] : new File(DIR).listFiles())
			f.delete();
		new File(DIR).mkdirs();
		String config = Files.readString(Path.of("config/generic-logger.xml")).replace("logs/generic/claims;", DIR + "/claims;IFEXISTS=TRUE;")
				.replace("logDir=\"logs/generic\"", "logDir=\"" + DIR + "\"");
		Files.writeString(Path.of(DIR, "switch.xml"), config);
		SwitchTestSupport.startEcho("9290");
		SwitchTestSupport.startSwitch(DIR + "/switch.xml");
	}

	@Test
	void aLaterInsertSucceedsAfterTheDatabaseWasDown() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 9200)) {
			send(socket, GenericSwitchTest.REQUEST.replace("000123", "000001"));
			// Waits for the first transaction's file line, so its insert has been tried before the
			// database exists.
			lines(DIR, " /MEMENQ ");
			// This URL has no IFEXISTS, so opening it creates the empty database file.
			DriverManager.getConnection("jdbc:h2:./" + DIR + "/claims", "sa", "").close();
			send(socket, GenericSwitchTest.REQUEST.replace("000123", "000002"));
		}
		assertEquals("000002", row(DIR + "/claims", "select * from MHG").get("trxid"));
		// The count of 1 shows that only the second transaction's row was written.
		assertEquals("1", row(DIR + "/claims", "select count(*) n from MHG").get("n"));
	}
}

package MelvaRo;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Reads back what the transaction loggers wrote: the day's log file and the H2 rows. */
public class LoggerTestSupport {

	/** Sends raw bytes and returns the first chunk of the answer. */
	public static byte[] exchange(int port, byte[] request) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.getOutputStream().write(request);
			socket.setSoTimeout(10000);
			InputStream in = socket.getInputStream();
			byte[] buffer = new byte[8192];
			// read returns -1 if the server closes without answering, and copyOf then throws. A
			// reply split over several reads is cut at the first.
			return Arrays.copyOf(buffer, in.read(buffer));
		}
	}

	/** The lines of LOGDIR/log<today>.bus holding text, waiting up to 5 s for at least one (the logger flushes after its insert). */
	public static List<String> lines(String logDir, String text) throws Exception {
		// The name follows the day the test runs, e.g. log20131023.bus, so a run across midnight
		// looks in the new day's file.
		File file = new File(logDir, "log" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".bus");
		// 500 tries 10 ms apart, about 5 s. The sleep runs after each failed try.
		for (int i = 0; i < 500; i++, Thread.sleep(10)) {
			// ISO-8859-1 maps every byte to one char, so no byte in the log can make the read
			// fail.
			List<String> found = file.exists() ? Files.readAllLines(file.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1)
					.stream().filter(l -> l.contains(text)).collect(Collectors.toList()) : List.of();
			if (!found.isEmpty())
				return found;
		}
		throw new AssertionError("no line with " + text + " in " + file);
	}

	/** The first row of the query on the H2 database DB (a file path the logger opened), column names lower case; waits up to 5 s. */
	public static Map<String, String> row(String db, String sql) throws Exception {
		// 50 tries 100 ms apart, about 5 s.
		for (int i = 0; i < 50; i++, Thread.sleep(100)) {
			// IFEXISTS=TRUE keeps the polling from creating the database file itself. Until the
			// logger has made it, the connection fails and the loop retries.
			try (Connection conn = DriverManager.getConnection("jdbc:h2:./" + db + ";IFEXISTS=TRUE", "sa", "")) {
				ResultSet rs = conn.createStatement().executeQuery(sql);
				// An empty result is retried too, since the insert may not have happened yet.
				if (rs.next()) {
					Map<String, String> row = new HashMap<>();
					ResultSetMetaData md = rs.getMetaData();
					for (int c = 1; c <= md.getColumnCount(); c++)
						row.put(md.getColumnName(c).toLowerCase(), rs.getString(c));
					return row;
				}
			} catch (SQLException e) {
				// the logger has not made the table yet
			}
		}
		throw new AssertionError("no row for " + sql);
	}
}

package com.sybase.jdbc4.jdbc;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stands in for Sybase jConnect's JDBC driver (com.sybase.jdbc4.jdbc.SybDriver), which no registry serves.
 * It takes URLs jdbc:sybase:Tds:HOST:PORT/DB and hands them on to the H2 database file DB that the transaction
 * loggers write: jdbc:h2:DB;IFEXISTS=TRUE;AUTO_SERVER=TRUE;AUTO_SERVER_PORT=PORT. HOST must be this machine
 * (H2 finds the process that has the database open through its lock file); PORT is the logger's AUTO_SERVER_PORT.
 */
public class SybDriver implements Driver {

	static final String PREFIX = "jdbc:sybase:Tds:";

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		String rest = url.substring(PREFIX.length());
		int slash = rest.indexOf('/');
		if (slash < 0)
			throw new SQLException("URL must be " + PREFIX + "HOST:PORT/DB: " + url);
		String port = rest.substring(rest.indexOf(':') + 1, slash);
		String db = rest.substring(slash + 1);
		return DriverManager.getConnection("jdbc:h2:" + (new File(db).isAbsolute() ? "" : "./") + db
				+ ";IFEXISTS=TRUE;AUTO_SERVER=TRUE;AUTO_SERVER_PORT=" + port, info);
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}

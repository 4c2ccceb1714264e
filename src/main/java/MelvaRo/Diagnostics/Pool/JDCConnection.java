/*
 * Wraps one JDBC connection with a lease flag and a last-use time, both guarded by the object's
 * monitor so that leasing and the readers see a consistent state.
 */
package MelvaRo.Diagnostics.Pool;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A pooled connection of a JDCConnectionPool: the raw connection and its lease.
 */
public class JDCConnection {
	private final Connection conn;
	private final JDCConnectionPool pool;
	private boolean inuse = false;
	private long timestamp = System.currentTimeMillis();

	public JDCConnection(Connection conn, JDCConnectionPool pool) {
		this.conn = conn;
		this.pool = pool;
	}

	/**
	 * Works as a test-and-set: when callers race for the same connection, only one gets true, and
	 * the last-use time restarts.
	 */
	public synchronized boolean lease() {
		if (inuse)
			return false;
		inuse = true;
		timestamp = System.currentTimeMillis();
		return true;
	}

	public synchronized void expireLease() {
		inuse = false;
		timestamp = System.currentTimeMillis();
	}

	public synchronized boolean inUse() {
		return inuse;
	}

	public synchronized long getLastUse() {
		return timestamp;
	}

	public boolean isClosed() {
		try {
			return conn.isClosed();
		} catch (SQLException e) {
			// An error while checking counts as closed.
			return true;
		}
	}

	/* a cheap round trip to the database */
	public void testConnection() throws SQLException {
		// The argument to isValid is a timeout in seconds.
		if (!conn.isValid(5))
			throw new SQLException("Connection test failed for pool " + pool);
	}

	public void close() throws SQLException {
		conn.close();
	}

	public Connection getConnection() {
		return conn;
	}
}

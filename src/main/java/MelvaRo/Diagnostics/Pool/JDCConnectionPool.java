package MelvaRo.Diagnostics.Pool;

import MelvaRo.InterfaceClient.InterfaceClientServer;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Connecting to databases can be a resource expensive proposition. Connection
 * pooling is a technique frequently used in server-based Java programs to
 * increase performance. This class represents a pool of connections.
 */
public class JDCConnectionPool {
	static final Logger logger = Logger.getLogger(JDCConnectionPool.class);

	/* The list of all connections */
	List<JDCConnection> connections;

	/* The optional reaper that resides in a separate thread */
	private ConnectionReaper reaper;

	/* When created, this specifies which driver to use */
	private String driverName;

	private String url;

	private String user;

	private String password;

	/**
	 * With sleepTime of 1000 ms, a caller waits about 10 seconds at full capacity before
	 * getConnection returns null.
	 */
	private static final int maxAttempts = 10;

	long sleepTime = 1000;

	private String logTable = "GenericLog";

	/* Sets the maximum number of connections in the pool */
	private int maxpoolsize = 10;

	/* Sets the minimum number of connections in the pool */
	private int minpoolsize = 1;

	/* Constructor */
	public JDCConnectionPool(String driverName, String url, String user, String password) throws Exception {
		// This form keeps the defaults of 1 to 10 connections and starts no reaper.
		this.init(driverName, url, user, password);
	}

	/* Constructor */
	JDCConnectionPool(String driverName, String url, String user, String password, int minpoolsize, int maxpoolsize,
			long timeout, boolean shouldReap, String logTable) throws Exception {
		// These are set before init because init reads minpoolsize and maxpoolsize to size and
		// fill the pool.
		this.minpoolsize = minpoolsize;
		this.maxpoolsize = maxpoolsize;
		this.logTable = logTable;
		this.init(driverName, url, user, password);
		/* Optionally start the thread that tries to trap stale connections */
		if (shouldReap) {
			reaper = new ConnectionReaper(this, timeout, timeout);
			reaper.start();
		}
	}

	public JDCConnectionPool(String driverName, String url, String user, String password, int minpoolsize,
			int maxpoolsize, long timeout, String logTable) throws Exception {
		// This public form always starts a reaper thread.
		this(driverName, url, user, password, minpoolsize, maxpoolsize, timeout, true, logTable);
	}

	/* Initializes the connection pool */
	private void init(String driverName, String url, String user, String password) throws ClassNotFoundException,
			InstantiationException, IllegalAccessException, SQLException {
		this.driverName = driverName;
		this.url = url;
		this.user = user;
		this.password = password;

		/* make sure that min connections is some positive number */
		if (minpoolsize < 1)
			minpoolsize = 1;
		/* Determine the driver to use and attempt to instantiate it */
		try {
			// Each new pool registers another driver instance with DriverManager; every failure is
			// logged and rethrown, so construction fails.
			DriverManager.registerDriver((Driver) Class.forName(driverName).newInstance());
		} catch (ClassNotFoundException e) {
			logger.error(new Date() + ":  Unable to locate " + driverName + ": " + e.getMessage(), e);
			throw e ;
		} catch (InstantiationException e) {
			logger.error(new Date() + ":  Unable to instantiate " + driverName + ": " + e.getMessage(), e);
			throw e;
		}catch (IllegalAccessException e) {
			logger.error(new Date() + ":  Access violation using " + driverName + ": " + e.getMessage(), e);
			throw e;
		}catch (SQLException e) {
			logger.error(new Date() + ":  Unable to register " + driverName + ": " + e.getMessage(), e);
			throw e;
		}
		
		/* initialize the number of connections */
		connections = new ArrayList<JDCConnection>(maxpoolsize);
		/* open the initial connections */
		initConnectionPool(minpoolsize);
	}

	/* internal function to create connection pool */
	synchronized void initConnectionPool(int minPoolSize) throws SQLException {
		/*
		 * Get the initial number of connections up to the minPoolSize in size. The
		 * pool size may get resized if we have a ConnectionReaper in place
		 */
		int sizeOfPool = connections.size();
		// sizeOfPool is read once, so only the shortfall is opened, e.g. minimum 3 with 1 open
		// adds 2; nothing is opened when already at or above the minimum. Connections opened
		// before a failure stay in the list.
		for (int i = 0; i < (minPoolSize - sizeOfPool); i++) {
			try {
				connections.add(createNewJDCConnection());
			} catch (SQLException e) {
				logger.error(new Date() + ":  SQL Error opening connection: " + e.getMessage(), e);
				throw e ;
			}
		}
	}

	/* public callable function for connectionReaper class */
	public synchronized void reapConnections(long timeout) {
		/*
		 * Connections that are inactive longer than timeout are aborted. Since we only
		 * reap connections under a lock, this ensures that the client cannot
		 * concurrently return a reaped connection back to the pool
		 */
		long stale = System.currentTimeMillis() - timeout;
		/* Iterate over a copy so connections can be removed */
		List<JDCConnection> connectionsToCheck = new ArrayList<JDCConnection>(connections);
		for (JDCConnection connection : connectionsToCheck) {
			logger.debug("inUse() " + connection.inUse() + ": stale " + stale + ":getLastUse() "
					+ connection.getLastUse() + ":diff = " + (stale - connection.getLastUse()));
			// stale is a cutoff time: with timeout 60000, an idle connection last used over 60 s
			// ago is removed and closed. Leased connections are never reaped.
			if ((!connection.inUse()) && (stale > connection.getLastUse())) {
				logger.debug(new Date() + ":  Stale connection " + connection.toString() + " has been terminated.");
				removeConnection(connection);
			}
		}
	}

	public synchronized void closeConnections() {
		/* Iterate over a copy so connections can be removed */
		List<JDCConnection> connectionsList = new ArrayList<JDCConnection>(connections);
		for (JDCConnection connection : connectionsList) {
			removeConnection(connection);
		}
	}

	public synchronized void removeConnection(JDCConnection connection) {
		// The connection leaves the list before close, so one whose close fails is still dropped;
		// a null argument is only removed and logged.
		connections.remove(connection);
		logger.debug("Removing connection " + connection);
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				logger.error(new Date() + ":  Error closing connection " + connection.toString() + ": " + e.getMessage(), e);
			}
		}
	}

	/*
	 * private function that searches for available connection in the connection
	 * pool and returns the first match.
	 * 
	 * This check only needs to originate within this package
	 */
	private synchronized JDCConnection getNextAvailableConnection() throws SQLException {
		/* Iterate over a copy so connections can be removed */
		List<JDCConnection> connectionList = new ArrayList<JDCConnection>(connections);
		for (JDCConnection connection : connectionList) {
			// Only the first idle connection passing both checks is leased; every failing idle one
			// met before it is dropped from the pool.
			if (!connection.inUse()) {
				/*
				 * An unused connection may have been closed, so it is checked and tested
				 * before it is leased
				 */
				if (connection.isClosed()==false) {
					try {
						connection.testConnection();
						connection.lease();
						return connection;
					}catch (SQLException sqlE) {
						logger.error("JDBC isClosed succeeded but query failed for " + logTable + " : " + sqlE
								+ InterfaceClientServer.exceptionDetails(sqlE), sqlE);
						// A connection whose test query fails is closed and dropped, and the
						// search goes on to the next one.
						removeConnection(connection);
					}

				} else {					
					logger.info("************************************************");
					logger.info("SQL Connection isClosed() returned true !! ");
					logger.info("************************************************");
					logger.info("Removing connection " + connection);
					// Closed connections are only taken out of the list, without calling close.
					connections.remove(connection);
				}
			}
		}
		// Null lets getConnection open a new connection or wait.
		return null; // didn't find one
	}

	/*
	 * gets a free connection from the pool and will place it in lease mode. This
	 * can be called from the client side which will be forced to wait until a
	 * connection is available. After N number of tries if it still can't get a
	 * connection then null is returned to the client
	 */
	public synchronized JDCConnection getConnection() throws SQLException {
		JDCConnection connection = null;
		/*
		 * Keep trying to get a connection if one doesn't exist and conditions allow.
		 */
		int attemptCounter = 0;
		// attemptCounter only grows on waits at full capacity, so opening new connections below
		// maxpoolsize uses up no attempts.
		while (connection == null && attemptCounter < maxAttempts) {
			connection = getNextAvailableConnection();

			if (connection == null) {
				/*
				 * If we can obtain a connection and retain a maximum connection size then that
				 * will happen here.
				 */
				if ((connections.size()) < maxpoolsize) {
					// A failure to open throws SQLException straight to the caller instead of
					// waiting and retrying.
					connection = createNewJDCConnection();
					/*
					 * Our new connection has been created (e.g., it has been opened), now place it
					 * in the list
					 */
					connections.add(connection);
					/* Mark the new connection as leased */
					connection.lease();
					logger.debug(new Date() + ":  Opened new connection: " + connection.toString() + "-- " + driverName + " " + url);
				} else {
					try {
						attemptCounter++;
						// The pool lock is held during the sleep; returnConnection takes no lock,
						// so a lease can still be expired meanwhile.
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
					}
					logger.info(new Date() + ":  Attempt " + attemptCounter + " failed to establish a connection.");
				} /* end inner-if */
			} /* end if */
		} /* end while */
		return connection;
	}

	private JDCConnection createNewJDCConnection() throws SQLException {
		JDCConnection connection = null;
		/* Create the new connection (e.g., it has been opened) */
		try {
			Connection conn = java.sql.DriverManager.getConnection(url, user, password);
			connection = new JDCConnection(conn, this);
			return connection;
		} catch (SQLException e) {
			logger.error(new Date() + ":  SQL Error opening connection: " + e.getMessage());
			throw e;
		}
	}

	/* Returns a leased connection back to the pool */
	public void returnConnection(JDCConnection connection) {
		// We return the lease. Note that we do not close the
		// connection as it is in the pool and will be re-used by other clients
		connection.expireLease();
	}

	/**
	 * Counts every open connection, leased or idle, not only free ones.
	 */
	public synchronized int getCurrentPoolSize() {
		return (connections.size());
	}

	public int getMinPoolSize() {
		return minpoolsize;
	}

	public int getMaxPoolSize() {
		return maxpoolsize;
	}
}

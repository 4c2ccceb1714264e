/*
 * Keeps a shared map of named connection pools, keyed by lower-cased pool id, and hands each
 * lease, return or removal to the matching JDCConnectionPool. The constructor must run first
 * because it creates the map, and addPool then fills it. Each static lookup throws if no pool was
 * added or if the id is unknown.
 */
package MelvaRo.Diagnostics.Pool;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Connecting to databases can be a resource expensive proposition. Connection
 * pooling is a technique frequently used in server-based Java programs to
 * increase performance. This class represents pool of connection pools.
 */
public class JDBCPool {
	
	/**
	 * Null until the constructor runs, so any static call made before then fails.
	 */
	private static Map<String,JDCConnectionPool> poolMap ;
	private int classCounter = 0 ;
	static final Logger logger = Logger.getLogger(JDBCPool.class);
	
	public JDBCPool() throws Exception {
		classCounter++ ;
		if (classCounter > 1) throw new Exception("Only one instance of JDBC Pool Allowed");
		poolMap = new HashMap<String,JDCConnectionPool>();
	}
	
	public void addPool(String poolId, String driverName, String url, String user, String password, int minpoolsize, int maxpoolsize, long timeout, String logTable ) throws Exception {
		JDCConnectionPool jPool = new JDCConnectionPool(driverName,url,user,password,minpoolsize, maxpoolsize, timeout,logTable);
		// Lower-casing makes pool ids case-insensitive, and reusing an id replaces the earlier
		// pool entry.
		poolMap.put(poolId.toLowerCase(), jPool);
	}
	
	
	public static JDCConnection getConnection (String poolId) throws Exception {
		if (poolMap.size() < 1) throw new Exception("Pool Not Initialized");
		JDCConnectionPool jPool = poolMap.get(poolId.toLowerCase());
		if (jPool == null) throw new Exception("Pool Id " + poolId + " not found in JDBC pool" );
		// Can return null when every connection stays leased and the pool is at its maximum size
		// through all retries.
		JDCConnection jdcConnection = jPool.getConnection();
		logger.debug("PoolSize for : " + poolId + " = " + jPool.getCurrentPoolSize() );
		return jdcConnection;
	}
	
	public static synchronized void returnConnection(String poolId, JDCConnection JdcConn) throws Exception {
		if (poolMap.size() < 1) throw new Exception("Pool Not Initialized");
		JDCConnectionPool jPool = poolMap.get(poolId.toLowerCase());
		if (jPool == null) throw new Exception("Pool Id " + poolId + " not found in JDBC pool" );
		// Only expires the lease, so the connection stays open for reuse, unlike removeConnection,
		// which closes it.
		jPool.returnConnection(JdcConn);
	}
	
	public static synchronized void removeConnection(String poolId, JDCConnection JdcConn) throws Exception {
		if (poolMap.size() < 1) throw new Exception("Pool Not Initialized");
		JDCConnectionPool jPool = poolMap.get(poolId.toLowerCase());
		if (jPool == null) throw new Exception("Pool Id " + poolId + " not found in JDBC pool" );
		jPool.removeConnection(JdcConn);
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("JDBCPool \n");
		Set<String> poolKeys = poolMap.keySet();
		for (String poolKey : poolKeys) {
			JDCConnectionPool jPool = poolMap.get(poolKey);
			sb.append(poolKey + " = " + jPool.getCurrentPoolSize() + "\n");
		}
		return sb.toString();
	}
	
	public String getXML() {
		StringBuffer sb = new StringBuffer();
		Set<String> poolKeys = poolMap.keySet();
		for (String poolKey : poolKeys) {
			JDCConnectionPool jPool = poolMap.get(poolKey);
			// Writes one element per pool, so pool claims with 3 connections gives <jdbcPool
			// desc="DB Pool claims">3</jdbcPool>, and no enclosing root element is added.
			sb.append("<jdbcPool desc=\"DB Pool " + poolKey + "\">" + jPool.getCurrentPoolSize() + "</jdbcPool>");
		}
		return sb.toString();
	} 
}

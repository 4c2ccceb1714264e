/*
 * Wraps a TcpipPool of TCPIPClient connections for one environment and pool, gating each checkout
 * on queue length, sync state and the enabled flag, and recording timing and counter statistics.
 * Callers take a client with getPoolObject, run their transaction, then hand it to
 * returnPoolObject, which either pushes it back into the pool or closes it. The set/inc counter
 * methods also stream XML status to a diagnostics server when one is configured. The constructor
 * starts the object as a background thread that, every minute, releases pool resources once the
 * connector has been idle past autoTimeout and refreshes two health indicators. Sync handling ties
 * the enabled and waitForSyncToFinish flags together and can enable linked local connectors.
 * Status is reported as XML fragments built by getStatus, getTrxStatus and toXmlString;
 * toXmlString also computes min, max and average times over the ring buffers.
 */
package MelvaRo.TcpPool;

import MelvaRo.Diagnostics.DiagTrxThread;
import MelvaRo.InterfaceClient.InterfaceClientServer;
import MelvaRo.InterfaceClient.TransactionDetails;
import MelvaRo.Utils.HealthIndicator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;

public class RPC_Connector extends Thread {
	
	String configFile = "logConfigfile.lcf";
	
	/**
	 * Size of every ring buffer below. Each buffer index wraps to 0 on reaching this value, and
	 * its wrapped flag then marks every slot as holding data.
	 */
	final static int MAX_HISTORY = 100;
	
	public String description = null;
	/**
	 * Back-end time in ms for each valid returned client (now minus backEndStartTime), written at
	 * historyIndex by returnPoolObject.
	 */
	long [] hpHistory = new long[MAX_HISTORY];
	/**
	 * Time in ms spent in tcpipPool.pop for each checkout, written at queueHistoryIndex by
	 * getPoolObject.
	 */
	long [] poolHistory = new long[MAX_HISTORY];
	/**
	 * Once set, calcTimes uses all MAX_HISTORY slots instead of only the prefix filled so far.
	 */
	boolean hpWrapped = false;
	boolean poolWrapped = false;
	
	/**
	 * Fed transactions versus faultyTransactions by the run loop; payoutRatioIndicator is fed the
	 * two claim counters.
	 */
	HealthIndicator healthIndicator = new HealthIndicator();
	HealthIndicator payoutRatioIndicator = new HealthIndicator();
	
	/**
	 * Share queueHistoryIndex with poolHistory, so slot i of all three arrays describes the same
	 * checkout.
	 */
	long [] queueLengthHistory = new long[MAX_HISTORY];
	String [] queueDtgHistory = new String [MAX_HISTORY];
	
	/**
	 * Share historyIndex with hpHistory; ipHistory holds the XML of the TransactionDetails passed
	 * to returnPoolObject.
	 */
	String [] dtgHistory = new String [MAX_HISTORY];
	String [] ipHistory = new String [MAX_HISTORY];
	
	/**
	 * High-water mark of the queueLength reported by popped clients.
	 */
	long maxQueueLength = 0;
	long currentQueueLength = 0;
	/**
	 * Counts checkouts rejected because the pool queue exceeded the global maximum.
	 */
	long maxQueueLengthExceededTrxCount = 0;

	int historyIndex = 0;
	int queueHistoryIndex = 0;

	List<String> additionalArguments = null;
	
	public List<String> secondaryConnectors = new ArrayList<String>();
	
	/**
	 * Several getters below return a fixed false or 0 when both useCache and the global
	 * distributedCacheEnabled are set, ignoring the stored field.
	 */
	private boolean useCache = false;  
	private boolean enabled = true;  
	/**
	 * While true, getPoolObject polls for up to waitForSyncToFinishTimeout ms (10000 by default)
	 * before going on or failing.
	 */
	private boolean waitForSyncToFinish = false;
	private boolean startDisabled = false;
	private int waitForSyncToFinishTimeout = 10000;
	private boolean autoDisable = false;
	private boolean autoEnable = false;
	private boolean autoDisableOnSyncStart = false;
	private boolean autoEnableOnSyncEnd = false;
	public boolean useSoTimeOut = false;

	/**
	 * Set by setWaitForSyncToFinish(true); getPoolObject measures its wait from this moment.
	 */
	long syncTimeStart = -1;
	public List<RemoteConnectorOperation> remoteConnectorOperations = new ArrayList<RemoteConnectorOperation>();
	/**
	 * The loops over remoteConnectorOperations run to this count rather than the list size; at the
	 * default of -1 they run zero times.
	 */
	public int numberOfRemoteConnectorOperations = -1;

	
	public List<RemoteConnectorOperation> localConnectorsToManipulateOnSync = new ArrayList<RemoteConnectorOperation>();
	/**
	 * Bounds the loop in enableLocalConnectors in the same way; -1 means no entries are processed.
	 */
	public int numberOfLocalConnectorsToManipulateOnSync = -1;

	private boolean stickyStandin = false;
	
	public boolean connectorTestSucceded = false;
	
	boolean secondarySystem = false;
	
	/**
	 * Passed to tcpipPool.pop as the wait limit for a free connection.
	 */
	long poolMaxWaitTime = -1;
	public long transactionTimeout = -1;
	/**
	 * Used by setEnable(false) to schedule idle release about this many ms after a disable.
	 */
	static final int MAX_SHUTDOWN_TIME = 120000;

	long transactions = 0;
	long noPoolConnectionsAvailable = 0;
	long faultyTransactions = 0;
	
	long claimTtransactions = 0;
	long claimZeroPaymentTtransactions = 0;
	
	private long minTrxTime = 0;
	

	/**
	 * Start at opposite extremes so any recorded value replaces them; calcTimes resets and
	 * recomputes all eight, with dTrxLong and dPolLong holding the sums.
	 */
	public long trxMin = Long.MAX_VALUE;
	public long trxMax = Long.MIN_VALUE;
	public long trxAvg = -1;
	public long dTrxLong = -1;
	public long polMin = Long.MAX_VALUE;
	public long polMax = Long.MIN_VALUE;
	public long polAvg = -1;	
	public long dPolLong = -1;
	
	public long syncExceptionsForSecondary = 0;

	long failedInputTransformTransactions = 0;
	long failedOutputTransformTransactions = 0;
	
	String connectorImplementationClass = null;
	
	static final Logger logger  = Logger.getLogger( RPC_Connector.class );

	TcpipPool tcpipPool = null;
	
	public String mhgAccountName = null;
	public String envName = null;
	public String poolName = null;
	
	public String hostDetails = "UNASSIGNED";
	
	public String connectorDetails = "UNASSIGNED";

	public String syncExceptionMsgForSecondary = "UNASSIGNED";
	
	/**
	 * -1 turns off the idle release in run.
	 */
	long autoTimeout = -1;
	/**
	 * Refreshed on each checkout that passes every gate and compared by run against autoTimeout;
	 * lastTimeUsed is refreshed on every getPoolObject call, even those rejected.
	 */
	long lastTimeAccessed = System.currentTimeMillis();
	long lastTimeUsed    = System.currentTimeMillis();
	
	/**
	 * Instance fields rather than locals: getPoolObject writes them during the sync wait and reads
	 * them back in its timeout message.
	 */
	long now = -1;
	long syncTimeDelta = -1;
	
	public boolean dropClientOnError = false;
	
	/**
	 * Formats history timestamps; it is only used inside the synchronized(this) history blocks.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss - SSS");
	
	
    public long getCurrentQueueLength() {
		return currentQueueLength;
	}

	public long getMaxQueueLength() {
		return maxQueueLength;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * In cache mode the argument is overwritten with true before it is stored, so this path cannot
	 * disable a cached connector; setEnable additionally honours cacheOveride.
	 */
	public void setEnabled(boolean enabled) {
		
		if( useCache == true && InterfaceClientServer.distributedCacheEnabled == true ) {
			enabled = true;
		}

		logger.debug("SetEnabled: " + getId() + " Enabled: " + enabled);

		
		this.enabled = enabled;
	}

	/**
	 * In cache mode a connector never starts disabled, whatever was configured.
	 */
	public boolean isStartDisabled() {
		
		if( useCache == true && InterfaceClientServer.distributedCacheEnabled == true ) {
			return false;
		}

		return startDisabled;
	}

	public void setStartDisabled(boolean startDisabled) {
		this.startDisabled = startDisabled;
	}

	public boolean isAutoDisable() {
		
		if( useCache == true && InterfaceClientServer.distributedCacheEnabled == true ) {
			return false;
		}		
		
		return autoDisable;
	}

	public void setAutoDisable(boolean autoDisable) {
		this.autoDisable = autoDisable;
	}

	public boolean isAutoEnable() {
		return autoEnable;
	}

	public void setAutoEnable(boolean autoEnable) {
		this.autoEnable = autoEnable;
	}

	public boolean isAutoDisableOnSyncStart() {
		
		if( useCache == true && InterfaceClientServer.distributedCacheEnabled == true ) {
			return false;
		}
		
		return autoDisableOnSyncStart;
	}

	public void setAutoDisableOnSyncStart(boolean autoDisableOnSyncStart) {
		this.autoDisableOnSyncStart = autoDisableOnSyncStart;
	}

	public boolean isAutoEnableOnSyncEnd() {
		if( useCache == true && InterfaceClientServer.distributedCacheEnabled == true ) {
			return false;
		}		

		return autoEnableOnSyncEnd;
	}

	public void setAutoEnableOnSyncEnd(boolean autoEnableOnSyncEnd) {
		this.autoEnableOnSyncEnd = autoEnableOnSyncEnd;
	}

	public boolean isStickyStandin() {
		if( useCache == true && InterfaceClientServer.distributedCacheEnabled == true ) {
			return false;
		}
		
		return stickyStandin;
	}

	public void setStickyStandin(boolean stickyStandin) {
		this.stickyStandin = stickyStandin;
	}	
	
	public boolean isUseCache() {
		return useCache;
	}

	public void setUseCache(boolean useCache) {
		this.useCache = useCache;
	}	
	
	/**
	 * Returns 0 in cache mode; getPoolObject reads the field directly, not this getter.
	 */
	public int getWaitForSyncToFinishTimeout() {
		
		if( useCache == true && InterfaceClientServer.distributedCacheEnabled == true ) {
			return 0;
		}
		
		return waitForSyncToFinishTimeout;
	}

	public void setWaitForSyncToFinishTimeout(int waitForSyncToFinishTimeout) {
		this.waitForSyncToFinishTimeout = waitForSyncToFinishTimeout;
	}		
	
	public boolean isUseSoTimeOut() {
		return useSoTimeOut;
	}

	public void setUseSoTimeOut(boolean useSoTimeOut) {
		this.useSoTimeOut = useSoTimeOut;
	}

	/**
	 * Returns false in cache mode; getPoolObject and getStatus read the field itself.
	 */
	public boolean isWaitForSyncToFinish() {
		
		if( useCache == true && InterfaceClientServer.distributedCacheEnabled == true ) {
			return false;
		}
		
		return waitForSyncToFinish;
	}
	
	/**
	 * Returns 0 in cache mode; elsewhere in this class the field is only reported by toXmlString.
	 */
	public long getMinTrxTime() {
		if( useCache == true && InterfaceClientServer.distributedCacheEnabled == true ) {
			return 0;
		}
		
		return minTrxTime;
	}

	public void setMinTrxTime(long minTrxTime) {
		this.minTrxTime = minTrxTime;
	}	
	
	/**
	 * For each configured local operation, looks up that connector by remoteEnv and remotePoolId
	 * and, only if its autoEnable field is set, clears its sync-wait flag, which in turn may
	 * enable it through autoEnableOnSyncEnd. A failing entry is logged and the loop moves on to
	 * the next.
	 */
	public void enableLocalConnectors() {
		for( int i = 0 ; i < numberOfLocalConnectorsToManipulateOnSync; i++ ) {
			RemoteConnectorOperation localConnectorOperation = localConnectorsToManipulateOnSync.get(i);
			try {
				RPC_Connector rpc_Connector = 
					InterfaceClientServer.getRPC_Connector(
							localConnectorOperation.remoteEnv 
							, localConnectorOperation.remotePoolId);
				if( rpc_Connector.autoEnable == true ) {
					rpc_Connector.setWaitForSyncToFinish(false); 
				}
			} catch (Exception e) {
				logger.error("Could not enable local connector: " + localConnectorOperation.toXmlString() + ", " + e.toString(), e);
			}
		}
	}
	
	/**
	 * Hands out a pool instance directly, bypassing the queue, sync and enabled gates and all
	 * statistics.
	 */
	public TCPIPClient getConnectorInstance() throws Exception {
		return tcpipPool.getConnectorInstance();
	}
	
	/**
	 * Gates run in a fixed order: queue limit, sync wait, sync timeout handling, enabled flag,
	 * then the pop itself; each rejection throws PoolException.
	 */
	public TCPIPClient getPoolObject() throws Exception {
		
		
		lastTimeUsed    = System.currentTimeMillis();
		
		// Strictly greater, so a queue exactly at maxQueueLengthAllowed still passes.
		if( tcpipPool.queueLength > InterfaceClientServer.maxQueueLengthAllowed ) {
			
			maxQueueLengthExceededTrxCount++;
			
			InterfaceClientServer.incQueueLengthExceededTrxCount();
			
			String dStr = "Maximum queueLength exceeded for: " + envName + ":" + poolName +
					", queueLength = " + tcpipPool.queueLength + ", maximum allowed = " + 
					InterfaceClientServer.maxQueueLengthAllowed;
			
			logger.fatal(dStr); 
			
			throw new PoolException(dStr);
		}
		
		
		if( waitForSyncToFinish == true ) {


			// A secondary system does not wait out a sync: it counts the drop, logs the prepared
			// message and fails at once.
			if( secondarySystem == true ) {	
				setSyncExceptionsForSecondary();
				logger.error(syncExceptionMsgForSecondary);
				throw new PoolException(syncExceptionMsgForSecondary);				
			}
			
			// The delta starts from syncTimeStart, so time already spent in the sync counts
			// against the timeout. The loop adds 100 per sleep instead of re-reading the clock;
			// for example, a sync started 4000 ms ago with a 10000 ms timeout allows at most 60
			// sleeps.
			now = System.currentTimeMillis();
			syncTimeDelta = now - syncTimeStart;
			while( waitForSyncToFinish == true && syncTimeDelta < waitForSyncToFinishTimeout ) {
				Thread.sleep(100);
				syncTimeDelta += 100;
			}
		}

		// Still set after the loop means the wait timed out.
		if( waitForSyncToFinish == true ) {
			

			logger.fatal("Timed out ( waited " + syncTimeDelta + ", timeOut = " 
					+ waitForSyncToFinishTimeout + ") waiting on sync to finish: " +
					"mhgAccountName=" + mhgAccountName + 
					", envName=" + envName + 
					", poolName=" + poolName );
			
			// Without autoEnable the checkout fails. With it, linked local connectors are released
			// and this connector's own flag is cleared, which may enable it through
			// autoEnableOnSyncEnd.
			if( autoEnable == false ) {
				throw new PoolException("Synchronization in progress for " + connectorDetails);
			} else {
				enableLocalConnectors();
				setWaitForSyncToFinish(false);
				
				// force disable for this connector
				if( stickyStandin == true ) {
					// Runs after setWaitForSyncToFinish(false), so it overrides any enabling done
					// there, and the enabled check below rejects this call.
					setEnable(false);
				}
			}
		}

		if( enabled == false ) {
			throw new PoolException("Pool disabled");		
		}
		
		TCPIPClient tcpipClient = null;
		
		// The start time is taken after all gates, so poolHistory records only the wait inside
		// pop.
		lastTimeAccessed = System.currentTimeMillis();
		long start = lastTimeAccessed;
		
		try {
			tcpipClient = (TCPIPClient) tcpipPool.pop(poolMaxWaitTime);
			
			// The queue length comes from the popped client, not read from the pool directly.
			currentQueueLength = tcpipClient.queueLength; 
			
			if( currentQueueLength > maxQueueLength ) {
				maxQueueLength = currentQueueLength;
			}
			
			long now = System.currentTimeMillis();
			
			// Locking keeps the index check, the three slot writes and the increment together.
			// Wrapping before the write keeps the index inside the arrays.
			synchronized( this ) {
			
				if( queueHistoryIndex == MAX_HISTORY ) {
					queueHistoryIndex = 0;
					poolWrapped = true;
				}  
				poolHistory[queueHistoryIndex] = now-start;
				queueLengthHistory[queueHistoryIndex] = currentQueueLength;
				queueDtgHistory[queueHistoryIndex] = sdf.format(Calendar.getInstance().getTime());
			
				queueHistoryIndex++;
			}

			try {
				
				// For each remote operation, enableRemoteConnector is called only when
				// disableRemoteConnector returns null. The first exception ends the loop and is
				// only logged, so the client is still returned.
				for( int i = 0 ; i < numberOfRemoteConnectorOperations; i++ ) {
					RemoteConnectorOperation remoteConnectorOperation = remoteConnectorOperations.get(i);
					
					if( remoteConnectorOperation.disableRemoteConnector() == null ) { 
						remoteConnectorOperation.enableRemoteConnector();
					}				
				}
				
			} catch (Exception e) {
				logger.error(InterfaceClientServer.exceptionDetails(e), e );
			}

			return tcpipClient;
		} catch (Exception e) {
			
			// Any failure in pop or the bookkeeping is counted as noPoolConnectionsAvailable,
			// logged twice around that update, and rethrown as PoolException.
			long dLong = System.currentTimeMillis();
			String dStr = dLong + " - 1. No pool connections available - remote procedure not executed: " + e.toString();
			logger.error(dStr, e);

			if( logger.isDebugEnabled() ) logger.debug(InterfaceClientServer.exceptionDetails(e));
			setNoPoolConnectionsAvailable();
			dStr = dLong + " - 2. No pool connections available - remote procedure not executed: " + e.toString();
			logger.error(dStr, e);
			throw new PoolException(dStr);
		}	
	}	
	
	/**
	 * Copies the names into the pool and builds connectorDetails as env:pool:account; for example,
	 * PRD, P1 and A give "PRD:P1:A". Until this runs, connectorDetails and the secondary sync
	 * message stay "UNASSIGNED".
	 */
	public void setEnvAndpoolName(String envName, String poolName) {
		try {
			this.envName = envName;
			this.poolName = poolName;
			tcpipPool.envName = envName;
			tcpipPool.poolName = poolName;

			connectorDetails = envName + ":" + poolName + ":" + mhgAccountName;
			
			syncExceptionMsgForSecondary = "Synchronizing - Dropping transaction for " + connectorDetails;
			

		} catch (Exception e) {
			logger.error(e.toString(), e);
		}	
	}		
	
	/**
	 * Returns the trimmed text between the first start tag and the first end tag, without handling
	 * nesting. For example, tag "enable-status" on "<enable-status> true </enable-status>" gives
	 * "true". If the end tag occurs before the start tag, substring throws.
	 */
	String getContent(String tag, String xmlData ) throws Exception {
		String startTag = "<" + tag + ">";
		String endTag = "</" + tag + ">";
		int start = xmlData.indexOf(startTag);
		
		if( start == -1 ) {
			throw new Exception("Start tag for " + tag + " not found" );
		}
		
		start+= startTag.length();

		int stop = xmlData.indexOf(endTag);
		
		if( stop == -1 ) {
			throw new Exception("End tag for " + tag + " not found" );
		}
		
		return xmlData.substring(start, stop).trim();
	}	
	
	
	/**
	 * Asks each remote operation for a status thread, waits for it, and requires enable-status
	 * "true" and waitForSyncToFinish "false" in its reply. The first failing remote throws,
	 * leaving the result false. enabled is overwritten only if at least one status thread was
	 * obtained, so when every remoteConnectorStatus returns null, enabled is returned unchanged.
	 */
	public boolean checkIfRemotePrimaryConnectorsActive() {
		boolean remotePrimaryConnectorsActive = false;
		boolean foundRemoteStatus = false;
		try {
			try {
				for( int i = 0 ; i < numberOfRemoteConnectorOperations; i++ ) {
					RemoteConnectorOperation remoteConnectorOperation = remoteConnectorOperations.get(i);
					
					DiagTrxThread remoteThread = remoteConnectorOperation.remoteConnectorStatus();
					
					if( remoteThread != null ) {
						
						// Joins for at most the thread's own autoTimeout; a result still null
						// afterwards is treated as the server not responding.
						remoteThread.thread.join(remoteThread.autoTimeout);
						foundRemoteStatus = true;
						
						if( remoteThread.result == null ) {
							throw new Exception("Server not responding: " + remoteConnectorOperation.toXmlString() ); 
						}
						
						String enable_status = getContent("enable-status", remoteThread.result );
						String waitForSyncToFinish = getContent("waitForSyncToFinish", remoteThread.result );
						if( ! enable_status.equalsIgnoreCase("true") ) {
							throw new Exception("Connector not enabled: " + remoteConnectorOperation.toXmlString() ); 
						}
						if( ! waitForSyncToFinish.equalsIgnoreCase("false") ) {
							throw new Exception("Connector in waitForSyncToFinish status: " + remoteConnectorOperation.toXmlString() ); 
						}
						remotePrimaryConnectorsActive = true;
					}
				}
			} catch (Exception e) {
				remotePrimaryConnectorsActive = false;
				logger.error(InterfaceClientServer.exceptionDetails(e), e );
			}

		} catch (Exception e2) {
			remotePrimaryConnectorsActive = false;
			logger.error(InterfaceClientServer.exceptionDetails(e2), e2 );
		}
	
		if( foundRemoteStatus == true ) {
			enabled = remotePrimaryConnectorsActive;
			
			logger.info("Updated connector " + envName + ":" + mhgAccountName + ":" + description + 
					" enabled status to: " + enabled);
		}
		
		return enabled;
	}	
	
	/**
	 * Wraps the XML of each configured remote operation; an error is logged and the closing tag is
	 * still appended.
	 */
	public String linkedRemopteConnectors() {
		StringBuffer sb = new StringBuffer();
		sb.append("<linkedRemoteConnectors>");
		
		try {
			for( int i = 0 ; i < numberOfRemoteConnectorOperations; i++ ) {
				RemoteConnectorOperation remoteConnectorOperation = remoteConnectorOperations.get(i);
				sb.append(remoteConnectorOperation.toXmlString());
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e );
		}

		sb.append("</linkedRemoteConnectors>");
		return sb.toString();
	}
	
	/**
	 * Computes min, max and integer average over the filled slots, or all slots once wrapped. For
	 * example, hpHistory 10, 20, 60 with historyIndex 3 gives min 10, max 60 and average 30. With
	 * nothing recorded, vals is 1 and slot 0 holds 0, so all three come out 0.
	 */
	public void calcTimes() {
		
		int vals = -1;
		
		trxMin = Long.MAX_VALUE;
		trxMax = Long.MIN_VALUE;	

		dTrxLong = 0;

		vals = hpWrapped ? MAX_HISTORY:  Math.max(historyIndex, 1);

		for( int i = 0 ; i < vals; i++ ) { 
			if (hpHistory[i] < trxMin) trxMin = hpHistory[i];
			if (hpHistory[i] > trxMax) trxMax = hpHistory[i];
			dTrxLong += hpHistory[i];
		}	

		trxAvg = dTrxLong / vals;
		
		polMin = Long.MAX_VALUE;
		polMax = Long.MIN_VALUE;	

		dPolLong = 0;

		vals = poolWrapped ? MAX_HISTORY:  Math.max(queueHistoryIndex, 1);

		for( int i = 0 ; i < vals; i++ ) { 
			if (poolHistory[i] < polMin) polMin = poolHistory[i];
			if (poolHistory[i] > polMax) polMax = poolHistory[i];
			dPolLong += poolHistory[i];
		}	

		polAvg = dPolLong / vals;
		
	}

	
	/**
	 * An invalid client is reported to the pool as trashed and closed, with close errors logged at
	 * debug level, and no history is recorded. A valid client is pushed back and its back-end time
	 * recorded; transactionDetails must then be non-null.
	 */
	public void returnPoolObject( TCPIPClient tcpipClient , long backEndStartTime, 
						TransactionDetails transactionDetails, boolean clientValid 
						) {

		if (!clientValid) {
			if (tcpipClient == null) return; // PoolException: no connection was taken
			tcpipPool.notifyConnectionTrashed();

			try
			{
				tcpipClient.closeUp();
			}
			catch (Throwable t)
			{
				logger.debug("Connection close attempt failed.", t);
			}
		}
		else {
			// The client goes back before the statistics lock is taken, so other callers can pop
			// it while its history is being written.
			tcpipPool.push(tcpipClient);

			synchronized( this ) {

				long now = System.currentTimeMillis();

				if( historyIndex == MAX_HISTORY ) {
					historyIndex = 0;
					hpWrapped = true;
				}  
				hpHistory[historyIndex] = now-backEndStartTime;
				dtgHistory[historyIndex] = sdf.format(Calendar.getInstance().getTime());
				// The computed back-end time is also written into the caller's TransactionDetails
				// before it is serialized into ipHistory.
				transactionDetails.trxTime = hpHistory[historyIndex];
				ipHistory[historyIndex] = transactionDetails.toXmlString();

				historyIndex++;
			}
		}
	}
	
	/**
	 * Called by run once the connector has been idle longer than autoTimeout.
	 */
	public void releaseRemoteResources() {
		tcpipPool.releasePool();
	}
	

	/**
	 * Starting a sync requires the connector to be disabled: autoDisableOnSyncStart disables it
	 * first, and if it is still enabled only a debug message is written and the flag stays false.
	 * Ending a sync always clears the flag and, with autoEnableOnSyncEnd, enables the connector.
	 * Both paths stream the new status.
	 */
	public void setWaitForSyncToFinish(boolean start) {
		
		logger.debug( "Setting waitForSyncToFinish flag to " + start + " for " + envName + ":" + mhgAccountName );
		 
		if( start == true ) {
			
			if( autoDisableOnSyncStart == true ) {
				setEnable(false);
			}
			
			if( enabled == true ) {
				logger.debug( "Failed to set waitForSyncToFinish flag to " + start + " for " + envName + ":" + mhgAccountName +
					 ", DISABLE the connector before SYNC" );
			}
				
			else {
				waitForSyncToFinish = true;
				syncTimeStart = System.currentTimeMillis();
			}
		}
		else {
			this.waitForSyncToFinish = false;
			
			if( autoEnableOnSyncEnd == true ) {
				setEnable(true);
			}
		}
		
		streamDiagStatus();
	}
	
	/**
	 * In cache mode the argument is forced to true unless the global cacheOveride is set.
	 */
	public void setEnable(boolean enable) {
		
		if( useCache == true && InterfaceClientServer.distributedCacheEnabled == true &&  InterfaceClientServer.cacheOveride== false ) {
			enable = true;
		} 
		
		if( enable == false ) {
			// Back-dates lastTimeAccessed to now minus autoTimeout plus MAX_SHUTDOWN_TIME when
			// that is earlier, so run's idle release fires about 120 s after the disable. For
			// example, with autoTimeout 600000 at time T, lastTimeAccessed becomes T-480000 and
			// release is due after T+120000.
			long dLong = System.currentTimeMillis();
			dLong = dLong - autoTimeout + MAX_SHUTDOWN_TIME;
			if( dLong < lastTimeAccessed ) {
				lastTimeAccessed = dLong;
			}  
		} 
		this.enabled = enable;
		logger.error( "Setting enable flag to " + this.enabled + " for " + connectorDetails );

		streamDiagStatus();		
	}
	
	/**
	 * Renames the thread by replacing "Thread" in its default name with the class name, then loops
	 * forever at a 60 s interval. The idle release repeats every minute while no checkout
	 * refreshes lastTimeAccessed.
	 */
	@Override
	public void run() {
		setName(getName().replace("Thread", this.getClass().getName()));

			 for( ; ; ) {
				 if( autoTimeout != -1 && ( System.currentTimeMillis() - lastTimeAccessed ) > autoTimeout ) {
					 releaseRemoteResources();
				 }

				 try {
					healthIndicator.setData( transactions, faultyTransactions );
					payoutRatioIndicator.setData(claimTtransactions, claimZeroPaymentTtransactions);
				 } catch (Exception e) {
					logger.error(e.getMessage(), e );
				 }

				 try {
					  sleep(60000L); 
				 } catch (Exception e) {
						logger.error(e.getMessage(), e );						
				 }
			} 
	}

	/**
	 * Stores the settings, applies startDisabled, builds the pool and starts the monitoring thread
	 * last, so the run loop sees fully set fields. envName and poolName stay null until
	 * setEnvAndpoolName is called.
	 */
	public RPC_Connector(String server, int port, int maxConnections, long autoTimeout, 
						long poolMaxWaitTime,
						String connectorImplementationClass, 
						List<String> additionalArguments, String mhgAccount, String description,
						boolean secondarySystem, boolean startDisabled, long transactionTimeout) throws Exception {

		this.autoTimeout = autoTimeout;
		this.poolMaxWaitTime = poolMaxWaitTime;
		this.connectorImplementationClass = connectorImplementationClass;
		this.additionalArguments = additionalArguments;
		this.mhgAccountName = mhgAccount;
		this.description = description;
		this.secondarySystem = secondarySystem;
		this.startDisabled = startDisabled;
		hostDetails = server + ":" + port;

		if( startDisabled == true ) {
			
			logger.debug("SetEnabled: " + getId() + " StartDisabled: " + startDisabled);
			
			enabled = false;
			logger.error("Connector " + mhgAccountName + ", on " + server + ":" + port + ", " + description 
           		+ " started disabled - send ENABLE or SYNC_STOP command to activate");
		}

		this.transactionTimeout = transactionTimeout;	

		tcpipPool = new TcpipPool(server, port, maxConnections, transactionTimeout, 
					connectorImplementationClass, additionalArguments, autoTimeout);

		start(); 		
	}
	
	/**
	 * Synchronized on this, the same lock as the history blocks, so counter updates and status
	 * streaming are serialized.
	 */
	public synchronized void setTransactions(TrxStatus trxStatus) { 
		transactions++; 
		streamDiagTrxStatus(trxStatus);
		logger.debug("Inceasing transactions to " + transactions);
	}
	
	
	public long getTransactions() { return transactions; }

	public synchronized void incClaimTransactions() { claimTtransactions++; }
	
	public synchronized void incClaimZeroPaymentTransactions() { claimZeroPaymentTtransactions++; }
	
	public long getClaimTransactions() { return claimTtransactions; }
	
	public long getClaimZeroPaymentTransactions() { return claimZeroPaymentTtransactions; }
	
	/**
	 * Closes the given client when one is passed, then counts the fault and streams it.
	 */
	public synchronized void setfaultyTransactions(TCPIPClient tcpipClient, TrxStatus trxStatus ) { 
		if( tcpipClient != null ) {
			tcpipClient.closeUp(); // counted down once, by returnPoolObject
		}
		faultyTransactions++; 
		
		streamDiagTrxStatus(trxStatus);
	}
	
	/**
	 * Counts a secondary-system transaction dropped during a sync and streams a synthetic status
	 * with trxTime 1; the global counter is bumped as well.
	 */
	public synchronized void setSyncExceptionsForSecondary() {
		syncExceptionsForSecondary++;
		
		TrxStatus trxStatus = new TrxStatus();
		trxStatus.trxTime = 1;
		trxStatus.tqFunction = "internal:setSyncExceptionsForSecondary";
		trxStatus.userId = "TRAFFIC Server";
		
		streamDiagTrxStatus(trxStatus);
		InterfaceClientServer.incSyncExceptionsForSecondary();
	}

	
	public synchronized void incFailedInputTransformTransactions(TrxStatus trxStatus) { 
		failedInputTransformTransactions++; 
		streamDiagTrxStatus(trxStatus);
	}
	
	public synchronized void incFailedOutputTransformTransactions(TrxStatus trxStatus) { 
		failedOutputTransformTransactions++; 
		streamDiagTrxStatus(trxStatus);
	}
	
	/**
	 * Sums the three fault counters, whereas getStatus and toXmlString report them separately.
	 */
	public long getfaultyTransactions() { 
		return faultyTransactions  + failedInputTransformTransactions + failedOutputTransformTransactions; 
	}
	
	/**
	 * Streams a synthetic status with trxTime 0 so the monitor sees each pool failure.
	 */
	public synchronized void setNoPoolConnectionsAvailable() { 
		noPoolConnectionsAvailable++; 
		TrxStatus trxStatus = new TrxStatus();
		trxStatus.trxTime = 0;
		trxStatus.tqFunction = "internal:setNoPoolConnectionsAvailable";
		trxStatus.userId = "TRAFFIC Server";
		
		streamDiagTrxStatus(trxStatus);	
	}
	
	/**
	 * Includes sync drops on secondary systems in the no-connection total.
	 */
	public long getNoPoolConnectionsAvailable() { 
		return noPoolConnectionsAvailable + syncExceptionsForSecondary; 
	}    


  
	public void doHistory() {
	}

	String usage() {

		return "java RPC_Connector server server_port_number numberOfConnectionsInPool command"  ;
	}
	
	
	/**
	 * Does no escaping; for example, ("id", "P1") gives "<id>P1</id>", and a null val yields the
	 * text "null".
	 */
	String taggedString(String tag, String val) {
		return "<" + tag + ">" + val + "</" + tag + ">";
	}
	
	
	static String addXML_Header(String root) {
		return "<" + root + ">";
	}

	static String addXML_Footer(String root) {
		return "</" + root + ">";
	}
	
	
	/**
	 * Does nothing unless a diagnostics server is set. Flags are sent as 1 or 0, and prim is the
	 * inverse of secondarySystem.
	 */
	public void streamDiagStatus() {
		
		try {
			if( InterfaceClientServer.diagTailWatchServer != null ) {
				StringBuffer sb = new StringBuffer();

				sb.append("<STAT>");

				sb.append(taggedString("id", poolName));
				sb.append(taggedString("env", envName));
				sb.append(taggedString("mhgAccountName", mhgAccountName));
				sb.append(taggedString("useCache", Boolean.toString(useCache)));
				sb.append(taggedString("sync", waitForSyncToFinish == true ? "1" : "0" ));
				sb.append(taggedString("on", enabled == true ? "1" : "0" ));
				sb.append(taggedString("prim", secondarySystem == true ? "0" : "1"));

				sb.append("</STAT>");
				
				InterfaceClientServer.diagTailWatchServer.streamData(sb.toString());
			}
			
		} catch (Exception e) {
			logger.error( InterfaceClientServer.exceptionDetails(e), e );
		}
	}
	
	
	/**
	 * Gated by the global sendTrxDetailsToStatusMonitor flag. It stamps hostDetails into the
	 * caller's TrxStatus before serializing it, and appends the running totals from getTrxStatus.
	 */
	public void streamDiagTrxStatus(TrxStatus trxStatus) {
		
		if( InterfaceClientServer.sendTrxDetailsToStatusMonitor == false ) {
			return;
		}
		
		try {
			
			if( InterfaceClientServer.diagTailWatchServer != null ) {
				StringBuffer sb = new StringBuffer();
				sb.append("<THRPUT>");
				
				sb.append(taggedString("prim", secondarySystem == true ? "0" : "1"));
				
				trxStatus.serverIP = hostDetails;
				sb.append(trxStatus.toXmlString());
				sb.append(taggedString("currentQueueLength", currentQueueLength + ""));
				sb.append(taggedString("queueLengthExceededTrxCount", maxQueueLengthExceededTrxCount + ""));
				sb.append(getTrxStatus());
				sb.append("</THRPUT>");

				InterfaceClientServer.diagTailWatchServer.streamData(sb.toString());
			}
		} catch (Exception e) {
			logger.error( InterfaceClientServer.exceptionDetails(e), e );
		}
	}

	
	/**
	 * The err total adds faulty, no-pool and queue-exceeded counts; failed transforms and
	 * secondary sync drops are not included. The health tags use xmlResult, while getStatus uses
	 * result.
	 */
	public String getTrxStatus() {
		StringBuffer sb = new StringBuffer();

		sb.append(taggedString("id", poolName));
		sb.append(taggedString("env", envName));
		sb.append(taggedString("mhgAccountName", mhgAccountName));
		sb.append(taggedString("useCache", Boolean.toString(useCache)));
		sb.append(taggedString("trx", transactions + ""));

		long totalErr = faultyTransactions + noPoolConnectionsAvailable + maxQueueLengthExceededTrxCount;		
		sb.append(taggedString("err", totalErr + ""));

		sb.append(taggedString("clmTrx", claimTtransactions + ""));
		sb.append(taggedString("zeroPayClm", claimZeroPaymentTtransactions + ""));

		sb.append(taggedString("trxHealth", healthIndicator.xmlResult));
		sb.append(taggedString("payoutHealth", payoutRatioIndicator.xmlResult));
		
		return sb.toString();
		
	}
	
	public String getServerDetails() {
		return tcpipPool.server + ":" + tcpipPool.port;
	}

	/**
	 * The enable-status and waitForSyncToFinish tag names match those that
	 * checkIfRemotePrimaryConnectorsActive parses from a remote reply.
	 */
	public String getStatus() {
		
		StringBuffer sb = new StringBuffer();

		sb.append("<description>" + description + "</description>"); 
		sb.append(taggedString("mhgAccountName", mhgAccountName));
		sb.append("<backupConnector>" + secondarySystem + "</backupConnector>"); 
		sb.append("<enable-status>" + enabled + "</enable-status>"); 
		sb.append("<waitForSyncToFinish>" + waitForSyncToFinish + "</waitForSyncToFinish>"); 
		sb.append("<dropClientOnError>" + dropClientOnError + "</dropClientOnError>");
		sb.append("<transactions>" + transactions + "</transactions>"); 
		sb.append("<noPoolConnectionsAvailable>" + noPoolConnectionsAvailable + "</noPoolConnectionsAvailable>"); 
		sb.append("<faultyTransactions>" + faultyTransactions + "</faultyTransactions>"); 
		
		sb.append("<syncExceptionsForSecondary>" + syncExceptionsForSecondary + "</syncExceptionsForSecondary>"); 
		
		sb.append("<failedInputTransformTransactions>" + failedInputTransformTransactions + "</failedInputTransformTransactions>"); 
		sb.append("<failedOutputTransformTransactions>" + failedOutputTransformTransactions + "</failedOutputTransformTransactions>");
		
		sb.append(taggedString("trxHealth", healthIndicator.result));
		sb.append(taggedString("payoutHealth", payoutRatioIndicator.result));
		sb.append(taggedString("clmTrx", claimTtransactions + ""));
		sb.append(taggedString("zeroPayClm", claimZeroPaymentTtransactions + ""));

		sb.append(tcpipPool.toString());
		
		return sb.toString();
	}
	
	@Override
	public String toString() { 

		return "NOT IMPLEMENTED";
	}

	/**
	 * Calls calcTimes, so it also refreshes the public trx and pol statistics fields. The current
	 * entry is the slot before historyIndex, or slot 99 when the index is 0. The full history is
	 * listed in array order, not time order; unfilled slots print 0 and "null".
	 */
	public String toXmlString(boolean includeTrxHistory) {

		StringBuffer sb = new StringBuffer();
		sb.append("<description>" + description + "</description>");
		sb.append("<backupConnector>" + secondarySystem + "</backupConnector>");		
		sb.append("<mhgAccountName>" + mhgAccountName + "</mhgAccountName>");
		sb.append("<useCache>" + useCache + "</useCache>"); 		
		sb.append("<useSoTimeOut>" + useSoTimeOut + "</useSoTimeOut>" ); 

		sb.append(tcpipPool.toString());	

		sb.append("<transactionTimeout>" + transactionTimeout + "</transactionTimeout>");
		sb.append("<poolMaxWaitTime>" + poolMaxWaitTime + "</poolMaxWaitTime>");
		sb.append("<maxQueueLength>" + maxQueueLength + "</maxQueueLength>");
		sb.append("<maxQueueLengthExceededTrxCount>" + maxQueueLengthExceededTrxCount + "</maxQueueLengthExceededTrxCount>");
		sb.append("<autoTimeout>" + autoTimeout + "</autoTimeout>");
		sb.append("<minTrxTime>" + minTrxTime + "</minTrxTime>");

		sb.append("<dropClientOnError>" + dropClientOnError + "</dropClientOnError>");
		
		sb.append("<secondaryPools>"); 
		
		// Each secondary connector name is prefixed with env:account and followed by " | ".
		for( int j = 0 ; j < secondaryConnectors.size() ; j++ ) {
			sb.append(envName + ":" + mhgAccountName + ":" + secondaryConnectors.get(j) + " | ");
		}
		
		sb.append("</secondaryPools>");
		sb.append("<transactions>" + transactions + "</transactions>"); 
		
		sb.append(linkedRemopteConnectors());
		
		sb.append("<noPoolConnectionsAvailable>" + noPoolConnectionsAvailable + "</noPoolConnectionsAvailable>"); 
		sb.append("<faultyTransactions>" + faultyTransactions + "</faultyTransactions>"); 
		
		sb.append("<syncExceptionsForSecondary>" + syncExceptionsForSecondary + "</syncExceptionsForSecondary>");
		
		sb.append("<failedInputTransformTransactions>" + failedInputTransformTransactions + "</failedInputTransformTransactions>"); 
		sb.append("<failedOutputTransformTransactions>" + failedOutputTransformTransactions + "</failedOutputTransformTransactions>");

		sb.append(taggedString("trxHealth", healthIndicator.result));
		sb.append(taggedString("payoutHealth", payoutRatioIndicator.result));
		sb.append(taggedString("clmTrx", claimTtransactions + ""));
		sb.append(taggedString("zeroPayClm", claimZeroPaymentTtransactions + ""));

		
		sb.append(taggedString("backendHistoryIndex", historyIndex + ""));
		sb.append(taggedString("poolHistoryIndex", queueHistoryIndex + ""));

		calcTimes();
		
		sb.append(taggedString("Min_TRX_time", trxMin +""));
		sb.append(taggedString("Max_TRX_time", trxMax+""));
		sb.append(taggedString("Avg_RX_time", trxAvg+ ""));
		sb.append(taggedString("Min_Pool_wait_time", polMin + ""));
		sb.append(taggedString("Max_Pool_wait_time", polMax+ ""));
		sb.append(taggedString("Avg_Pool_wait_time", polAvg+ ""));

		sb.append(taggedString("waitForSyncToFinishTimeout", waitForSyncToFinishTimeout+ ""));
		sb.append(taggedString("autoDisable", autoDisable+ ""));
		sb.append(taggedString("autoEnable", autoEnable+ ""));
		
		sb.append(taggedString("startDisabled", startDisabled+ ""));		
		sb.append(taggedString("enabled", enabled+ ""));
		
		sb.append(taggedString("stickyStandin", stickyStandin+ ""));
		sb.append(taggedString("waitForSyncToFinish", waitForSyncToFinish+ ""));
		sb.append(taggedString("autoDisableOnSyncStart", autoDisableOnSyncStart+ ""));
		sb.append(taggedString("autoEnableOnSyncEnd", autoEnableOnSyncEnd+ ""));
		sb.append(taggedString("connectorTestSucceded", connectorTestSucceded+ ""));
		
		
        sb.append(taggedString("hostDetails", hostDetails));
		
		if( includeTrxHistory == true ) {
			int hisInx = 0;
			if( historyIndex == 0 ) {
				hisInx = MAX_HISTORY - 1;
			} else {
				hisInx = historyIndex - 1;
			}

			sb.append("<currentHistory>");
			sb.append("<times>");
			sb.append("<backend-times>");
			sb.append(taggedString("back-end-time", hpHistory[hisInx] + "")); 
			sb.append(taggedString("dtgHistory", dtgHistory[hisInx]));
			

			sb.append("</backend-times>");
			sb.append("<pool-times>");
			sb.append(taggedString("pool-wait-time", poolHistory[hisInx] + "")); 
			sb.append(taggedString("queue-length", queueLengthHistory[hisInx] + "")); 
			sb.append(taggedString("queueDtgHistory", queueDtgHistory[hisInx]));
			
			sb.append("</pool-times>");
			sb.append("</times>");
			sb.append("</currentHistory>");

			sb.append("<transactionHistory>");
			for( int i = 0 ; i < MAX_HISTORY ; i++ ) {
				sb.append("<times>");
				sb.append("<backend-times>");
				sb.append(taggedString("back-end-time", hpHistory[i] + "")); 
				sb.append(taggedString("dtgHistory", dtgHistory[i]));
				sb.append(taggedString("ip", ipHistory[i]));
				sb.append("</backend-times>");
				sb.append("<pool-times>");
				sb.append(taggedString("pool-wait-time", poolHistory[i] + "")); 
				sb.append(taggedString("queue-length", queueLengthHistory[i] + "")); 
				sb.append(taggedString("queueDtgHistory", queueDtgHistory[i]));
				
				sb.append("</pool-times>");
				sb.append("</times>");
			}
			
			sb.append("</transactionHistory>");
		}
		
		return sb.toString();
	}
}

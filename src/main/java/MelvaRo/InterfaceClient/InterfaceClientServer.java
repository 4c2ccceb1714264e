/*
 * Loads an XML configuration in its constructor, builds one map of RPC_Connector objects per
 * environment, starts the optional side services (log4j, HTTP, tail watch, multicast, SNMP,
 * diagnostics), binds a ServerSocket and then starts itself as the thread that accepts client
 * sockets and hands each one to an InterfaceClientThread. Most state is static and volatile:
 * envPool (environment, then pool ID, to connector), tqFunctionXRef, the cross-reference maps, the
 * counters and connectedClients, so static methods can report on or change connectors from other
 * threads. getPoolDefinitions must run before any getRpcConnector call, because connector classes
 * are resolved from poolClasses. The constructor must finish before run uses serversocket.
 */
package MelvaRo.InterfaceClient;

import MelvaRo.Diagnostics.DiagServer;
import MelvaRo.Diagnostics.HttpServer;
import MelvaRo.Diagnostics.InterfaceLogger;
import MelvaRo.Diagnostics.MultiCastData;
import MelvaRo.Solutio.SolTransfromMetaData;
import MelvaRo.TailWatch.Tail;
import MelvaRo.TcpPool.RPC_Connector;
import MelvaRo.TcpPool.RemoteConnectorOperation;
import MelvaRo.TcpPool.RoutingEntity;
import MelvaRo.TcpPool.TCPIPClient;
import MelvaRo.Utils.AppServerFunctions;
import MelvaRo.ppn.PpnTransfromMetaData;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jmgmt.Agent;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;
import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Creating an instance with the config-file constructor also starts the thread, because that
 * constructor ends with start(); the no-argument constructor does neither.
 */
public class InterfaceClientServer extends Thread {
	
	static final Logger logger = Logger.getLogger(InterfaceClientServer.class);
	
	/**
	 * Default for maxQueueLengthAllowed when the server element has no maxQueueLengthAllowed
	 * attribute or its value is not an integer.
	 */
	private static final int MAX_QUEUE_LENGTH_ALLOWED = 30;
	/**
	 * Default for trxSizeLimit, used when the server element's trxSizeLimit attribute is absent or
	 * not an integer.
	 */
	private static final int TRANSACTION_SIZE_LIMIT = 32000;
	/**
	 * Default for trxAbortSizeLimit, used under the same conditions with the trxAbortSizeLimit
	 * attribute.
	 */
	private static final int TRANSACTION_ABORT_SIZE_LIMIT = 32000;
	/**
	 * Default for maxClientsAllowed; the accept loop drops a new socket once the connection count
	 * goes above the configured value.
	 */
	private static final int MAX_CLIENTS_ALLOWED = 500;
	/**
	 * Initial httpServerPort; the value is kept only when the httpServer element fails before its
	 * port attribute is read.
	 */
	private static final int HTTP_SERVER_PORT = 8000;
	
	public static final String VERSION = "15.004.008 23 10 2013";
	public static final String DEFAULT_SERVER_NAME = "Default Server";
	public static final String CONFIG_FILE = "logConfigfile.lcf";
	
	// milliseconds to sleep after each command processed by a pool object 
	public static volatile long AFTER_CONNECTOR_SLEEP_TIME = 50;

	/**
	 * The server port
	 */
	static volatile int port = -1;

	/**
	 * Bound near the end of the config constructor on the configured port, and closed only in the
	 * finally block of run.
	 */
	public static volatile ServerSocket				serversocket = null;
	public static volatile String serverName = DEFAULT_SERVER_NAME;
	/**
	 * Falls back to serverName when the tradingPartner attribute is missing; getLdapTqFunctions
	 * also passes it to AppServerFunctions.getServicesNames, and the constructor sets it before
	 * the pool definitions load.
	 */
	public static volatile String tradingPartner = serverName;
	public static volatile String tradingPartnerId = "";
	public static volatile boolean internalMessages = false;
	public        DiagServer diagServer = null;
	/**
	 * Holds the file stream installed by redirectSystemOut as both System.out and System.err.
	 */
	static volatile PrintStream systemOut = null;
	/**
	 * Only read in this class when listConnectedClients writes its live-system element.
	 */
	public static boolean liveSystem = true;
	/**
	 * Transaction pool. The first key is the environment e.g. LIVE, TEST, P1 
	 * and the 2nd key is the pool ID e.g. POSAR, PEN, TPE. 
	 */
	static volatile Map<String, Map<String, RPC_Connector>> envPool = null;
	/**
	 * Upper-cased environment names copied from envPool's keys once all env elements have been
	 * loaded; the order follows the HashMap and is unspecified.
	 */
	static volatile List<String> environments = null;
	/**
	 * Maps each upper-cased environment name to its mhgAccount attribute, or to the environment
	 * name itself when that attribute is absent.
	 */
	static volatile Map<String, String> envDescriptions = new HashMap<String, String>();
	/**
	 * Transaction file
	 */
	static volatile String transactionFile = null;
	
	/**
	 * The hostName on which the server is running. 
	 */
	public static volatile String hostName                     = null;
	
	/**
	 * When true, run calls testConnectors("*", "*") once, before the first accept, and logs the
	 * resulting XML.
	 */
	public static boolean autoTestConnectorsOnStartup = true;

	/**
	 * Set to the local host name right after the ServerSocket is bound.
	 */
	public static volatile String trafficServerHostName        = null;
	/**
	 * Passed to every InterfaceClientThread created by run. Only the exact text "true" (any case)
	 * in the synchronous-transactions element keeps it true; if the element is missing, the error
	 * is logged and the default true stays.
	 */
	static                 volatile boolean synchronousTransactions = true;	
	/**
	 * A null value makes listConnectedClients report allowRemoteCommands as false; any configured
	 * value reports true.
	 */
	public static volatile String  cmdPasswd                   = null;
	
	// start of distributed cache stuff
	public static volatile boolean cacheOveride = false;
	
	/**
	 * Records the configured distributedCacheEnabled value, kept apart from
	 * distributedCacheEnabled so reports can show the startup value next to the current one.
	 */
	public static volatile boolean startDistributedCacheEnabled = false;
	/**
	 * Forced to false when any of the distributed cache attributes is missing from the server
	 * element.
	 */
	public static volatile boolean distributedCacheEnabled = false;
	public static volatile String  distributedCacheIP = null;
	public static volatile String  distributedCachePort = null;
	/**
	 * Used only when all cache attributes are present; otherwise the default of 10 stays.
	 */
	public static volatile int distributedCacheEntryTimeout = 10;
	// end of distributed cache stuff;					
	
	/* 
	 * Transaction stats 
	 */
	static volatile long connections = 0L;
	/**
	 * The transaction counters below are raised and read mainly through the synchronized static
	 * inc and get methods further down, and are printed by listConnectedClients.
	 */
	static volatile long pingAndHandshakes = 0L;
	static volatile long noRPC_Connector = 0L;
	static volatile long transactions = 0L;
	static volatile long failedTransactions = 0L;
	static volatile long failedInputTransformTransactions = 0L;
	static volatile long failedOutputTransformTransactions = 0L;
	static volatile long failedConnections = 0L;
	static volatile long generalExceptionCounter = 0L;
	/**
	 * Raised by incDeadPoolObjectsRemoved, which, unlike most counter methods here, is not
	 * synchronized.
	 */
	static volatile long deadPoolObjectsRemoved = 0;
	static volatile long syncExceptionsForSecondary = 0;
	static volatile long claimTtransactions = 0;
	static volatile long claimZeroPaymentTtransactions = 0;
	
	/**
	 * The maximum queue length allowed. Client initiated transactions will be discarded
	 * once an input queue length exceeds this length.
	 */
	public static volatile long maxQueueLengthAllowed = 0L;		
	/**
	 * Raised by incQueueLengthExceededTrxCount; compared in reports with maxQueueLengthAllowed.
	 */
	static volatile long queueLengthExceededTrxCount = 0L;
	
	public static volatile long maxClientsAllowed = MAX_CLIENTS_ALLOWED;
	/**
	 * Counts sockets closed by run because connections went above maxClientsAllowed.
	 */
	static volatile long maxClientsExceededTrxCount = 0L;	
	
	/*
	 *  Time to wait for an object in the pool
	 */
	static  volatile long poolMaxWaitTime = -1;
	/**
	 * Read from the required diagPort attribute and passed to the DiagServer constructor.
	 */
	public  static volatile int diagServerPortNumber = -1;
	/**
	 * When false, run closes each newly accepted socket at once; it defaults to true when the
	 * active attribute is missing, and setActiveState can change it at runtime.
	 */
	public  static volatile boolean active = false;
	/**
	 * Server-level flag, only reported here; getRpcConnector reads its own per-pool autoDisable
	 * into a local variable with the same name.
	 */
	public  static volatile boolean autoDisable = false;
	/**
	 * The first command-line argument; startLogger also passes it to the InterfaceLogger
	 * constructor.
	 */
	public  static volatile String configFileName = null;
	public  static volatile InterfaceLogger interfacelogger = null;
	/**
	 * Class name read from the logger element and loaded by reflection in startLogger.
	 */
	String  loggerClassName = null;
	
	/**
	 * Client key to the list of its client threads. The map is a synchronized wrapper, yet
	 * addClient, removeClient and listConnectedClients also lock it explicitly, so each
	 * get-modify-put sequence and each iteration runs as one unit.
	 */
	static volatile Map<String, List<InterfaceClientThread>> connectedClients = Collections.synchronizedSortedMap(new TreeMap<String, List<InterfaceClientThread>>());
	
	public static volatile HttpServer httpServer = null;
	int httpServerPort = HTTP_SERVER_PORT;
	String httpHomeDir = "";
	/**
	 * Set from the httpServer element's enableHttpSumit attribute, and only if the HttpServer
	 * itself was created.
	 */
	public static volatile boolean enableHttpSumit = false;
	
	/**
	 * Configurable through trxSizeLimit; it is shown next to trxOverSizeLimit in
	 * listConnectedClients.
	 */
	public static volatile long trxSizeLimit = TRANSACTION_SIZE_LIMIT;
	public static volatile long trxAbortSizeLimit = TRANSACTION_ABORT_SIZE_LIMIT;
	/**
	 * Raised by incAbortTrxOnSize and reported next to trxAbortSizeLimit.
	 */
	public static volatile long abortedTrxOnSize = 0;
	public static volatile long trxOverSizeLimit = 0;
	
	/**
	 * The embedded SNMP agent, built near the end of the constructor from snmpHost, snmpPort and
	 * snmpMibsFile.
	 */
	static volatile Agent snmpAgent = null;
	static volatile String snmpHost = null;
	/**
	 * Replaced by the integer text of the required snmp-port element.
	 */
	static volatile int snmpPort = 161;
	static volatile String snmpMibsFile = null;
	
	/**
	 * Built from the tailWatchServer element; it stays null when that element or any of its four
	 * attributes is missing, and reports then show NOT STARTED.
	 */
	static volatile Tail tailWatchServer = null;
	static volatile Tail inputDataServer = null;

	/**
	 * Built from the diagTailWatchServer element in the same way as tailWatchServer.
	 */
	public static volatile Tail diagTailWatchServer = null;
	public static volatile boolean sendTrxDetailsToStatusMonitor = false;
	
	/**
	 * Created only when a multicastDiagServer element exists and its port is not -1.
	 */
	public static volatile MultiCastData multicastDiagServer = null;
	/**
	 * Computed once at class load and computed again by the constructor after the configured time
	 * zone is set, so the reported start time uses that zone.
	 */
	static volatile String startupDtg = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

	
	/**
	 * Read from the class attribute of the transaction element; null when that element is missing.
	 */
	public static volatile String transactionClassName = null;
	public static volatile String headerClassName = null;
	/**
	 * Read from the same transaction element and defaults to false.
	 */
	public static volatile boolean useTqFunctionIfNoTpe = false;


	/**
	 * Upper-cased pool ID (plus the COBOL and WEB defaults) to connector class name.
	 * getRpcConnector looks up connectorImplementationClassID here, so an unregistered key hands a
	 * null class name to the RPC_Connector constructor.
	 */
	Map<String, String>           poolClasses        = Collections.synchronizedMap(new HashMap<String, String>());	
	
	/**
	 * Stays null when the config has no transaction-x-ref element; listConnectedClients checks for
	 * null before using it.
	 */
	public static volatile  Map<String, TransactionXref> transactionXRef = null;
	public static volatile  Map<String, DestinationXref> destinationXRef = null;
	public static volatile  Map<String, String> transactionDefs = null;
	/**
	 * The pool-definitions-file element from the main config, saved so getLdapTqFunctions can
	 * reload the AppServer function lists later.
	 */
	Element ldapRoot = null;
	
	// thread pool stuff
	LowPriorityThreadFactory lowPriorityThreadFactory = new LowPriorityThreadFactory();
	/**
	 * Set from the threadPool element; it is reset to false if that element is missing or the
	 * executors cannot be created.
	 */
	public static boolean   useThreadPool = false;
	/**
	 * -1 selects cached (unbounded) executors; any other value selects fixed executors of that
	 * size.
	 */
	public static int       threadPoolSize = -1;
	ExecutorService  lowPriorityExecutorService = null;
	/**
	 * Created with the low-priority executor but not used by run in this class; run only submits
	 * to lowPriorityExecutorService.
	 */
	public static ExecutorService  normalPriorityExecutorService = null;
	
	/**
	 * TQ function name to (pool ID, target class). A plain HashMap where later puts replace
	 * earlier ones, so a name returned by an AppServer overrides the same name from the pool
	 * definitions file.
	 */
	public static volatile Map<String, Map.Entry<String, String>> tqFunctionXRef = new HashMap<String, Map.Entry<String, String>>();
	
	// transaction transform data - solution 
	public static volatile Map<String, SolTransfromMetaData> trxTransformMapSol = new HashMap<String, SolTransfromMetaData>();
	// transaction transform data - ppn 
	public static volatile Map<String, PpnTransfromMetaData> trxTransformMapPpn = new HashMap<String, PpnTransfromMetaData>();
	
	/**
	 * Set only when the serverConfig element's useBufferedOutputStreamInPool attribute is exactly
	 * "true" after trimming.
	 */
	public static volatile boolean useBufferedOutputStreamInPool = false;
	
	/**
	 * Stays null unless the config has a mediskor-ben-xref element.
	 */
	public static volatile Map<String, String> medBenTariffMap = null;
	
	/**
	 * Factory for client threads; run builds its threads with new InterfaceClientThread directly
	 * rather than through this method.
	 */
	public InterfaceClientThread createInterfaceClientThread(Socket socket, boolean synchronousTransactions)
			throws Exception {
		return new InterfaceClientThread(socket, synchronousTransactions);
	}
	
	/**
	 * Returns its argument unchanged.
	 */
	public String ping(String str) throws Exception {
		return str;
	}
	
	/**
	 * Leaves every configuration field at its default and does not start the thread.
	 */
	public InterfaceClientServer(){
		
	}
	
	/**
	 * The entry key is the pool ID and the value is the target class name, so this returns the
	 * class part only.
	 */
	public String getTqFunctionClass(String functionName){
		Map.Entry<String, String> env = tqFunctionXRef.get(functionName);
		return env.getValue();
	}
	
	/**
	 * The pool ID of each entry is written as the env element; names and values are appended
	 * without XML escaping, in HashMap order.
	 */
	public String getTqFunctionXRef(){
		StringBuffer sb = new StringBuffer("<tqFunctionXRef>");
		
		Set<String> functionNames = tqFunctionXRef.keySet();
		for (String functionName : functionNames) {
			Map.Entry<String, String> env = tqFunctionXRef.get(functionName);
			sb.append("<function>");
			sb.append("<name>" + functionName + "</name>");
			sb.append("<env>" + env.getKey() + "</env>");
			sb.append("</function>");
		}
		
		sb.append("</tqFunctionXRef>");
		return sb.toString();
	}
	
	/**
	 * Reads the pool definitions file 
	 * and builds the cross reference for the engine. 
	 * 
	 * @param dElement
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public void getPoolDefinitions(Element dElement)throws Exception {
		try {
			// The name attribute gives the path of a separate XML file, whose pool elements each
			// list their tq-function children.
			String poolDefinitionsFileName = dElement.getAttribute("name").getValue();
			Document doc = readXMLFile(poolDefinitionsFileName);
			Element root = doc.getRootElement();
			
			// server config element
			List<Element> pools = root.getChildren("pool");
			for (Element element : pools) {
				// IDs are upper-cased here and in getRpcConnector, so lookups in poolClasses
				// ignore the case used in the XML.
				String poolID = element.getAttribute("id").getValue().toUpperCase();
				String poolClassName = element.getAttribute("class").getValue();
				poolClasses.put(poolID, poolClassName);
				
				// read in the transaction Xref
				try {
					// A missing attribute in any tq-function is logged and skips the rest of that
					// pool's functions; loading then goes on with the next pool.
					List<Element> functions = element.getChildren("tq-function");
					for (Element function : functions) {
						String name = function.getAttribute("name").getValue();
						String targetBeanName = function.getAttribute("targetBeanName").getValue();
						logger.debug(" TQ Function Name = " + name + " targetBeanName = " + targetBeanName);
						tqFunctionXRef.put(name, new AbstractMap.SimpleEntry<String, String>(poolID, targetBeanName));
					}
				} catch (Exception ex) {
					logger.error(exceptionDetails(ex),ex);
					logger.debug(exceptionDetails(ex));
				}
			}			
			
		} catch (Exception e) {
			// Even after this failure ldapRoot is set and getLdapTqFunctions still runs, so
			// AppServer-based functions can load without the file.
			logger.error("Failed to read functionDefinitions: " + e.toString(),e);
		}
		
		// ldapRoot is the element from the main config, not the separate file; its own pool
		// children name the AppServers to query.
		ldapRoot = dElement; // save this for refreshing connectors from AppServer
		getLdapTqFunctions();
	}
	
	@SuppressWarnings("unchecked")
	public synchronized String getLdapTqFunctions(){
		// Synchronized on the instance, so two refreshes never interleave their writes to
		// poolClasses and tqFunctionXRef. It returns the XML of the cross reference whether or not
		// loading succeeded.
		try {
			try {
				// A missing attribute gives a null Attribute, and the resulting exception is
				// caught just below, so the default class is simply not registered.
				String defaultCOBOL_ConnectorClass = ldapRoot.getAttribute("defaultCOBOL_ConnectorClass").getValue(); // used as the default class
				poolClasses.put("COBOL", defaultCOBOL_ConnectorClass);
				logger.info("Using  " + defaultCOBOL_ConnectorClass + " as the default COBOL connector class");
			} catch (Exception ee) {
				logger.info("No default COBOL connector class defined");
			}
			try {
				String defaultWEB_ConnectorClass = ldapRoot.getAttribute("defaultWEB_ConnectorClass").getValue(); // used as the default class
				poolClasses.put("WEB", defaultWEB_ConnectorClass);
				logger.info("Using  " + defaultWEB_ConnectorClass + " as the default WEB connector class");
			} catch (Exception ee) {
				logger.info("No default WEB connector class defined");
			}
			
			// server config element
			List<Element> pool = ldapRoot.getChildren("pool");
			
			// Each pool is queried in turn; an exception in one ends the loop through the outer
			// catch, so pools after it are not loaded on that pass.
			for (Element currentElement : pool) {
				String poolID = currentElement.getAttribute("id").getValue().toUpperCase();
				String poolClassName = currentElement.getAttribute("class").getValue();
				logger.info("Loading LDAP for " + poolID);
				poolClasses.put(poolID, poolClassName);
				
				String hostName = currentElement.getAttribute("hostName").getValue();
				String port = currentElement.getAttribute("port").getValue();
				// Missing account and serviceTqName attributes fall back to the literals given
				// here.
				String account = getAttribute(currentElement.getAttribute("account"), "AMED");
				String serviceTqName = getAttribute(currentElement.getAttribute("serviceTqName"), 
						"LISTALLSERVICESNAMES");
				
				AppServerFunctions appServerFunctions = 
					new AppServerFunctions(poolClassName, hostName, new Integer(port), account, serviceTqName);
				
				Map<String,RoutingEntity> routingEntities = appServerFunctions
						.getServicesNames(hostName + ":" + port, tradingPartner);
				
				for (String serviceName : routingEntities.keySet()) {
					RoutingEntity routingEntity = routingEntities.get(serviceName);
					logger.info("ServiceName: " + serviceName + " RoutingEntity: "+ routingEntity.getRouteClass());
					// Every service name returned by the AppServer is bound to this pool ID and
					// its route class.
					tqFunctionXRef.put(serviceName, new AbstractMap.SimpleEntry<String, String>(poolID, routingEntity.getRouteClass()));
				}
				
			}
		} catch (Exception e) {
			String details = exceptionDetails(e);
			logger.fatal("Failed to read functionDefinitions from AppServer: " + details);			
		}
		
		return getTqFunctionXRef();

	}

	/**
	 * Gets a so called RPC_Connector object from the passed element holding the connection details
	 * 
	 * @param pool
	 * @param mhgAccount
	 * @param pools
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public String getRpcConnector(Element pool, String mhgAccount, Map<String, 
			RPC_Connector> pools, 
			String envName, boolean useCache, boolean isSecondaryConnector) throws Exception{
		
		// Builds one connector from a pool element, stores it under its upper-cased id in the
		// given map, builds each secondaryPool child the same way with the secondary flag set, and
		// returns the id. The id, hostname, port, connections, autotimeout and poolMaxWaitTime
		// attributes are required: a missing one fails here, is logged with the pool details and
		// is rethrown.
		String       poolServer = "";
        int          poolPort              = 0;
        int          poolMaxConnections    = 0;
        int          poolAutoTimeOut       = 0;
        
        String  poolName = null;
        try{
        	
        poolName = pool.getAttribute("id").getValue().toUpperCase();
        poolServer = pool.getAttribute("hostname").getValue();
        poolPort = pool.getAttribute("port").getIntValue();
        poolMaxConnections = pool.getAttribute("connections").getIntValue();
        poolAutoTimeOut = pool.getAttribute("autotimeout").getIntValue();

        // This is the shared static field, so each pool overwrites it; every connector receives
        // the value read for it, but the field ends up holding the last pool's value.
        poolMaxWaitTime = pool.getAttribute("poolMaxWaitTime").getIntValue();
        long transactionTimeout = 5000l;
        try {
        	// Without this attribute the timeout becomes poolMaxWaitTime, or 300000 ms when that
        	// is -1; for example poolMaxWaitTime 20000 gives a 20000 ms timeout.
        	transactionTimeout = pool.getAttribute("transactionTimeout").getIntValue();
        } catch (Exception de){
        	/*
        	 * Default to 5 minutes
        	 */
        	if (poolMaxWaitTime == -1){
        		transactionTimeout = 300000;
        	} else {
        		transactionTimeout = poolMaxWaitTime;
        	}
        }        
        
        List<String> addArgs = new ArrayList<String>();
        // The trimmed text of each arg child is passed to the connector in document order; a
        // failure keeps the arguments collected so far.
        try{
        	List<Element> arguments = pool.getChildren("arg");
        	for (Element argument : arguments) {
        		addArgs.add(argument.getTextTrim());
        	}
        	
        } catch(Exception ae){
        	logger.error(ae.getMessage(), ae);
        }
        
        String poolDescription = null;
        try{
        	poolDescription =  pool.getAttribute("description").getValue();
        } catch(Exception de){
        	poolDescription = "";
        }
        // The implementation class key defaults to the pool's own id; for example a pool with
        // connectorImplementationClassID="COBOL" uses the default COBOL class registered by
        // getLdapTqFunctions.
        String connectorImplementationClassName = getAttribute(pool.getAttribute("connectorImplementationClassID"), poolName);
        
        int waitForSyncToFinishTimeout = 10000;
        boolean autoDisable = false;
        boolean autoEnable = false;
        boolean startDisabled = false;
        boolean dropClientOnError = false;
        boolean useSoTimeOut = false;
        
        boolean autoDisableOnSyncStart = false;
        boolean stickyStandin = false;  
        boolean autoEnableOnSyncEnd = false;
        
        // Each optional setting is read only when its attribute exists; Boolean.parseBoolean
        // treats anything other than "true" in any case as false, and a non-numeric
        // waitForSyncToFinishTimeout throws.
        if (pool.getAttribute("waitForSyncToFinishTimeout") != null)
        	waitForSyncToFinishTimeout = Integer.parseInt(pool.getAttribute("waitForSyncToFinishTimeout").getValue());
        if (pool.getAttribute("autoDisable") != null)
        	autoDisable = Boolean.parseBoolean(pool.getAttribute("autoDisable").getValue());
        if (pool.getAttribute("autoEnable") != null)
        	autoEnable = Boolean.parseBoolean(pool.getAttribute("autoEnable").getValue());
        if (pool.getAttribute("startDisabled") != null)
        	startDisabled = Boolean.parseBoolean(pool.getAttribute("startDisabled").getValue());
        if (pool.getAttribute("dropClientOnError") != null)
        	dropClientOnError = Boolean.parseBoolean(pool.getAttribute("dropClientOnError").getValue());
        if (pool.getAttribute("useSoTimeOut") != null)
        	useSoTimeOut = Boolean.parseBoolean(pool.getAttribute("useSoTimeOut").getValue());
        
        if (pool.getAttribute("autoDisableOnSyncStart") != null)
        	autoDisableOnSyncStart = Boolean.parseBoolean(pool.getAttribute("autoDisableOnSyncStart").getValue());
        if (pool.getAttribute("stickyStandin") != null)
        	stickyStandin = Boolean.parseBoolean(pool.getAttribute("stickyStandin").getValue());
        
        if (pool.getAttribute("autoEnableOnSyncEnd") != null)
         	autoEnableOnSyncEnd = Boolean.parseBoolean(pool.getAttribute("autoEnableOnSyncEnd").getValue());

                
        // Goes through the Integer overload of getAttribute, so a missing or non-integer value
        // gives 0.
        long minTrxTime = getAttribute(pool.getAttribute("minTrxTime"), 0); 
        
        // The sync wait is raised to at least minTrxTime; for example minTrxTime 15000 with a wait
        // of 10000 raises the wait to 15000 and logs the rule.
        if (waitForSyncToFinishTimeout < minTrxTime){
        	waitForSyncToFinishTimeout = (int) minTrxTime;
        	logger.error("waitForSyncToFinishTimeout must be >=  minTrxTime");
        }
        
        // The implementation class comes from poolClasses, which getPoolDefinitions must have
        // filled before this call.
        RPC_Connector rpc_Connector = new RPC_Connector(
        		poolServer, 
        		poolPort, 
        		poolMaxConnections, 
        		poolAutoTimeOut, 
        		poolMaxWaitTime, 
        		poolClasses.get(connectorImplementationClassName), 
        		addArgs, 
        		mhgAccount, 
        		poolDescription, 
        		isSecondaryConnector,
        		startDisabled,
        		transactionTimeout);
        
        rpc_Connector.setWaitForSyncToFinishTimeout(waitForSyncToFinishTimeout);
        rpc_Connector.setAutoDisable(autoDisable);
        rpc_Connector.setAutoEnable(autoEnable);
        rpc_Connector.dropClientOnError = dropClientOnError;
        rpc_Connector.setAutoDisableOnSyncStart(autoDisableOnSyncStart);
        rpc_Connector.setAutoEnableOnSyncEnd(autoEnableOnSyncEnd);
        rpc_Connector.setMinTrxTime(minTrxTime);
        rpc_Connector.useSoTimeOut = useSoTimeOut;	
        rpc_Connector.setStickyStandin(stickyStandin);
        
        rpc_Connector.setUseCache(useCache);
        
        rpc_Connector.setEnvAndpoolName(envName, poolName);
        
		logger.info("Pool " + envName + ", ID = " + poolName + " on :" + poolServer + ", port " + poolPort 
                + ", maxConnections = " + poolMaxConnections  
                + ", autoTimeOut = " + poolAutoTimeOut);
        // The primary is stored before its secondaries are built, and secondaries share the same
        // map, so pool ids must be unique within an environment or a later one replaces an earlier
        // one.
        pools.put(poolName, rpc_Connector);	
        
        List<Element> connectorPools = pool.getChildren("secondaryPool");
        for (Element secondaryPool : connectorPools) {
        	String  rpc_ConnectorID2 = getRpcConnector(secondaryPool, mhgAccount, pools, envName, useCache, true);
        	// Secondaries are recorded by id, not by object; code that needs one must look it up
        	// in the environment's map.
        	rpc_Connector.secondaryConnectors.add(rpc_ConnectorID2);
    		logger.info("RPC_Secondary_Connector: " + rpc_ConnectorID2);
		}

        try{
        	// A missing remoteConnectorOperations element makes getChild return null, and the
        	// exception is logged as having no operations. A missing attribute in one entry also
        	// ends here, keeping the entries added before it.
        	Element remoteOpsElement = pool.getChild("remoteConnectorOperations");
        	List<Element> remoteConnectorOperationList = remoteOpsElement.getChildren("remoteConnectorOperation");
        	for (Element remoteConnector : remoteConnectorOperationList) {
				RemoteConnectorOperation remoteConnectorOperation = new RemoteConnectorOperation();
				remoteConnectorOperation.desc 		 = remoteConnector.getAttribute("desc").getValue();
				remoteConnectorOperation.host 		 = remoteConnector.getAttribute("host").getValue();
				remoteConnectorOperation.diagPort 	 = remoteConnector.getAttribute("diagport").getValue();
				remoteConnectorOperation.remoteEnv 	 = remoteConnector.getAttribute("remoteEnv").getValue();
				remoteConnectorOperation.remotePoolId = remoteConnector.getAttribute("remotePoolId").getValue();
				remoteConnectorOperation.action 	 = remoteConnector.getAttribute("action").getValue();
				rpc_Connector.remoteConnectorOperations.add(remoteConnectorOperation);
			}
        } catch(Exception e){
        	logger.info("No remote connector operations for pool " + envName + ":" + poolName);
        }
        
        // The cached count, not the list, bounds later loops, so it is taken after the list is
        // complete.
        rpc_Connector.numberOfRemoteConnectorOperations = rpc_Connector.remoteConnectorOperations.size();
        
        // local connectors to dis/enable on Sync commencement 
        try{
        	// Local entries carry only desc, remoteEnv and remotePoolId; disEnAblelocalConnectors
        	// uses the last two to enable or disable those connectors when a sync starts or ends.
        	Element localOpsElement = pool.getChild("localConnectorsToManipulateOnSync");   
        	
        	List<Element> localConnectorToManipulateOnSync = localOpsElement.getChildren("localConnectorToManipulateOnSync");
        	for (Element localConnector : localConnectorToManipulateOnSync) {
				RemoteConnectorOperation localConnectorOperation = new RemoteConnectorOperation();
				localConnectorOperation.desc 		 = localConnector.getAttribute("desc").getValue();
				localConnectorOperation.remoteEnv 	 = localConnector.getAttribute("remoteEnv").getValue();
				localConnectorOperation.remotePoolId = localConnector.getAttribute("remotePoolId").getValue();
				rpc_Connector.localConnectorsToManipulateOnSync.add(localConnectorOperation);
			}
        } catch(Exception e){
        	logger.info("No dis/enable on local connectors for SYNC operations for pool " + envName + ":" + poolName);
        }
        
        rpc_Connector.numberOfLocalConnectorsToManipulateOnSync = rpc_Connector.localConnectorsToManipulateOnSync.size();
        
        // Called only once both operation lists and their counts are in place.
        rpc_Connector.checkIfRemotePrimaryConnectorsActive();
        
        } catch(Exception e){
        	logger.error("Failed to load connector: Pool " + envName + ", ID = " + poolName +
        			", port " + poolPort + ", " + exceptionDetails(e), e);
        	// Rethrown, so a bad pool in the constructor's env loop aborts the whole server start,
        	// and main reports it.
        	throw e;
        }
        
        return poolName;
	}

	/**
	 * Creates a new "brain" of the transaction server with configuration
	 * taken from the configFile passed via the first element of args
	 * 
	 * @param args
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public InterfaceClientServer(String[] args) throws Exception {
		// The steps below run in a fixed order: logging first, so later messages go to the
		// configured appenders; then time zone, server attributes, pool definitions, environment
		// pools and side services; the socket is bound and the thread started last.
		configFileName = args[0];
		Document   doc = readXMLFile(configFileName);
		Element	    root     = doc.getRootElement();
		
		// server config element
		Element    eServer   = root.getChild("server");
		String logConfigFileName = eServer.getAttribute("logConfigFile").getValue();
		// An .xml suffix selects the XML log4j configurator; any other name is read as a
		// properties file.
		if (logConfigFileName.endsWith(".xml")) {
			DOMConfigurator.configure(logConfigFileName);
		} else {
			PropertyConfigurator.configure(logConfigFileName);
		}
		
		try {
			// A missing time-zone element throws here and the JVM default zone stays. Otherwise
			// TimeZone.setDefault changes the zone for the whole JVM, and an unknown ID resolves
			// to GMT.
			String        dDesc    = root.getChild("time-zone").getTextTrim();
			if (dDesc != null){
				TimeZone timeZone = TimeZone.getTimeZone(dDesc);
				TimeZone.setDefault(timeZone);
				logger.info("Set timezone to " + dDesc);
			}
		} catch (Exception mse) {
			logger.info("Using default timeZone");
		}
		
		logger.info(DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime()));
		
		startupDtg = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

		try {
			serverName = eServer.getAttribute("name").getValue();
		} catch(Exception e1){
			logger.error(e1.getMessage(), e1);
		}
		try {
			// Only the text "true" (any case) enables it; a missing attribute gives false.
			autoDisable = eServer.getAttribute("autoDisable").getValue().equalsIgnoreCase("true");
		} catch(Exception e1){
			autoDisable = false;
		}
		
		/* Distributed Cache stuff */
		if (eServer.getAttribute("distributedCacheEnabled") == null ||
			eServer.getAttribute("distributedCacheEnabled") == null ||
			eServer.getAttribute("distributedCacheIP") == null ||
			eServer.getAttribute("distributedCachePort") == null ||
			eServer.getAttribute("distributedCacheEntryTimeout") == null) {
			// Any one missing attribute disables the cache and leaves IP, port and timeout unset.
			logger.error("** MEMCACHED FAILED, SETTING CACHE ENABLED TO FALSE ** ");
			distributedCacheEnabled = false;
		} else {
			startDistributedCacheEnabled = Boolean.parseBoolean(
					eServer.getAttribute("distributedCacheEnabled").getValue());			
			distributedCacheEnabled = Boolean.parseBoolean(
					eServer.getAttribute("distributedCacheEnabled").getValue());			
			distributedCacheIP = eServer.getAttribute("distributedCacheIP").getValue();
			distributedCachePort = eServer.getAttribute("distributedCachePort").getValue();
			// A non-integer timeout throws DataConversionException, which is not caught here and
			// ends construction.
			distributedCacheEntryTimeout = eServer.getAttribute("distributedCacheEntryTimeout").getIntValue();
		}		
		/* Distributed Cache stuff */		
		
		try {
			// Unlike most flags, a missing active attribute gives true, so the server accepts
			// clients by default.
			active = eServer.getAttribute("active").getValue().equalsIgnoreCase("true");
		} catch(Exception e1){
			active = true;
		}
		try {
			sendTrxDetailsToStatusMonitor = 
				eServer.getAttribute("sendTrxDetailsToStatusMonitor").getValue().equalsIgnoreCase("true");
		} catch(Exception e1){
			sendTrxDetailsToStatusMonitor = false;
		}
		
		try {
			cmdPasswd = eServer.getAttribute("cmdPasswd").getValue();
		} catch(Exception e1){
			cmdPasswd = null;
		}
		
		try {
			tradingPartner = eServer.getAttribute("tradingPartner").getValue(); 
		} catch(Exception e1){
			tradingPartner = serverName;
		}
		
		try {
			tradingPartnerId = eServer.getAttribute("tradingPartnerId").getValue(); 
		} catch(Exception e1){
			tradingPartnerId = "";
		}
		
		// The typed getAttribute overloads return the default when the attribute is absent or does
		// not parse, so these lines never fail on missing values.
		trxSizeLimit = getAttribute(eServer.getAttribute("trxSizeLimit"), TRANSACTION_SIZE_LIMIT);
		trxAbortSizeLimit = getAttribute(eServer.getAttribute("trxAbortSizeLimit"), TRANSACTION_ABORT_SIZE_LIMIT);
		internalMessages = getAttribute(eServer.getAttribute("internalMessages"), false);
		maxClientsAllowed = getAttribute(eServer.getAttribute("maxClientsAllowed"), MAX_CLIENTS_ALLOWED);
		logger.info("** maxClientsAllowed = " + maxClientsAllowed);
		maxQueueLengthAllowed = getAttribute(eServer.getAttribute("maxQueueLengthAllowed"), MAX_QUEUE_LENGTH_ALLOWED);
		logger.info("** maxQueueLengthAllowed  = " + maxQueueLengthAllowed);
		// Required: a missing port attribute throws and ends construction.
		port = eServer.getAttribute("port").getIntValue();
		
		if (eServer.getAttribute("__system_out") != null) {
			// A value of "default" leaves the console streams unchanged; any other value is a file
			// that receives both System.out and System.err.
			redirectSystemOut(eServer.getAttribute("__system_out").getValue());
		} else {
			logger.info("No __system_out attribute, cannot redirect to System Out");
		}
		
		// Required, like the port; the DiagServer is later bound to it.
		diagServerPortNumber = eServer.getAttribute("diagPort").getIntValue();
		
		if (eServer.getAttribute("transactionFile") != null) {
			transactionFile = eServer.getAttribute("transactionFile").getValue();
			
		} else {
			logger.info("No transactionFile attribute found.");
		}
		
		autoTestConnectorsOnStartup = getAttribute(eServer.getAttribute("autoTestConnectorsOnStartup"), true);
		
		Element dElement = null;
		// Must come before the environment loop, since getRpcConnector resolves classes from
		// poolClasses. A missing element is caught and logged inside getPoolDefinitions and
		// getLdapTqFunctions, so nothing escapes.
		try {
			dElement = root.getChild("pool-definitions-file");
			getPoolDefinitions(dElement);
		} catch (Exception e) {
			logger.error("Failed to load service definitions: " + e.toString(), e);
		}

		// iterate through all the environments
		envPool = Collections.synchronizedMap(new HashMap<String, Map<String, RPC_Connector>>());
		List<Element> envs = root.getChildren("env");
		for(Element env : envs){
			// Environment names are upper-cased, matching the upper-casing in getRPC_Connector and
			// getEnvironmentMhgAccount.
			String envName = env.getAttribute("name").getValue().toUpperCase();
			String mhgAccount = getAttribute(env.getAttribute("mhgAccount"), envName);
			
			boolean useCache = getAttribute(env.getAttribute("useDistributedCache"), false);
			
			envDescriptions.put(envName, mhgAccount);
			Map<String, RPC_Connector> pools = Collections.synchronizedMap(new HashMap<String, RPC_Connector>());
			List<Element> connectorPools = env.getChildren("pool");
			for (Element pool : connectorPools) {
				// Not wrapped in a try: one failing pool ends construction of the whole server.
				getRpcConnector(pool, mhgAccount, pools, envName, useCache, false);
			}
			envPool.put(envName, pools);
		}
		
		environments = new ArrayList<String>();
		Set<String> envKeys = envPool.keySet();
		for (String env : envKeys) {
			environments.add(env.trim());
		}		
		
		try {
			// A missing transaction element is logged and leaves transactionClassName null, which
			// is reported just after.
			dElement = root.getChild("transaction");
			transactionClassName = dElement.getAttribute("class").getValue();
			
			useTqFunctionIfNoTpe = 
				getAttribute(dElement.getAttribute("useTqFunctionIfNoTpe"), false);
			
		} catch (Exception ex) {
			logger.error(ex.getMessage(),ex);
		}
		if (transactionClassName == null) {
			logger.error("No transactionClassName - Must be hard coded in client Thread");
		} 	
		
		try {
			dElement = root.getChild("transaction-header");
			headerClassName = dElement.getAttribute("class").getValue();
		} catch (Exception ex) {
			logger.error(ex.getMessage(),ex);
		}
		if (headerClassName == null) {
			logger.error("No transactionClassName - Must be hard coded in client Thread");
		}				
		
		try {
			Element eLogger = root.getChild("logger");
			// A missing logger element throws before startLogger is called; failures inside
			// startLogger are handled there.
			loggerClassName = eLogger.getAttribute("classname").getValue(); 
			startLogger();
		} 
		catch ( Exception ee )
		  {
		    logger.info("#### Logging Server not Started ");
		  }
		
		Element eHttpServer = root.getChild("httpServer");
		try {
			// The port and homeDir attributes are both required for the HTTP server; if either is
			// missing httpServer stays null and only an info line is logged.
			httpServerPort = eHttpServer.getAttribute("port").getIntValue();
			httpHomeDir = eHttpServer.getAttribute("homeDir").getValue();
			httpServer = new HttpServer(httpServerPort, httpHomeDir);
			
			try {
				enableHttpSumit = 
					eHttpServer.getAttribute("enableHttpSumit").getValue().trim().toLowerCase().equals("true");
			} catch (Exception es) {
				logger.error(es.getMessage(),es);
			}
			
			logger.info("HttpServer Started");
		} catch (Exception ee) {
			logger.info("#### HttpServer not Started");
		}
		
		try {
			Element eTailWatchServer = root.getChild("tailWatchServer");
			// Tail takes its arguments in this order: TCP/IP port, multicast address, multicast
			// port, id.
			String[] tailArgs = new String[4];
			
			tailArgs[0] = eTailWatchServer.getAttribute("tcpipPort").getValue();
			tailArgs[1] = eTailWatchServer.getAttribute("multicast-host-ip").getValue();
			tailArgs[2] = eTailWatchServer.getAttribute("multicast-port").getValue();
			tailArgs[3] = eTailWatchServer.getAttribute("id").getValue();
			
			tailWatchServer = new Tail(tailArgs);
			
			logger.info("TailWatch server started:" + tailWatchServer.toXmlString());
		} catch (Exception twe) {
			logger.info("#### TailWatch server not started" + exceptionDetails(twe));
		}
		
		// tcpipPort multicast-host-ip multicast-port
		try {
			Element eInputDataServer = root.getChild("inputDataServer");
			// Same four-argument layout as the tail watch server, read from the inputDataServer
			// element.
			String[] inputArgs = new String[4];
			
			inputArgs[0] = eInputDataServer.getAttribute("tcpipPort").getValue();
			inputArgs[1] = eInputDataServer.getAttribute("multicast-host-ip").getValue();
			inputArgs[2] = eInputDataServer.getAttribute("multicast-port").getValue();
			inputArgs[3] = eInputDataServer.getAttribute("id").getValue();
			
			inputDataServer = new Tail(inputArgs);
			
			logger.info("InputDataServer server started:" + inputDataServer.toXmlString());
		} catch (Exception twe) {
			logger.info("#### InputDataServer server not started" + exceptionDetails(twe));
		}
		
		try {
			Element eTailWatchServer = root.getChild("diagTailWatchServer");
			// Same layout again, read from the diagTailWatchServer element.
			String[] tailArgs = new String[4];
			
			tailArgs[0] = eTailWatchServer.getAttribute("tcpipPort").getValue();
			tailArgs[1] = eTailWatchServer.getAttribute("multicast-host-ip").getValue();
			tailArgs[2] = eTailWatchServer.getAttribute("multicast-port").getValue();
			tailArgs[3] = eTailWatchServer.getAttribute("id").getValue();
			
			diagTailWatchServer = new Tail(tailArgs);
			
			logger.info("diagTailWatchServer server started:" + diagTailWatchServer.toXmlString());
		} catch (Exception twe) {
			logger.info("#### diagTailWatchServer server not started" + exceptionDetails(twe));
		}
		
		if (root.getChild("multicastDiagServer") != null){
			Element eMulticastServer = root.getChild("multicastDiagServer");
			String hostName = eMulticastServer.getAttribute("multicast-host-ip").getValue();
			// Setting the multicast port to -1 in config keeps the element but turns this server
			// off.
			int port = Integer.parseInt(eMulticastServer.getAttribute("multicast-port").getValue());
			if (port != -1){
				multicastDiagServer = new MultiCastData(hostName, port);
				logger.info("MultiCastData diagnostics server started:" + multicastDiagServer.toXmlString());
			} else {
				logger.info("MulticastDiagServer server not started; port == -1");				
			}
		} else {
			logger.info("MulticastDiagServer not started, no config available");
		}
		
		// The snmp-port element is required: if it is missing, or its text is not an integer,
		// construction ends with an exception.
		Element snmpElement = root.getChild("snmp-port");
		String        dDesc    = snmpElement.getTextTrim();
		if (dDesc != null) {
			snmpPort = Integer.parseInt(dDesc); 
			snmpMibsFile = snmpElement.getAttributeValue("mibFile");
			try {
				// The host attribute is optional; when absent it is filled in just before the
				// agent starts.
				snmpHost = snmpElement.getAttributeValue("host");	
			} catch (Exception mse) {
				logger.error(mse.getMessage(), mse);
			}
			
			logger.info(" snmp port number = " + snmpPort + ", host = " + snmpHost + ", MIB file = " + snmpMibsFile);
		} else {
			StringBuffer errorMsg = new StringBuffer("Pleaase specify the SNMP Agent port Number");
			throw new Exception(errorMsg.toString());
		}
		
		try {
			dElement = root.getChild("synchronous-transactions");
			// Compared after trimming and lower-casing, so only "true" in any case turns
			// synchronous mode on.
			synchronousTransactions = dElement.getTextTrim().toLowerCase().equals("true");
		} catch (Exception te) {	
			logger.error(te.getMessage(), te);
		}
		String dStr = synchronousTransactions ? "Synchronous" : "ASynchronous"; 
		logger.info("Transaction type: " + dStr);
		
		// start the DiagServer
		diagServer = new DiagServer(diagServerPortNumber, this);
		
		// start the embedded SNMP Agent
		try {
			// Host fallback order: the snmp-port host attribute, then the static hostName field,
			// then localhost.
			if (snmpHost == null)snmpHost = hostName;
			if (snmpHost == null)snmpHost = "localhost";
			
			String[] snmpArgs = {snmpHost, snmpPort + "", snmpMibsFile};
			logger.info("Starting SNMP agent on " + snmpHost + ", port " + snmpPort + ", MIB file = " + snmpMibsFile);
			// A failure to start the agent is logged and does not stop the server.
			snmpAgent = new Agent(snmpArgs);
		} catch (Exception snmpe) {
			logger.error("Could not start SNMP Agent: " + exceptionDetails(snmpe), snmpe);
		}
		// start the embedded SNMP Agent stuff
		
		try {
			dElement = root.getChild("transaction-x-ref");
			if (dElement != null) {
				// Created only when the element exists, so a null map means no element was found.
				transactionXRef = new HashMap<String, TransactionXref>();
				StringBuffer dsb = new StringBuffer("Adding transaction cross references:");
				List<Element> children = dElement.getChildren("x-ref");
				for (Element childElement : children) {
					TransactionXref tXref = new TransactionXref();
					tXref.tradingPartner = childElement.getAttribute("tradingPartner").getValue().trim();
					tXref.mhgFunction = childElement.getAttribute("mhg").getValue().trim();
					tXref.description = childElement.getAttribute("description").getValue();
					// functionNo is parsed as hexadecimal; for example "1A" gives 26, and the log
					// prints it back in hex. Entries are keyed by trading partner, so a repeated
					// partner replaces the earlier entry.
					tXref.functionNo = Long.parseLong(childElement.getAttribute("functionNo").getValue(), 16);
					// Ping/Handshake
					tXref.isPingOrHandshake = getAttribute(childElement.getAttribute("isPingOrHandshake"), false);
					logger.info("PingOrHandshake Function " + tXref.tradingPartner +
							", mhg = " + tXref.mhgFunction);
					transactionXRef.put(tXref.tradingPartner, tXref);
					
					dsb.append("\n\t" + tXref.tradingPartner + " maps to " + tXref.mhgFunction +
							", description = " + tXref.description + 
							", functionNo = " + Long.toHexString(tXref.functionNo) +
							", isPingOrHandshake = " + tXref.isPingOrHandshake
							);
					
				}
				logger.info(dsb.toString());
			}
		} catch (Exception trxe) {
			logger.error(trxe.getMessage(),trxe);
		}				
		if (transactionXRef == null) {
			logger.info("No transaction x-references");
		}
		
		try {
			dElement = root.getChild("destination-x-ref");
			if (dElement != null) {
				destinationXRef = new HashMap<String, DestinationXref>();
				StringBuffer dsb = new StringBuffer("Adding destination cross references:");
				List<Element> children = dElement.getChildren("x-ref");
				for (Element childElement : children) {
					DestinationXref dXref = new DestinationXref();
					dXref.tradingPartner = childElement.getAttribute("tradingPartner").getValue().trim();
					dXref.mhgEnv = childElement.getAttribute("mhg").getValue().trim();
					dXref.description = childElement.getAttribute("description").getValue();
					// functionMask is also hexadecimal; for example "FF" gives 255, shown
					// upper-cased by listConnectedClients.
					dXref.functionMask = Long.parseLong(childElement.getAttribute("functionMask").getValue(), 16);
					destinationXRef.put(dXref.tradingPartner, dXref); 
					
					dsb.append("\n\t" + dXref.tradingPartner + " points to " + dXref.mhgEnv +
							", description = " + dXref.description + 
							", functionMask = " + Long.toHexString(dXref.functionMask)
							);
					
				}
				logger.info(dsb.toString());
			}
		} catch (Exception deste) {
			logger.error(deste.getMessage(),deste);
		}
		if (destinationXRef == null) {
			logger.info("No destination x-references");
		}		
		
		try {
			dElement = root.getChild("transaction-definitions");
			if (dElement != null) {
				// Maps each trans id to its class name; a repeated id keeps the last one.
				transactionDefs = new HashMap<String, String>();
				StringBuffer dsb = new StringBuffer("Adding transaction definitions references:");
				List<Element> children = dElement.getChildren("trans");
				for (Element childElement : children) {
					String id = childElement.getAttribute("id").getValue().trim();
					String classF = childElement.getAttribute("class").getValue().trim();
					transactionDefs.put(id, classF);
					
					dsb.append("\n\t" + id + " class file  is " + classF);
					
				}
				logger.info(dsb.toString());
			}
		} catch (Exception deste) {
			logger.error(deste.getMessage(),deste);
		}
		
		try {
			dElement = root.getChild("mediskor-ben-xref");
			if (dElement != null) {
				// Maps each trimmed benCode to its trimmed tariffCode; as with the other maps, a
				// bad child stops the rest.
				medBenTariffMap = new HashMap<String, String>();
				StringBuffer dsb = new StringBuffer("Adding Mediskor bencode cross references:");
				List<Element> children = dElement.getChildren("benXref");
				for (Element childElement : children) {
					String benCode = childElement.getAttribute("benCode").getValue().trim();
					String tariffCode = childElement.getAttribute("tariffCode").getValue().trim();
					medBenTariffMap.put(benCode, tariffCode);
					
					dsb.append("\n\t Bencode " + benCode + " maps to tariff " +  tariffCode);
					
				}
				logger.info(dsb.toString());
			}
		} catch (Exception mdbene) {
			logger.error(mdbene.getMessage(),mdbene);
		}
		
        
		/**
		 * load stuff for transforms - SOL
		 */
		try {
			dElement = root.getChild("transaction-transform");
			if (dElement != null) {
				
				// Each trx-form needs type and transformClass; tqFunctionName is optional and
				// defaults to an empty string.
				List<Element> children = dElement.getChildren("trx-form");
				for (Element childElement : children) {
					SolTransfromMetaData solTransfromMetaData = new SolTransfromMetaData();
					
					String type = childElement.getAttribute("type").getValue().trim();
					solTransfromMetaData.className = childElement.getAttribute("transformClass").getValue().trim();
					try {
						solTransfromMetaData.tqFunctionName = childElement.getAttribute("tqFunctionName").getValue().trim();
					} catch (Exception se) {
						solTransfromMetaData.tqFunctionName = "";
					}
					
					trxTransformMapSol.put(type, solTransfromMetaData);
					logger.info("type=" + type + ":metaData =" + solTransfromMetaData.toString());					
					
				}				
			}
		} catch (Exception mdbene) {
			logger.error(mdbene.getMessage(),mdbene);
		}
		
		/**
		 * load stuff for transforms - PPN
		 */
		try {
			dElement = root.getChild("transaction-transform");
			if (dElement != null) {
				
				// <trx-form type="ppn" transformClass="ioc_7500" tqFunctionName="IOC7500"/>
				
				List<Element> children = dElement.getChildren("trx-form");
				for (Element childElement : children) {
					PpnTransfromMetaData ppnTransfromMetaData = new PpnTransfromMetaData();
					
					String type = childElement.getAttribute("type").getValue().trim();
					ppnTransfromMetaData.className = childElement.getAttribute("transformClass").getValue().trim();
					try {
						ppnTransfromMetaData.tqFunctionName = childElement.getAttribute("tqFunctionName").getValue().trim();
					} catch (Exception se) {
						ppnTransfromMetaData.tqFunctionName = "";
					}					
					
					trxTransformMapPpn.put(type, ppnTransfromMetaData);
					logger.info("type=" + type + ":metaData =" + ppnTransfromMetaData.toString());					
					
				}				
			}
		} catch (Exception mdbene) {
			logger.error(mdbene.getMessage(),mdbene);
		}
		
		try {
			dElement = root.getChild("serverConfig");
			if (dElement != null) {
				Attribute at = dElement.getAttribute("useBufferedOutputStreamInPool");
				if (at != null) {
					// Only the exact text "true" after trimming enables it; other values leave the
					// default false.
					useBufferedOutputStreamInPool = at.getValue().trim().equals("true");
				}
				
				at = dElement.getAttribute("afterConnectorSleepTime");
				if (at != null) {
					// A non-numeric afterConnectorSleepTime is logged and keeps the 50 ms default;
					// useBufferedOutputStreamInPool may already have been set by then.
					AFTER_CONNECTOR_SLEEP_TIME = Long.parseLong(at.getValue());
				}
			}
		} catch (Exception svce1) {
			logger.error(svce1.getMessage(), svce1);
		}
		logger.info("useBufferedOutputStreamInPool = " + useBufferedOutputStreamInPool); 
		logger.info("afterConnectorSleepTime = " + AFTER_CONNECTOR_SLEEP_TIME);
		
		if (transactionDefs == null) {
			logger.info("No transaction-definitions");
		}	
		
		// Binding is the last thing that can fail before the thread starts; a port already in use
		// throws out to main.
		serversocket = new ServerSocket(port);
		trafficServerHostName = InetAddress.getLocalHost().getHostName();
		
		// create the thread pool
		try {
			Element eThreadPool = root.getChild("threadPool");
			// A missing threadPool element throws and is caught below, turning pooling off.
			Attribute at = eThreadPool.getAttribute("useThreadPool");
			if (at != null) {
				useThreadPool = at.getValue().trim().equals("true");
			}
			if (useThreadPool) {
				// The size attribute is read only when pooling is on; without it the size stays
				// -1.
				at = eThreadPool.getAttribute("size");
				if (at != null) {
					threadPoolSize = Integer.parseInt(at.getValue().trim());
				}
			}
			
		} catch (Exception tpe) {
			useThreadPool = false;
		}
		
		if(useThreadPool) {
			try {
				// -1 gives cached executors that grow as needed; any other value gives two fixed
				// executors of that size.
				if (threadPoolSize == -1) {
					logger.error("Dynamic thread pool used");
					lowPriorityExecutorService = Executors.newCachedThreadPool(
							new LowPriorityThreadFactory()
							);
					
					normalPriorityExecutorService = Executors.newCachedThreadPool(
							new NormalPriorityThreadFactory()
							);
					
				} else {
					logger.error("Fixed size thread pool used: " + threadPoolSize + " threads");
					lowPriorityExecutorService = Executors.newFixedThreadPool(threadPoolSize, 
							new LowPriorityThreadFactory()
							);
					
					normalPriorityExecutorService = Executors.newFixedThreadPool(threadPoolSize, 
							new NormalPriorityThreadFactory()
							);					
				}
			}catch (Exception te) {
				logger.fatal("Failed to create Thread pool: " + te.toString());
				// try to run  in non-pooled mode
				useThreadPool = false;
			}
		} else {
			logger.info("No thread pool used");
		}
		
		// Starts run on this thread once every field it uses is set; System.gc only requests a
		// collection.
		this.start();
		System.gc();
	}
	
	/**
	 * Get Pool Object for the given env and poolID
	 * 
	 * @param envVariable
	 * @param poolID
	 * @return
	 */
	public static RPC_Connector getRPC_Connector(String envVariable, String poolID){
		// Both keys are upper-cased, so ("live", "posar") finds LIVE/POSAR. A null or unknown
		// environment, or one with no pools, is counted in noRPC_Connector and returns null; an
		// unknown pool in a known environment returns null without being counted.
		if ( !envPool.isEmpty() && null != envVariable && envPool.containsKey(envVariable.toUpperCase())){
			Map<String, RPC_Connector> pools = envPool.get(envVariable.toUpperCase());
			if (!pools.isEmpty() ){
				return pools.get(poolID.toUpperCase());
			}
		}
		
		incNoRPC_Connector();
		
		logger.warn("No RPC Connector found for Env = " + envVariable + ", poolID = " + poolID);
		
		return null;
	}
	
	public static String getEnvironmentMhgAccount(String envVariable)throws Exception{
		// Uses the same upper-cased key as envPool; an unknown environment throws instead of
		// returning null.
		if ( !envDescriptions.isEmpty() && envDescriptions.containsKey(envVariable.toUpperCase())){
			String mhgAccountName = envDescriptions.get(envVariable.toUpperCase());
			return mhgAccountName;
		}
		throw new Exception("Environment not found. Env = " + envVariable);
	}	
	
	public static List<String> getAllEnvironments(){
		// Returns the shared list itself, so a caller's changes are visible to every other caller.
		return environments;
	}	
	
	public static String getTransactionFile(){
		return transactionFile;
	}	
	
	public void run() {
		Socket socket = null;
		// Puts the class name in place of "Thread" in the default thread name, so log lines show
		// which thread is the accept loop.
		setName(getName().replace("Thread", getClass().getName()));
		
		// Runs synchronously, so no client is accepted until every connector has been pinged once.
		if (autoTestConnectorsOnStartup) {
			logger.info("Starting automatic connector test sequence...");
			
			logger.info("Automatic connector test sequence result: " + testConnectors("*", "*"));
		}
		
		logger.info(" Started " + serverName + ":" + port);
		try {
			while( true ){
				try {
					socket = null;
					socket = serversocket.accept();
					// The count is raised before the limit check; with maxClientsAllowed 500, the
					// 501st socket takes connections to 501, is closed, and the count goes back to
					// 500.
					incConnections();
					logger.info("Clients connected: " + connections + ", max = " + maxClientsAllowed + ", " + socket.toString());
	
					// drop the client when the maximum number of connected clients is exceeded
					if (connections > maxClientsAllowed) {
						String dStr;
						try {
							dStr = "Maximum connected clients exceeded , connected clients = " + connections 
							+ ", maximum allowed = " + maxClientsAllowed + " Dropping client " + socket.toString();
						} catch (Exception e){
							dStr = "Maximum connected clients exceeded , connected clients = " + connections 
							+ ", maximum allowed = " + maxClientsAllowed + " Dropping client...";
						}
						logger.fatal(dStr);
						
						try {
							socket.close();
						} catch (Exception de) {
							logger.error(de.getMessage(), de);
						}
						
						decConnections();
						
						InterfaceClientServer.incMaxClientsExceededTrxCount();
						
						continue;
					}
					
					if (active) {
						// Threads created here are later taken off the connection count by
						// removeClient, which also decrements connections.
						InterfaceClientThread interfaceClientThread = new InterfaceClientThread(socket, synchronousTransactions);
						try {
							if(useThreadPool) {
								// With pooling the client runs on the low-priority executor;
								// without it, a fresh thread from the low-priority factory is
								// started.
								lowPriorityExecutorService.execute(interfaceClientThread);
							} else {
								Thread workerThread = lowPriorityThreadFactory.newThread(interfaceClientThread);
								workerThread.start();
							}
						} catch (Exception te) {
							logger.fatal("Failed to create service thread: " + te.toString());
						}
					} else {
						logger.error("Server not active. Dropping connection to : " + socket.toString());
						try {
							socket.close();
						} catch (Exception de) {
							logger.error(de.getMessage(), de);
						}
						// Decremented because this socket was already counted right after accept.
						decConnections(); // the dropped client is no longer connected
					}
				}catch (IOException e) {
					// An accept or setup failure counts as a failed transaction, closes the socket
					// and the loop goes on with the next accept.
					incFailedTransactions();
					logger.error(exceptionDetails(e));
					try {
						if (socket != null) socket.close();
					} catch (Exception de) {
						logger.error(de.getMessage(), de);
					}
				} catch (Exception ge) {
					incFailedTransactions();
					logger.error(exceptionDetails(ge));	
					try {
						if (socket != null) socket.close();
					} catch (Exception de) {
						logger.error(de.getMessage(), de);
					}
				}
			}
		} finally {
			// The inner catches take every Exception, so this finally runs only when an Error
			// escapes the loop.
			try {
				serversocket.close();
			} catch (Exception de) {
					logger.error(de.getMessage(), de);
			}
		}
	}
		
	public static synchronized void incNoRPC_Connector() {
		noRPC_Connector++;
	}
	
	public static synchronized long getNoRPC_Connector() {
		return noRPC_Connector;
	}
	
	public synchronized static void incTransactions(){
		transactions++;
	}
	
	public synchronized static long getTransactions(){
		return transactions;
	}
	
	/**
	 * Counts distinct client keys in connectedClients, not individual connections.
	 */
	public synchronized static long getConnectedClients(){
		return connectedClients.size();
	}
	
	/**
	 * Returns the same counter as getTransactions.
	 */
	public synchronized static long getAllTransactions(){
		return transactions;
	}	

	public synchronized static long getAllFailedTransactions() {
		// Adds the general, input-transform and output-transform failure counters.
		return failedTransactions + failedInputTransformTransactions + failedOutputTransformTransactions;
	}
	
	public synchronized static void incSyncExceptionsForSecondary() {
		syncExceptionsForSecondary++;
	}
	
	public static long getDeadPoolObjectsRemoved(){
		return deadPoolObjectsRemoved;
	}

	public static void incDeadPoolObjectsRemoved(){
		deadPoolObjectsRemoved++;
	}
	
	public synchronized static String getTimes(){
		// Each connector adds its description, then transaction min/max/avg, then a second
		// min/max/avg set, each part ending in a semicolon.
		StringBuffer sb = new StringBuffer();
		
		if(!envPool.isEmpty()){
			for(RPC_Connector rPC_Connector : extractAllConnectors(envPool)){
				sb.append(rPC_Connector.description +  ";");
				sb.append(rPC_Connector.trxMin + "/" + rPC_Connector.trxMax + "/" + rPC_Connector.trxAvg + ";");
				sb.append(rPC_Connector.polMin + "/" + rPC_Connector.polMax + "/" + rPC_Connector.polAvg + ";");
			}
		}
		return sb.toString();
	}
	
	public synchronized static long getAllFaultyTransactions() {
		// Adds failedConnections, which listConnectedClients labels
		// total-no-pool-object-available.
		return getAllFailedTransactions()  + failedConnections;
	}	
	
	public synchronized static long getAllFailedConnections() {
		return failedConnections;
	}	
	
	public synchronized static void incFailedConnections(){
		failedConnections++;
	}	
	
	public synchronized static void incPingAndHandshakes(){
		pingAndHandshakes++;
	}		
	
	public synchronized static long getPingAndHandshakes(){
		return pingAndHandshakes;
	}
	
	public synchronized static void incClaimTransactions(){
		claimTtransactions++;
	}
	
	public synchronized static void incClaimZeroPaymentTransactions(){
		claimZeroPaymentTtransactions++;
	}	

	public synchronized static long getClaimTransactions(){
		return claimTtransactions;
	}
	
	public synchronized static long getClaimZeroPaymentTransactions(){
		return claimZeroPaymentTtransactions;
	}	
	
	public synchronized static void incFailedTransactions() {
		failedTransactions++;
	}	
	
	public synchronized static void incFailedInputTransformTransactions() {
		failedInputTransformTransactions++;
	}
	
	public synchronized static void incFailedOutputTransformTransactions() {
		failedOutputTransformTransactions++;
	}	
	
	
	public synchronized static void incGeneralExceptionCounter(){
		generalExceptionCounter++;
	}

	public synchronized static void incConnections() {
		connections++;
	}

	public synchronized static void decConnections() {
		connections--;
	}	
	
	public synchronized static long getConnections() {
		return connections;
	}	
	
	public synchronized static void incQueueLengthExceededTrxCount(){
		queueLengthExceededTrxCount++;
	}
	
	public synchronized static long getQueueLengthExceededTrxCount(){
		return queueLengthExceededTrxCount;
	}
	
	public synchronized static void incMaxClientsExceededTrxCount(){
		maxClientsExceededTrxCount++;
	}
	
	public synchronized static long getMaxClientsExceededTrxCount(){
		return maxClientsExceededTrxCount;
	}
	
	public static void incAbortTrxOnSize() {
		abortedTrxOnSize ++;
	}
	
	public static long getAbortedTrxOnSize() {
		return abortedTrxOnSize;
	}
	
	public static void incTrxOverSizeLimit() {
		trxOverSizeLimit++;
	}
	
	public static void addClient(String key, InterfaceClientThread interfaceClientThread){
		/*
		 * Add to the connected clients list
		 */
		synchronized (connectedClients) {
			// Creates the list the first time a key is seen; adding the same thread twice lists it
			// twice.
			List<InterfaceClientThread> connections = null;
			try{
				connections = connectedClients.get(key);
			}catch(Exception e){
				logger.error(e.getMessage(), e);
			}
			
			if (connections == null){
				connections = new ArrayList<InterfaceClientThread>(0);
			}
			
			connections.add(interfaceClientThread);
			connectedClients.put(key, connections);
		}
	}	
	
	public static void removeClient(String key, InterfaceClientThread interfaceClientThread){
		
		// The connection count goes down even when the key or the thread is not found in the map.
		decConnections();
		
		synchronized (connectedClients) {
			List<InterfaceClientThread> connections = null;
			try{
				connections = connectedClients.get(key);
			}catch(Exception e){
				logger.error(e.getMessage(), e);
			}
			
			if (connections == null){
				try{
					connectedClients.remove(key);
				}catch(Exception ee){
					logger.error(ee.getMessage(), ee);				
				}
				return;
			}
			
			connections.remove(interfaceClientThread);
			
			// An empty list removes its key, so connectedClients only holds keys with at least one
			// connection and getConnectedClients counts live clients.
			if ( connections.size() <= 0){
				connectedClients.remove(key);
			} else {
				connectedClients.put(key, connections);
			}
		}
	}	
	
	public static long getMaxQueueLength(){
		// Highest recorded queue length across all connectors; 0 when there are no connectors.
		long maxQueueLength = 0;
		
		if (!envPool.isEmpty()){
			for(RPC_Connector rpc_Connector : extractAllConnectors(envPool)){
				if (rpc_Connector.getMaxQueueLength() > maxQueueLength){
					maxQueueLength = rpc_Connector.getMaxQueueLength();
				}
			}
		}
		
		return maxQueueLength;
	}
	

	public static long getCurrentQueueLength(){
		// Sum of the current queue lengths of all connectors in all environments.
		long totQueueLength = 0;
		
		if (!envPool.isEmpty()){
			for(RPC_Connector rpc_Connector : extractAllConnectors(envPool)){
				totQueueLength += rpc_Connector.getCurrentQueueLength();
			}
		}
		
		return totQueueLength;
	}
	
	public static String getConnectorsSnmpStatus(int flag){
		StringBuffer sb = new StringBuffer();
		
		// Flag 0 lists disabled connectors and flag 1 lists those waiting for a sync to finish;
		// any other flag adds none. Matches are written as "LIVE:POSAR/TEST:PEN/", and an empty
		// result becomes "NONE".
		boolean addFlag = false;
		if (!envPool.isEmpty()){
			Set<String> envs = envPool.keySet();
			for(String envPoolId : envs){
				Map<String, RPC_Connector> pools = envPool.get(envPoolId);
				Set<String> poolKeys = pools.keySet();
				for(String poolkey : poolKeys){
					RPC_Connector rpc_Connector = pools.get(poolkey);
					switch(flag){
						case 0:								// not enabled
							addFlag = !rpc_Connector.isEnabled();
							break;
						case 1:								// waiting for SYNC to finish
							addFlag = rpc_Connector.isWaitForSyncToFinish();
							break;
					}
					if (addFlag){
						sb.append(envPoolId + ":" + poolkey + "/");
					}
				}
			}			
		}
		if (sb.length() == 0){
			sb.append("NONE");
		}
		return sb.toString();
	}	
	
	public static String connectorStats(){
		return connectorStats("*", "*");
	}
	
	public static String getServerStat(){
		
		StringBuffer sb = new StringBuffer();
		sb.append("<server>");
		sb.append("<serverName>" + serverName + "</serverName>");
		sb.append("<tradingPartner>" + tradingPartner + "</tradingPartner>");
		sb.append("<active>" + active + "</active>");
		sb.append("<cache>" + cacheOveride + "</cache>");
		
		sb.append("</server>");
		return sb.toString();
	}
	
	/**
	 * Payload sent to each connector by testConnectors through doHP_XML_RPC.
	 */
	static volatile String pingData = 
		"<TQ-FUNCTION>PING</TQ-FUNCTION>" +
		"<CLASS_NAME>PING</CLASS_NAME>" +
		"<USER-ID>CONEXTORTEST</USER-ID>" +
		"<CLM_ACCOUNT>AMED</CLM_ACCOUNT>"				
		;	
	
	public static String testConnectors(String env, String testPoolID ){
		// "*" matches every environment or pool; otherwise matching is exact and case-sensitive
		// against upper-cased keys, so "live" matches nothing. With no environments the result is
		// just the empty connectorTest element.
		StringBuffer sb = new StringBuffer();
		
		sb.append("<connectorTest>");
		
		if (!envPool.isEmpty()) {
			sb.append(getServerStat());
			sb.append("<connectors>");
			Set<String> poolEnvIDs = envPool.keySet();
			for(String poolEnvID : poolEnvIDs){
				Map<String, RPC_Connector> pools = envPool.get(poolEnvID);
				Set<String> poolIds = pools.keySet();
				
				for(String poolId : poolIds){
					// we need to check if we must "test" ALL connectors or just one - setting poolID to * 
					// means test ALL connectors. If poolId = * then we must test ALL connectors for the given env 
					// or we must test the connector identified by the combination of env and poolId
					if (((testPoolID.equals("*")) || (testPoolID.equals(poolId))) && 
						((env.equals("*")) || (env.equals(poolEnvID)))){
						sb.append("<connector>");
						sb.append("<env>" + poolEnvID + 
										"</env>");
						sb.append("<id>" + poolId + 
										"</id>");
						
						RPC_Connector rpc_Connector = pools.get(poolId);
						sb.append("<hostDetails>" + rpc_Connector.hostDetails  + "</hostDetails>");
						TCPIPClient tcpipClient = null;
						try {
							// Each test opens its own client from the connector, records the
							// result in connectorTestSucceded, and closes the client in the
							// finally block whether the ping worked or not.
							tcpipClient = rpc_Connector.getConnectorInstance();
							String result = new String(tcpipClient.doHP_XML_RPC(pingData));
							sb.append("<status>success</status>");
							sb.append("<msg>" + result + "</msg>");
							
							rpc_Connector.connectorTestSucceded = true;
							logger.info("Successfully tested RPC Connector: env = " +  poolEnvID + ", pool = " + poolId + ", hostDetails = " + rpc_Connector.hostDetails);
						} catch (Exception e2) {
							logger.fatal("Failed to test RPC Connector: env = " +  poolEnvID + ", pool = " + poolId + ", hostDetails = " + rpc_Connector.hostDetails, e2);
							sb.append("<status>failed</status>");
							sb.append("<msg>" + e2.toString() + "</msg>");
							rpc_Connector.connectorTestSucceded = false;
						} finally {
							logger.info("Connector test closing tcpip client: " + rpc_Connector.hostDetails);
							
							if (tcpipClient != null)
								tcpipClient.closeUp();
							
							tcpipClient = null;
						}
										
						 
						sb.append("</connector>");
					}
				}
			}
			sb.append("</connectors>");
		}
		sb.append("</connectorTest>");
		
		return sb.toString();
	}	
	
	public static String connectorStats(String env, String connectorPoolID ){
		// Same "*" and exact-match filtering as testConnectors, but it appends each connector's
		// getStatus output instead of pinging it.
		StringBuffer sb = new StringBuffer();
		
		sb.append("<doc>");
		if (!envPool.isEmpty()) {
			sb.append(getServerStat());
			sb.append("<connectors>");
			Set<String> poolEnvIDs = envPool.keySet();
			for(String poolEnvID : poolEnvIDs){
				Map<String, RPC_Connector> pools = envPool.get(poolEnvID);
				Set<String> poolIds = pools.keySet();
				
				for(String poolId : poolIds){
					// we need to check if we must get stats for ALL connectors or just one - setting poolID to * 
					// means get stats for ALL connectors. If poolId = * then we must get stats for ALL connectors for the given env 
					// or we must get stats for the  connector identified by the combination of env and poolId
					if (((connectorPoolID.equals("*")) || (connectorPoolID.equals(poolId))) && 
						((env.equals("*")) || (env.equals(poolEnvID)))){
						sb.append("<connector>");
						sb.append("<env>" + poolEnvID + 
										"</env>");
						sb.append("<id>" + poolId + 
										"</id>");
						sb.append(pools.get(poolId).getStatus());
						sb.append("</connector>");
					}
				}
			}
			sb.append("</connectors>");
		}
		sb.append("</doc>");
		return sb.toString();
	}
	
	public static String connectorTrxStats(){
		// Lists getTrxStatus for every connector in every environment, without env or id elements.
		StringBuffer sb = new StringBuffer();
		
		sb.append("<doc>");
		if (!envPool.isEmpty()) {
			sb.append(getServerStat());
			sb.append("<connectors>");
			for(RPC_Connector connector : extractAllConnectors(envPool)){
				sb.append("<connector>");
				sb.append(connector.getTrxStatus());
				sb.append("</connector>");
			}
			sb.append("</connectors>");
		}
		sb.append("</doc>");
		return sb.toString();
	}
    
    
    public static String  getReportingMode(){
        // The first level enabled wins: debug, then info; anything stricter is reported
        // generically.
        if (logger.isDebugEnabled()){
            return "DEBUG";
        }
        
        if (logger.isInfoEnabled()){
            return "INFO";
        }
        
        // if non of the above  
        return "Warning or higher";
    }
	
	public static String listConnectedClients(boolean includeTrxHistory) {
		
		String root = "server-stats"; 
		StringBuffer sb = new StringBuffer(addXML_Header(root));
		sb.append("<server-name>"  + serverName  + "</server-name>");
		sb.append("<trading-partner>"  + tradingPartner  + "</trading-partner>");
		sb.append("<version>" + VERSION + "</version>");	
        sb.append("<serverReportingMode desc=\"error reporting mode\">"  + getReportingMode()  + "</serverReportingMode>");
		sb.append("<sendTrxDetailsToStatusMonitor desc=\"sendTrxDetailsToStatusMonitor\">"  + sendTrxDetailsToStatusMonitor  
				+  "</sendTrxDetailsToStatusMonitor>");
		sb.append("<cacheOveride>" + cacheOveride + "</cacheOveride>");
		
		sb.append("<distributedCachePort>"  + distributedCachePort  + "</distributedCachePort>");			
		sb.append("<distributedCacheEnabled>" + distributedCacheEnabled + "</distributedCacheEnabled>");
		sb.append("<distributedCacheIP>" + distributedCacheIP + "</distributedCacheIP>");	

		sb.append("<startDistributedCacheEnabled>" + startDistributedCacheEnabled + "</startDistributedCacheEnabled>");
		sb.append("<distributedCacheEntryTimeout>" + distributedCacheEntryTimeout + "</distributedCacheEntryTimeout>");
	
		sb.append("<active>" + active + "</active>");
		sb.append("<autoDisable>" + autoDisable + "</autoDisable>");
        
        sb.append("<useThreadPool>" + useThreadPool + "</useThreadPool>");
        
        // A size of -1 is shown as dynamic because it selects the cached executors.
        sb.append("<threadPoolSize>" + ((threadPoolSize == -1)?"dynamic":(threadPoolSize + "")) + "</threadPoolSize>");
        
		sb.append("<live-system>" + liveSystem + "</live-system>");
		sb.append("<server-port>" + port + "</server-port>");
		sb.append("<diagServerPortNumber>" + diagServerPortNumber + "</diagServerPortNumber>");
		sb.append("<snmp-agent-port>" + snmpPort + "</snmp-agent-port>");
		
		String allowRemoteCommands = (cmdPasswd == null)? "false" : "true";
		sb.append("<allowRemoteCommands>" + allowRemoteCommands + "</allowRemoteCommands>");
		sb.append("<trxSizeLimit>" + trxSizeLimit + "</trxSizeLimit>");
		sb.append("<trxOverSizeLimit>" + trxOverSizeLimit + "</trxOverSizeLimit>");
		
		sb.append("<trxAbortSizeLimit>" + trxAbortSizeLimit + "</trxAbortSizeLimit>");
		sb.append("<abortedTrxOnSize>" + abortedTrxOnSize  + "</abortedTrxOnSize>");
		
		sb.append("<maxRecordedQueueLength>" + getMaxQueueLength() + "</maxRecordedQueueLength>");
		sb.append("<maxQueueLengthAllowed>" + maxQueueLengthAllowed  + "</maxQueueLengthAllowed>");
		sb.append("<queueLengthExceededTrxCount>" + getQueueLengthExceededTrxCount()  + "</queueLengthExceededTrxCount>");
		
		sb.append("<maxClientsAllowed>" + maxClientsAllowed  + "</maxClientsAllowed>");
		sb.append("<maxClientsExceededTrxCount>" + getMaxClientsExceededTrxCount()  + "</maxClientsExceededTrxCount>");
		
		sb.append("<pingAndHandshakes>" + pingAndHandshakes  + "</pingAndHandshakes>");	
		
		sb.append("<total-transactions>" + transactions + "</total-transactions>");
		sb.append("<total-failed-transactions>" + failedTransactions + "</total-failed-transactions>");
		sb.append("<failedInputTransformTransactions>" + failedInputTransformTransactions + "</failedInputTransformTransactions>");
		sb.append("<failedOutputTransformTransactions>" + failedOutputTransformTransactions + "</failedOutputTransformTransactions>");
		
		sb.append("<claimTtransactions>" + claimTtransactions + "</claimTtransactions>");
		sb.append("<claimZeroPaymentTtransactions>" + claimZeroPaymentTtransactions + "</claimZeroPaymentTtransactions>");
		
		sb.append("<total-no-pool-object-available>" + failedConnections + "</total-no-pool-object-available>");
		sb.append("<noRPC_Connector-variable>" + noRPC_Connector + "</noRPC_Connector-variable>");
		sb.append("<syncExceptionsForSecondary>" + syncExceptionsForSecondary + "</syncExceptionsForSecondary>");
		sb.append("<total-generalExceptionCounter>" + generalExceptionCounter + "</total-generalExceptionCounter>");
		sb.append("<dead-pool-objects-removed>" + deadPoolObjectsRemoved + "</dead-pool-objects-removed>");
		sb.append("<synchronousTransactions>" + synchronousTransactions + "</synchronousTransactions>");
		
		sb.append("<startupDtg>" + startupDtg  + "</startupDtg>");
		
		sb.append("<useBufferedOutputStreamInPool>" + useBufferedOutputStreamInPool  + "</useBufferedOutputStreamInPool>");
		sb.append("<afterConnectorSleepTime>" + AFTER_CONNECTOR_SLEEP_TIME  + "</afterConnectorSleepTime>");
		sb.append("<autoTestConnectorsOnStartup>" + autoTestConnectorsOnStartup  + "</autoTestConnectorsOnStartup>");
		
		sb.append("<trxTailWatchServer>");
		if (tailWatchServer != null){
			sb.append(tailWatchServer.toXmlString());
		} else {
			sb.append("<tailWatchServer>NOT STARTED</tailWatchServer>");
		}
		sb.append("</trxTailWatchServer>");
		
		sb.append("<statusTailWatchServer>");
		if (diagTailWatchServer != null){
			sb.append(diagTailWatchServer.toXmlString());
		} else {
			sb.append("<tailWatchServer>NOT STARTED</tailWatchServer>");
		}
		sb.append("</statusTailWatchServer>");

		sb.append("<multicastDiagServer>");
		if (multicastDiagServer != null){
			sb.append(multicastDiagServer.toXmlString());
		} else {
			sb.append("<MulticastData>NOT STARTED</MulticastData>");
		}
		sb.append("</multicastDiagServer>");
		
		
		
		if (!envPool.isEmpty()) {
			Set<String> envPoolIds = envPool.keySet();
			for(String envPoolId : envPoolIds){
				sb.append("<rpc-pool>");
				Map<String, RPC_Connector> pool = envPool.get(envPoolId);
				Set<String> poolIds = pool.keySet();
				
				for(String poolId : poolIds){
					sb.append("<pool>");
					sb.append("<env>" + envPoolId + 
									"</env>");
					sb.append("<id>" + poolId + 
									"</id>");
					sb.append(pool.get(poolId).toXmlString(includeTrxHistory));
					sb.append("</pool>");
				}
				sb.append("</rpc-pool>");
			}
		}
		
		Set<String> clientIds = connectedClients.keySet();
		sb.append("<connected-clients>");
		// Iterating a synchronized map needs its lock; holding it also keeps addClient and
		// removeClient from changing lists during the loop.
		synchronized (connectedClients) {
			for(String clientId : clientIds){
				List<InterfaceClientThread> connections = connectedClients.get(clientId);
		
				sb.append("<client>");
				// Slashes in the client key are replaced by spaces before it is written as
				// ip-address.
				clientId = clientId.replace('/', ' ');
				sb.append("<ip-address>" + clientId + "</ip-address>");

				sb.append("<client-details>");
				for(InterfaceClientThread interfaceClientThread : connections){
							sb.append("<connection>");
					sb.append(interfaceClientThread.toXmlString());
							sb.append("</connection>");
				}
				sb.append("</client-details>");
				sb.append("</client>");
			}
		}
		sb.append("</connected-clients>");
		sb.append("<xrefs>");
		if (destinationXRef != null && destinationXRef.size() > 0){
			sb.append("<destinationXrefs>");
			// Keys are copied into a TreeSet, so the cross references are listed in sorted order.
			SortedSet<String> destinations = new TreeSet<String>(destinationXRef.keySet());
			for(String destination : destinations){
				DestinationXref dXref = destinationXRef.get(destination);
				sb.append("<destinationXref>");
				sb.append("<tradingPartner>" + dXref.tradingPartner + "</tradingPartner>");
				sb.append("<mhgEnv>" + dXref.mhgEnv + "</mhgEnv>");
				sb.append("<description>" + dXref.description + "</description>");
				sb.append("<functionMask>" + Long.toHexString(dXref.functionMask).toUpperCase() + 
						"</functionMask>");
				 
				sb.append("</destinationXref>");
			}
			sb.append("</destinationXrefs>");
		}
		if (transactionXRef != null && transactionXRef.size() > 0){
			sb.append("<transactionXRefs>");
			SortedSet<String> transactions = new TreeSet<String>(transactionXRef.keySet());
			for(String transaction: transactions){
				TransactionXref tXref = transactionXRef.get(transaction);
				sb.append("<transactionXRef>");
				sb.append("<tradingPartner>" + tXref.tradingPartner + "</tradingPartner>");
				sb.append("<mhgFunction>" + tXref.mhgFunction + "</mhgFunction>");
				sb.append("<description>" + tXref.description + "</description>");
				sb.append("<functionNo>" + Long.toHexString(tXref.functionNo).toUpperCase() + "</functionNo>");
			 
				sb.append("</transactionXRef>");
			}
			sb.append("</transactionXRefs>");
		}
		if (tqFunctionXRef != null && tqFunctionXRef.size() > 0){
			sb.append("<tqFunctionXRefs>");
			SortedSet<String> functions = new TreeSet<String>(tqFunctionXRef.keySet());
			for(String function: functions){
				Map.Entry<String, String> tqfuncs = tqFunctionXRef.get(function);
				sb.append("<tqFunctionXRef>");
				sb.append("<functionName>" + function + "</functionName>");
				sb.append("<poolID>" + tqfuncs.getKey() + "</poolID>");
				sb.append("<targetBean>" + tqfuncs.getValue() + "</targetBean>");
				sb.append("</tqFunctionXRef>");
			}
			sb.append("</tqFunctionXRefs>");
		}		
		
		sb.append("</xrefs>");
		
		sb.append(addXML_Footer(root));		
		
		return sb.toString();
	}
	
	public static synchronized String setActiveState(boolean state) {
		// Logged at error level so the change shows up under any threshold; returns the updated
		// server block.
		logger.error("Setting active state for server to: " + state);
		active = state;
		return getServerStat();
	}
	
	public static synchronized String setCacheOveride(boolean state) {
		// Logged at error level like setActiveState; the new value appears as cache in
		// getServerStat.
		logger.error("Setting cacheoveride for server to: " + state);
		cacheOveride = state;
		return getServerStat();
	}	
	
	
	
	public String disEnAblelocalConnectors(RPC_Connector rpc_Connector, boolean start) throws Exception{
    	
		// For each local connector listed on the given connector, applies the enable flag with the
		// passed value and concatenates the returned entry elements.
		StringBuffer sb = new StringBuffer();
		
		for(int i = 0; i < rpc_Connector.numberOfLocalConnectorsToManipulateOnSync ; i++ ){
    		RemoteConnectorOperation localConnectorOperation = rpc_Connector.localConnectorsToManipulateOnSync.get(i);
    		
    		sb.append(setBackupSyncStartFlagOrEnableFlag("enable", start, 
    				localConnectorOperation.remoteEnv, localConnectorOperation.remotePoolId));
    	}
    	
		return sb.toString();
    	
    }	
	
	public String releaseSinglePool(String env, String poolID) throws Exception{
    	// Looks up the connector by upper-cased keys, releases its remote resources and echoes env
    	// and pool in an entry element.
    	RPC_Connector rpc_Connector =  getRPC_Connector(env,poolID);
    	rpc_Connector.releaseRemoteResources();
    	
    	 StringBuffer sb = new StringBuffer();
 	    sb.append("<entry>");
 	    	sb.append("<env>" + env + "</env>");
 	    	sb.append("<poolID>" + poolID + "</poolID>");
 	    sb.append("</entry>");

     	return sb.toString();
    	
    }	   
    
    public String setBackupSyncStartFlagOrEnableFlag(String flag, boolean start, String env, String poolID) throws Exception{
		
		// "sync" (any case) sets waitForSyncToFinish to start and sets the listed local connectors
		// to the opposite: start=true disables them and start=false enables them again. "enable"
		// calls setEnable(start); any other flag throws before anything is written.
		RPC_Connector rpc_Connector =  getRPC_Connector(env,poolID);
		
		StringBuffer sb = new StringBuffer();
		if (flag.equalsIgnoreCase("sync")){
			if (start){
				rpc_Connector.setWaitForSyncToFinish(start);
				sb.append(disEnAblelocalConnectors(rpc_Connector, !start));
			} else {
				rpc_Connector.setWaitForSyncToFinish(start);
				sb.append(disEnAblelocalConnectors(rpc_Connector, !start));
			}
		} else if (flag.equalsIgnoreCase("enable")){
			rpc_Connector.setEnable(start);
		} else {
			throw new Exception("Unknown flagID: " + flag);
		}
		
		sb.append("<entry>");
			sb.append("<env>" + env + "</env>");
			sb.append("<poolID>" + poolID + "</poolID>");
			sb.append("<flag>" + flag + "</flag>");
			sb.append("<start>" + start + "</start>");
		sb.append("</entry>");
		
		return sb.toString();
	}
	
	public String setBackupSyncFlagOrEnableFlagForAll(String flag, boolean start) throws Exception{
		// Applies the flag to every connector in every environment; an exception from one stops
		// the rest and no partial XML is returned.
		StringBuffer sb = new StringBuffer("<entries>");
		
		if (!envPool.isEmpty()) {
			Set<String> envPoolIds = envPool.keySet();
			for(String envPoolId : envPoolIds){
				Map<String, RPC_Connector> pools = envPool.get(envPoolId);
				Set<String> poolIds = pools.keySet();
				for(String poolId : poolIds){					
					sb.append(setBackupSyncStartFlagOrEnableFlag( flag, start, envPoolId, poolId));
				}
			}			
		}
		sb.append("</entries>");
		return sb.toString();
	}
	
	public static void main(String args[]) throws Exception {
		try {
			// The constructor starts the accept thread, so main returns while the server keeps
			// running; startup errors go to standard output.
			new InterfaceClientServer(args);
		} catch (Exception e) {
			System.out.println(exceptionDetails(e));
			System.out.println("Error starting server " + args[0]);
		}
	}
	
	static String addXML_Header(String root){
		// Declares ISO-8859-1 in the header; addXML_Footer closes the same root element name.
		return "<?xml version='1.0' encoding='ISO-8859-1'?>" + "<" + root + ">";
	}

	static String addXML_Footer(String root){
		return "</" + root + ">";
	}
	
	/**
	 * Helper method to extract a collection of connectors
	 * from the environment pools 
	 * 
	 * @param envPool
	 * @return
	 */
	private static Collection<RPC_Connector> 
	    extractAllConnectors(final Map<String, Map<String, RPC_Connector>> envPool) {
		// Flattens every environment's pool map into one new list, so callers can walk all
		// connectors without nested loops.
		List<RPC_Connector> allConnectors = 
			new ArrayList<RPC_Connector>();
		Collection<Map<String, RPC_Connector>> pools = envPool.values();
		
		for(Map<String, RPC_Connector> pool : pools){
			allConnectors.addAll(pool.values());
		}
		
		return allConnectors;
	}
	
		
	public static String exceptionDetails(Exception e){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The PrintWriter auto-flushes on each println that printStackTrace issues, so the byte
		// stream holds the whole trace, which is decoded with the platform charset.
		PrintWriter pw = new PrintWriter(baos, true);
		e.printStackTrace(pw);

		return baos.toString();
	}
	
	public static String throwableDetails(Throwable e){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintWriter pw = new PrintWriter(baos, true);
		e.printStackTrace(pw);

		return baos.toString();
	}
	
	public static void redirectSystemOut(String fileName) {
		// "default" in any case leaves the streams alone. Otherwise the file is opened without
		// append, so it is truncated, and a failure to open it is only logged.
		if (fileName.toLowerCase().equals("default")) {
			return;
		}
		try {
			System.out.println("Redirecting system output and errors to: " + fileName);
			systemOut = new  PrintStream(new BufferedOutputStream(new FileOutputStream(fileName)), true);
			System.setOut(systemOut);
			System.setErr(systemOut);
		} catch(Exception e){
			logger.error(exceptionDetails(e), e);
		}
	}
	
	/**
	 * Helper method that reads an XML file into a JDOM Document
	 * 
	 * @param fileName
	 * @return
	 * @throws Exception
	 */
	private Document readXMLFile(String fileName) throws Exception{
		// Builds a document from the file name or path through SAX; parse and IO errors go to the
		// caller.
		SAXBuilder builder = new SAXBuilder();
		return builder.build(fileName);
	}
	
	private Integer getAttribute(
			Attribute attribute,
			Integer defaultValue) {
		try {
			// A missing attribute returns the default; a value that is not an integer is logged
			// and also returns it, for example "abc" with default 500 gives 500.
			return attribute == null
					? defaultValue
					: attribute.getIntValue();
		} catch (DataConversionException e) {
			logger.info(
					"Could not parse attribute: "
							+ attribute.getName()
							+ " with value " + attribute.getValue()
							+ "using default "
							+ defaultValue);
			return defaultValue;
		}
	}
	
	private String getAttribute(
			Attribute attribute,
			String defaultValue) {
		// Returns the attribute text unchanged, or the default when the attribute is absent.
		return attribute == null
				? defaultValue
				: attribute.getValue();
	}
	
	private Boolean getAttribute(
			Attribute attribute,
			Boolean defaultValue) {
		try {
			// Text that JDOM cannot read as a boolean is logged and the default is returned, just
			// as when the attribute is absent.
			return attribute == null
					? defaultValue
					: attribute.getBooleanValue();
		} catch (DataConversionException e) {
			logger.info(
					"Could not parse attribute: "
							+ attribute.getName()
							+ " with value " + attribute.getValue()
							+ "using default "
							+ defaultValue);
			return defaultValue;
		}
	}
	private void startLogger() throws Exception {
		try {
			 // The logger class needs a public constructor taking one String, which receives the
			 // config file name; every failure is caught here, so the caller's catch is reached
			 // only from its own lookups.
			 Class              log = Class.forName( loggerClassName);
			 Class[]      args  = { String.class };
			 Object[]     parms = { configFileName };
			 Constructor  ctor  = log.getConstructor( args );
			
			 interfacelogger = (InterfaceLogger) ctor.newInstance( parms );
			interfacelogger.start();
      
			logger.info("Starting interfacelogger");
		}
		catch ( Exception e )
		  {
			e.printStackTrace();
		    logger.info("#### Logging Server not Started " + e.toString());	    
		  }
	}
}

/*
 * Keeps a bounded pool of TCPIPClient connections to one server and port, counted in
 * currentConnections. The connector class is named in configuration and built by reflection
 * through its (String, Integer, Long, List) constructor. pop hands out an idle open connection if
 * there is one. Otherwise it creates a new one while the count is below maxConnections, or sleeps
 * and retries until its timeout; closed connections found on the stack are closed and uncounted by
 * error. Every count change made through setCurrentConnections also tracks the peak and streams
 * the new count to the diagnostics server.
 */
package MelvaRo.TcpPool;

import MelvaRo.InterfaceClient.InterfaceClientServer;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class TcpipPool extends Pool implements IForceReleasingPool
{
  static final Logger logger = Logger.getLogger(TcpipPool.class);
  /**
   * Upper bound on counted connections, checked under the pool's lock in createConnection.
   */
  private final int maxConnections;
  private AtomicInteger currentConnections;
  /**
   * Highest count seen so far, reported by toString.
   */
  long maxPoolConnections = 0;
  String configFile = "logConfigfile.lcf";
  String server = null;
  long autoTimeout = 300000;
  /**
   * Read timeout applied to each new connection; the constructor sets it from autoTimeout.
   */
  public int SO_TIMEOUT = 300000;
  private PoolConnectionReleaseMonitor connectionReleaseMonitor;


  Integer port = null;
  Long connectionTimeout = null;
  List<String> additionalArguments = null;
  String connectorImplementationClassName = null;
  Constructor<?> connectorImplementationConstructor = null;
  public long deadPoolObjectsRemoved = 0;
  public String envName = null;
  public String poolName = null;
  public TcpipPool(String server, int port, int maxConnections, 
      long connectionTimeout, String connectorImplementationClassName, List<String> additionalArguments, long autoTimeout)
      throws Exception
  {
    currentConnections = new AtomicInteger(0);
    this.maxConnections = maxConnections;
    this.server = server;
    this.port = new Integer(port);
    this.connectionTimeout = new Long(connectionTimeout);
    this.connectorImplementationClassName = connectorImplementationClassName;
    this.additionalArguments = additionalArguments;
    this.autoTimeout = autoTimeout;
    this.SO_TIMEOUT=(int)autoTimeout;
    
    logger.error("TCP/IP pool instantiated using class name "+this.connectorImplementationClassName);
    // Looked up once here, so a missing class or constructor makes pool construction fail rather
    // than the first pop.
    connectorImplementationConstructor = getConnectorConstructor();
    connectionReleaseMonitor = new PoolConnectionReleaseMonitor(this);
  }

  @SuppressWarnings("rawtypes")
private Constructor<?> getConnectorConstructor() throws Exception
  {
    Class<?> cls = Class.forName( connectorImplementationClassName );
    Class[] argumentsTypes = { String.class, Integer.class, Long.class, List.class };
    return cls.getConstructor(argumentsTypes);
  }

  
  /**
   * The reflected constructor connects and starts the reader thread; the result must be a
   * TCPIPClient or the cast throws ClassCastException.
   */
  protected TCPIPClient getConnectorInstance() throws Exception
  {
    Object[] arguments = { server, port, connectionTimeout, additionalArguments };
    
    return (TCPIPClient)connectorImplementationConstructor.newInstance(arguments);
  }

  /**
   * timeOut is in ms; each pass that finds nothing sleeps 100 ms, so a 1000 ms timeout makes about
   * ten passes. A connection failure in createConnection propagates at once as PoolException and
   * is not retried. An interrupt during the sleep ends the wait and falls through to the same
   * failure exception as a timeout.
   */
  public Object pop(long timeOut) throws Exception
  {
    Object conn = null;
    long startTime = System.currentTimeMillis();
    long maxTimeToWait = startTime + timeOut;
    
    setQueueLength(1); // another thread waits on the pool
    try {
    do
    {
      boolean stackEntryAvailable = true;
      // Drains the stack until an open connection turns up or the stack is empty; each closed one
      // is uncounted and closed.
      do
      {
        conn = tryPop();
        if (conn != null)
        {
          TCPIPClient tcpipClient = (TCPIPClient)conn;
          if (!tcpipClient.isOpen)
          {
            this.incDeadPoolObjectsRemoved();
            logger.info("Dead connection in pool: "+tcpipClient.server+":"+tcpipClient.port);
            error(tcpipClient);
            tcpipClient = null;
            conn = null;
          }
        }
        else
        {
          stackEntryAvailable = false;
        }
      }
      while(conn == null && stackEntryAvailable);
      
      if(conn != null)
      {
        ((TCPIPClient)conn).queueLength = queueLength - 1; // waiting threads left behind
        return conn; // got connection do work
      }
      
      if (currentConnections.get() < maxConnections)
      {
        conn = createConnection(); // creates connection with count++
        if (null != conn)
        {
          ((TCPIPClient)conn).queueLength = queueLength - 1; // waiting threads left behind
          return conn; // got connection do work
        }
      }
      
      try
      {
        Thread.sleep(100);
      }
      catch (InterruptedException e)
      {
        logger.error(e.getMessage(),e);
        Thread.currentThread().interrupt(); // keep the interrupt and stop waiting
        break;
      }
    }
    while (System.currentTimeMillis() < maxTimeToWait);
    } finally {
      setQueueLength(-1); // this thread no longer waits on the pool
    }
    
    long timeWaited = System.currentTimeMillis() - startTime;
    String dStr = "Failed to obtain a pool connection from server in "+timeWaited+" ms - "+this.server+":"+
                  this.envName+":"+this.poolName+", connection count = "+currentConnections;
    
    logger.fatal(dStr);
    
    this.connectionReleaseMonitor.incrementPooledConnectionRetrievalFailure();
    throw new Exception(dStr);
  }

  /**
   * Applies delta and raises maxPoolConnections if the new count exceeds it; a delta of 0 changes
   * nothing and streams nothing.
   */
  private void setCurrentConnections(int delta)
  {
    currentConnections.addAndGet(delta);
    
    if (currentConnections.get() > maxPoolConnections)
    {
      maxPoolConnections = currentConnections.get();
    }
    
    if (delta != 0)
    {
      TaggedTextUtility.streamCurrentConnectionsStatus(this.envName, this.poolName, currentConnections.get());
    }
  }
  
  private Object createConnection() throws Exception
  {
    TCPIPClient tcpipClient = null;    
    logger.info("Creating Connector Class: "+connectorImplementationClassName);      
    try
    {
      synchronized (this) { // check and count as one step, so no more than maxConnections get created
        if (currentConnections.get() >= maxConnections) return null;
        setCurrentConnections(1);
      }
      // The count was raised before connecting, so the catch below lowers it again if the
      // connection cannot be made.
      tcpipClient = getConnectorInstance();
      if (tcpipClient == null)
        throw new Exception("getConnectorInstance() returned a dead socket");            

      tcpipClient.setSoTimeout(SO_TIMEOUT);  
      
      logger.debug("Increasing currentConnections "+currentConnections);      
      return tcpipClient;
    }
    catch (Exception e)
    {
      setCurrentConnections(-1);       
      logger.fatal(InterfaceClientServer.exceptionDetails(e), e);
      String dStr = "-----------Failed to connect to " + server+" on port " + port 
      + "\n" + InterfaceClientServer.exceptionDetails(e); 
      logger.fatal(dStr);
      throw new PoolException(dStr);
    }
  }

  /**
   * Uncounts and closes one connection; each step has its own try, so a failure in one still lets
   * the other run.
   */
  void error(TCPIPClient tcpipClient)
  {
    try
    {
      setCurrentConnections(-1);            
      logger.debug("Decreasing currentConnections = "+currentConnections);     
    }
    catch (Exception de)
    {
      logger.error(de.getMessage(), de);
    }
    
    try
    {
      tcpipClient.closeUp();
    }
    catch (Exception de)
    {
      logger.error(de.getMessage(), de);
    }
    
    tcpipClient = null;
  }

  /**
   * Closes every idle connection and returns how many it closed, then sets the count to 0, which
   * also drops connections currently handed out from the count.
   */
  public int releasePool()
  {
    TCPIPClient tcpipClient = null;
    int count = 0;
    
    while ((tcpipClient = (TCPIPClient)super.tryPop()) != null)
    {
      error(tcpipClient);
      count++;
    }
    
    currentConnections.set(0);
    return count;
  }
  
  public void incDeadPoolObjectsRemoved()
  {
    this.deadPoolObjectsRemoved++;
    InterfaceClientServer.incDeadPoolObjectsRemoved();
  }



  /**
   * Builds an XML-like status fragment from the counters; availablePoolObjects is the number of
   * idle connections on the stack.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();

    sb.append("<server>" + server + "</server>");
    sb.append("<port>" + port + "</port>");
    sb.append("<activePoolConnections>" + currentConnections + "</activePoolConnections>");
    
    sb.append("<availablePoolObjects>" + size() + "</availablePoolObjects>");
    sb.append("<maxPoolConnections>" + this.maxPoolConnections + "</maxPoolConnections>");    
    sb.append("<queueLength>" + queueLength + "</queueLength>");
    sb.append("<SO-TIMEOUT>" + SO_TIMEOUT + "</SO-TIMEOUT>");
    sb.append("<dead-pool-objects-removed>" + deadPoolObjectsRemoved+ "</dead-pool-objects-removed>");

    return (sb.toString());
  }
  
  public String getName()
  {
    return(this.envName+":"+this.poolName);    
  }
  
  public int getMaxNrConnections()
  {
    return this.maxConnections;
  }
  
  public int getAvailableConnections()
  {
    // Counts slots not yet taken by counted connections, not idle connections waiting on the
    // stack.
    return (this.maxConnections - currentConnections.get());
  }
  
  public int getUsedConnections()
  {
    return currentConnections.get();
  }  
  
  /**
   * Lowers the count without updating the peak or streaming the new value, unlike
   * setCurrentConnections.
   */
  public void notifyConnectionTrashed()
  {    
    currentConnections.decrementAndGet();
  }
}

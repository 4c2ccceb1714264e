package MelvaRo.TcpPool;

import java.lang.management.ManagementFactory;

import javax.management.InstanceNotFoundException;
import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

/**
 * Monitors invocations from interface endpoints to a pool of connections.
 * When failed retrievals from a pool of connections reach the maximum
 * number of connections for the pool, this class implements the process
 * for releasing the pool. An MXBean is provided for managing the behavior
 * of this class.
 */
public class PoolConnectionReleaseMonitor {

  /**
   * Number of times the process of retrieving a client
   * from the pool has failed for the associated pool.
   *
   * Each time an attempt to retrieve a client from the
   * pool has failed, this counter's value is incremented.
   * If the value of this counter reaches the number of
   * allowed connections configured for the pool, all
   * the connections are released.
   */
  private int connectionRetrievalFailure;

  /**
   * Timer used to prevent the pool of connections from
   * being released more than once within a given interval.
   *
   * When this timer expires the operation of releasing
   * the pooled connections may be retried.
   */
  private PoolConnectionReleaseMonitorTimer timer;

  /**
   * Instance of pool being monitored.
   */
  private IForceReleasingPool pool;

  /**
   * Name associated with the MBean managing the behavior of this class.
   */
  protected static final String MBEAN_NAME =
      "MelvaRo.TcpPool:type=" +
          PoolConnectionReleaseMonitorManager.class.getSimpleName();

  /**
   * Initializes an instance of PoolConnectionReleaseMonitor associated
   * with a specific pool of connections.
   *
   * @param pool instance of pool of connections being monitored
   */
  public PoolConnectionReleaseMonitor(IForceReleasingPool pool) {
    // registerMBean repeats this check under the class lock.
    if (!POOL_CONNECTION_RELEASE_MONITORING_INITIALIZED) {
      registerMBean();
    }
    this.pool = pool;
  }

  /**
   * Predicate returning the state of the timer.
   *
   * @return returns true if the timer is in effect, false otherwise
   */
  protected synchronized boolean isTimerInEffect() {

    /*
     * The timer is in effect if it exists and is not expired.
     */
    return timer != null && !timer.isExpired();
  }

  /**
   * Releases all the connections in a pool of connections.
   */
  protected synchronized void releasePooledConnections() {

    /*
     * Obtain a reference to the manager MXBean to discern the behavior of
     * pooled connection release monitoring.
     */
    if (!getPoolConnectionReleaseManagerMXBean().isPoolConnectionReleaseMonitoringEnabled()) {

      // With monitoring off the monitor keeps no counter or timer, so re-enabling starts from
      // zero.
      reset();

      LOG.info(
          String.format("PoolConnectionReleaseMonitoring has been disabled. ") +
              String.format("Pool connection-release operation has been ") +
              String.format("prevented for pool \"%s\".", pool.getName()));
      reset();
      return;
    }

    /*
     * While a timer is in effect, the pool is not released again.
     */
    if (isTimerInEffect()) {
      // While the timer runs, repeated calls only log; nothing is released and the counter is left
      // as is.
      LOG.error(
          String.format("A timer is in effect for pool:\"%s\". ", pool.getName()) +
              String.format("Pool connection-release operation has been stayed ") +
              String.format("until the timer has expired in") +
              String.format("%d milliseconds.", timer.getRemainingTime()));
      return;
    }

    //start a new timer for this release
    timer = new PoolConnectionReleaseMonitorTimer();

    //the pool returns the number of connections it released
    int nrConnectionsReleased = pool.releasePool();
    // Failures counted before this release no longer count toward the next one.
    connectionRetrievalFailure = 0;

    LOG.error(
        String.format("Pooled connection release monitoring has instructed ") +
            String.format("the pool \"%s\" to release all pooled ", pool.getName()) +
            String.format("connections. %d pooled connections were released. ", nrConnectionsReleased) +
            String.format("The pool reported %d available connections ", pool.getAvailableConnections()) +
            String.format("and %d connections in use.", pool.getUsedConnections()));
  }

  /**
   * Clears the timer and the failure counter.
   */
  protected synchronized void reset() {
    timer = null;
    connectionRetrievalFailure = 0;
  }

  /**
   * Increments the failure counter upon a pooled connection retrieval operation
   * failing.
   *
   * @return	the current value of the pooled connection retrieval failure counter
   */
  protected synchronized int incrementPooledConnectionRetrievalFailure() {

    // When monitoring is off, failures are not counted and the state is cleared.
    if (!getPoolConnectionReleaseManagerMXBean().isPoolConnectionReleaseMonitoringEnabled()) {

      reset();

      LOG.info(
          String.format("Pool connection retrieval error incrementing for pool ") +
              String.format("\"%s\" has been suppressed since, ", pool.getName()) +
              String.format("PoolConnectionReleaseMonitoring has been disabled."));
      reset();

      // MAX_VALUE marks the disabled case so callers can tell it from a real count.
      return Integer.MAX_VALUE;
    }

    if (isTimerInEffect()) {
      LOG.error(
          String.format("A timer is in effect for pool:\"%s\". ", pool.getName()) +
              String.format("Pool connection retrieval error incrementing has been ") +
              String.format("stayed until the timer has expired in ") +
              String.format("%d milliseconds.", timer.getRemainingTime()));

      // MIN_VALUE marks a failure ignored while the timer runs.
      return Integer.MIN_VALUE;
    }

    // Pre-increment: with a maximum of 5, the fifth failure triggers the release, which resets the
    // counter, so this call returns 0.
    if (pool.getMaxNrConnections() <= ++connectionRetrievalFailure) {
      releasePooledConnections();
    }

    return connectionRetrievalFailure;
  }

  /**
   * Flag indicating whether the MBean managing this class has been registered.
   */
  private static boolean POOL_CONNECTION_RELEASE_MONITORING_INITIALIZED = false;

  /**
   * This function is used to ensure that only one JVM MBean is created for managing
   * the behavior of this class.
   */
  protected static synchronized void registerMBean() {

    // The flag is set only after a successful registration, so a failed attempt is tried again by
    // the next monitor built.
    if (POOL_CONNECTION_RELEASE_MONITORING_INITIALIZED) {
      return;
    }

    PoolConnectionReleaseMonitorManagerMXBean mbean = new PoolConnectionReleaseMonitorManager();
    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    try {
      ObjectName name = new ObjectName(MBEAN_NAME);
      // Throws if the name is already registered in this server; the flag then stays false and the
      // error is logged.
      server.registerMBean(mbean, name);
      POOL_CONNECTION_RELEASE_MONITORING_INITIALIZED = true;
    } catch (Exception fatal) {
      LOG.fatal("Failed to register PoolConnectionReleaseMonitoring MBean.", fatal);
    }
  }

  /**
   * Retrieves an MBean proxy for managing the behavior of this class.
   *
   * @return	an MBean proxy for managing the behavior of this class
   */
  protected static PoolConnectionReleaseMonitorManagerMXBean getPoolConnectionReleaseManagerMXBean() {

    // Looked up on every call, so changes made through JMX take effect at the next check.
    MBeanServer server = ManagementFactory.getPlatformMBeanServer();

    /*
     * The MBean reference is retrieved using a proxy
     */
    PoolConnectionReleaseMonitorManagerMXBean bean = null;
    try {
      ObjectName objectName = new ObjectName(MBEAN_NAME);
      if (!server.isRegistered(objectName)) // a proxy is made for any name; its calls would fail later
        throw new InstanceNotFoundException(MBEAN_NAME);
      bean = JMX.newMBeanProxy(server, objectName, PoolConnectionReleaseMonitorManagerMXBean.class);
    } catch (Exception fatal) {
      /*
       * A problem was encountered in retrieving the MXBean.
       * Manually instantiate one as a second line of defense.
       */
      LOG.fatal(String.format("Failed to retrieve MXBean with name %s", MBEAN_NAME), fatal);
      // This fallback reads the system properties afresh and is not shared, so setters called on
      // it affect nothing later.
      bean = new PoolConnectionReleaseMonitorManager();
    }

    return bean;
  }

  private static final Logger LOG =
      Logger.getLogger(PoolConnectionReleaseMonitor.class);

  /**
   * Registers the MBean and keeps the JVM running.
   *
   * @param args	the arguments passed to the program
   */
  public static void main(String... args) {

    registerMBean();

    while (true) {
    }
  }
}

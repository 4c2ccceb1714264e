package MelvaRo.TcpPool;

import org.apache.log4j.Logger;

/**
 * Settings start from system properties when built and can then be changed through JMX.
 */
public class PoolConnectionReleaseMonitorManager implements PoolConnectionReleaseMonitorManagerMXBean {

  private long poolConnectionReleaseMonitoringTimeout;
  private boolean poolConnectionReleaseMonitoringEnabled;

  /**
   * A system property key name containing a flag as to whether or not to enable or disable pooled connection release monitoring.
   */
  public static final String ENABLED_SYSTEM_PROPERTY =
      "PoolConnectionReleaseMonitoring.ENABLED";

  /**
   * A system property key name containing the timeout of pooled connection release monitoring.
   */
  public static final String TIMEOUT_SYSTEM_PROPERTY =
      "PoolConnectionReleaseMonitoring.TIMEOUT";

  public PoolConnectionReleaseMonitorManager() {

	    // An absent property enables monitoring; any value other than "true", case ignored,
	    // disables it.
	    this.poolConnectionReleaseMonitoringEnabled =
      Boolean.parseBoolean(System.getProperty(ENABLED_SYSTEM_PROPERTY, Boolean.TRUE.toString()));

    /*
     * The default value for the timeout is 60 seconds.
     */
    String timeoutStr = System.getProperty(TIMEOUT_SYSTEM_PROPERTY, "60000");
    try {
      // A value that is not a whole number falls back to 60000 ms; zero or a negative value makes
      // each timer expire at once.
      poolConnectionReleaseMonitoringTimeout = Long.parseLong(timeoutStr);
    }catch (NumberFormatException nfe) {
      LOG.error(
          String.format("Failed to parse value %s for timeout.", timeoutStr));

      poolConnectionReleaseMonitoringTimeout = 60000;
    }
  }

  /**
   * Returns the current timeout for controlling pool
   * connection release monitoring.
   */
  @Override
  public long getPoolConnectionReleaseMonitoringTimeout() {
    return poolConnectionReleaseMonitoringTimeout;
  }

  /**
   * Sets the timeout for controlling pool connection
   * release monitoring.
   */
  @Override
  public void setPoolConnectionReleaseMonitoringTimeout(
      long poolConnectionReleaseMonitoringTimeout) {
    // Only timers started after this call use the new value; a running timer keeps its duration.
    this.poolConnectionReleaseMonitoringTimeout =
        poolConnectionReleaseMonitoringTimeout;

    LOG.error(
        String.format("PoolConnectionReleaseMonitoringTimeout is set to %d.",
            poolConnectionReleaseMonitoringTimeout));
  }

  /**
   * Returns true if pool connection release monitoring is enabled,
   * false otherwise.
   */
  @Override
  public boolean isPoolConnectionReleaseMonitoringEnabled() {
    return poolConnectionReleaseMonitoringEnabled;
  }


  /**
   * Enables or disables pool connection release monitoring.
   *
   * @param poolConnectionReleaseMonitoringEnabled flag which represents the desire to
   *        enable or disable monitoring.
   */
  @Override
  public void setPoolConnectionReleaseMonitoringEnabled(
      boolean poolConnectionReleaseMonitoringEnabled) {

    this.poolConnectionReleaseMonitoringEnabled =
        poolConnectionReleaseMonitoringEnabled;

    LOG.error(
        String.format(
            "PoolConnectionReleaseMonitoring is %sabled",
            this.poolConnectionReleaseMonitoringEnabled ? "en" : "dis"));
  }

  private static final Logger LOG =
      Logger.getLogger(PoolConnectionReleaseMonitor.class);
}

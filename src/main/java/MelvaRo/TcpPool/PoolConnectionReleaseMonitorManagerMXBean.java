package MelvaRo.TcpPool;

/**
 * Exposed under PoolConnectionReleaseMonitor.MBEAN_NAME; the name ending in MXBean makes the
 * platform server treat the implementation as an MXBean.
 */
public interface PoolConnectionReleaseMonitorManagerMXBean {

  /**
   * Returns the current timeout for controlling pool
   * connection release monitoring.
   */
  public long getPoolConnectionReleaseMonitoringTimeout();

  /**
   * Sets the timeout for controlling pool connection
   * release monitoring.
   */
  public void setPoolConnectionReleaseMonitoringTimeout(long poolConnectionReleaseMonitoringTimeout);

  /**
   * Returns true if pool connection release monitoring is enabled,
   * false otherwise.
   */
  public boolean isPoolConnectionReleaseMonitoringEnabled();

  /**
   * Enables or disables pool connection release monitoring.
   *
   * @param poolConnectionReleaseMonitoringEnabled flag which represents the desire to
   *        enable or disable monitoring.
   */
  public void setPoolConnectionReleaseMonitoringEnabled(boolean poolConnectionReleaseMonitoringEnabled);
}

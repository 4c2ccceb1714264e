package MelvaRo.TcpPool;

/**
 * Class for timing the interval within which a pool of connections cannot
 * be released more than once.
 */
class PoolConnectionReleaseMonitorTimer {

  /**
   * Start time in milliseconds for this timer.
   */
  private long startTime;

  /**
   * The duration of this timer.
   */
  private long duration;

  /**
   * Initializes a timer to ensure that the timer's duration correctly
   * represents the configured pool connection release monitoring duration.
   */
  protected PoolConnectionReleaseMonitorTimer() {

    // The duration is read once here; later timeout changes do not affect this timer.
    startTime = System.currentTimeMillis();

    duration = getConfiguredDuration();
  }

  /**
   * Timer predicate indicating the expiration condition of the timer.
   *
   * @return true if the timer has expired, false otherwise.
   */
  protected boolean isExpired() {
    // Strictly greater: with a duration of 60000 the timer is still in effect at exactly 60000 ms.
    return ((System.currentTimeMillis() - startTime) > duration);
  }

  /**
   * @return the remaining time in milliseconds of this timer before the timer is expired.
   */
  protected long getRemainingTime() {
    // Goes negative once expired, e.g. -5 at 60005 ms.
    return duration - (System.currentTimeMillis() - startTime);
  }

  /**
   * @return the duration of this timer in milliseconds.
   */
  protected long getDuration() {
    return duration;
  }

  /**
   * @return the configured duration of this timer in milliseconds.
   */
  protected static long getConfiguredDuration() {
    PoolConnectionReleaseMonitorManagerMXBean bean = PoolConnectionReleaseMonitor.getPoolConnectionReleaseManagerMXBean();
    return  bean.getPoolConnectionReleaseMonitoringTimeout();
  }
}

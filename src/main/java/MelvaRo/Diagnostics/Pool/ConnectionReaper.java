package MelvaRo.Diagnostics.Pool;

/**
 * Closes the pool's connections that have been idle longer than the timeout, every delay ms.
 */
public class ConnectionReaper extends Thread {
	private final JDCConnectionPool pool;
	private final long delay;
	private final long timeout;

	public ConnectionReaper(JDCConnectionPool pool, long delay, long timeout) {
		this.pool = pool;
		this.delay = delay;
		this.timeout = timeout;
		setDaemon(true);
	}

	@Override
	public void run() {
		while (true) {
			try {
				sleep(delay);
			} catch (InterruptedException e) {
				return;
			}
			pool.reapConnections(timeout);
		}
	}
}

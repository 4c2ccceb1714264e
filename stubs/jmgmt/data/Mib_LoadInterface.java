/*
 * Replacement for the jmgmt SNMP agent library (not on any registry): a MIB object whose
 * subclass samples a counter once a minute (getData writes data[historyIndex++]); result
 * holds the counts of the last 1/5/15/60 minutes, "n1/n5/n15/n60".
 */
package jmgmt.data;

import java.util.Timer;
import java.util.TimerTask;

public abstract class Mib_LoadInterface extends Mib_Interface {

	public static final int MAX_HISTORY = 60;
	/** Time between two samples; a test may shorten it before the agent starts. */
	public static volatile long samplePeriod = 60000;
	static final Timer timer = new Timer("MIB sampler", true);

	protected long[] data = new long[MAX_HISTORY];
	protected int historyIndex = 0;
	protected String result = "0/0/0/0";
	int samples = 0;

	/** Called by the agent once the object is built: samples now and then every samplePeriod. */
	public void startSampling() {
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				sample();
			}
		}, 0, samplePeriod);
	}

	public abstract void getData();

	synchronized void sample() {
		getData();
		historyIndex %= MAX_HISTORY;
		samples = Math.min(samples + 1, MAX_HISTORY);
		result = value(1) + "/" + value(5) + "/" + value(15) + "/" + value(60);
	}

	/** The result's figure for the last minutes: here the count. */
	long value(int minutes) {
		return delta(data, minutes);
	}

	/** Growth of a sampled counter over the last minutes (as far back as there are samples). */
	long delta(long[] values, int minutes) {
		int last = (historyIndex + MAX_HISTORY - 1) % MAX_HISTORY;
		int back = Math.min(minutes, samples - 1);
		return values[last] - values[(last + MAX_HISTORY - back) % MAX_HISTORY];
	}
}

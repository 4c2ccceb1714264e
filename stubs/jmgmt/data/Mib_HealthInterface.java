/*
 * Replacement for the jmgmt SNMP agent library (not on any registry): a MIB object whose
 * subclass samples a success and a failure counter once a minute (getData writes
 * successData/failedData[historyIndex++]); result holds the success percentage of the
 * last 1/5/15/60 minutes, "h1/h5/h15/h60" (100 where nothing happened).
 */
package jmgmt.data;

public abstract class Mib_HealthInterface extends Mib_LoadInterface {

	protected long[] successData = new long[MAX_HISTORY];
	protected long[] failedData = new long[MAX_HISTORY];

	@Override
	long value(int minutes) {
		long success = delta(successData, minutes);
		long failed = delta(failedData, minutes);
		long total = success + failed;
		return total == 0 ? 100 : (long) (100 - ((double) failed / (double) total * 100));
	}
}

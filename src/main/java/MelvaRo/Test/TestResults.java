/*
 * Holds an array of timings, an error count and total data size.
 */
package MelvaRo.Test;

class TestResults {
	long[] timingInfo = null;
	long errCounter = 0L;
	double totalDataSize = 0.0;
}

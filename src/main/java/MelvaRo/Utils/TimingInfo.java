/*
 * Collects transaction times under the instance lock. It keeps a running minimum, maximum, total
 * and average over every call, plus a 1000-slot ring of the latest times. toXmlString first
 * recomputes the min, max, sum and average of the ring through calcTimes and then writes both sets
 * as tagged lines.
 */
package MelvaRo.Utils;

public class TimingInfo {
    long runningMinTime = Long.MAX_VALUE;
    long runningMaxTime = Long.MIN_VALUE;
    long runningAverage = 0;
    long runningTotal = 0;
    long runningCount = 0;
    static final int MAX_HISTORY = 1000;
    long[] trxHistory = new long[MAX_HISTORY];
    int historyIndex = 0;
    boolean histWrapped = false;
    public long trxMin = Long.MAX_VALUE;
    public long trxMax = Long.MIN_VALUE;
    public long trxAvg = -1;
    public long dTrxLong = -1;

    public synchronized void calcTimes() {
        int vals = -1;

        trxMin = Long.MAX_VALUE;
        trxMax = Long.MIN_VALUE;
        dTrxLong = 0;

        // With no samples yet vals is 1, so slot 0 (still 0) is read and the division below never
        // divides by zero, giving min, max and average of 0.
        vals = histWrapped ? MAX_HISTORY : Math.max(historyIndex, 1);
        for (int i = 0; i < vals; i++) {
            if (trxHistory[i] < trxMin) {
                trxMin = trxHistory[i];
            }
            if (trxHistory[i] > trxMax) {
                trxMax = trxHistory[i];
            }
            dTrxLong = dTrxLong + trxHistory[i];
        }
        trxAvg = dTrxLong / vals;
    }

    public synchronized void setTimes(long time) {
        // The wrap check comes before the write, so the index reaches 1000 after the 1000th time
        // and slot 0 is overwritten by the 1001st.
        if (historyIndex == MAX_HISTORY) {
            historyIndex = 0;
            histWrapped = true;
        }
        trxHistory[historyIndex++] = time;

        if (time < runningMinTime) {
            runningMinTime = time;
        }
        if (time > runningMaxTime) {
            runningMaxTime = time;
        }
        runningTotal += time;
        // Integer division: times 3 and 4 give total 7, count 2, average 3.
        runningAverage = runningTotal / ++runningCount;
    }

    public String taggedString(String tag, String data) {
        StringBuffer taggedSb = new StringBuffer();
        taggedSb.append("<" + tag + ">");
        taggedSb.append(data);
        taggedSb.append("</" + tag + ">");
        return taggedSb.toString();
    }

    public synchronized String toXmlString() {
        calcTimes();

        StringBuffer sb = new StringBuffer();

        // Empty when setTimes has never run and the minimum still holds its starting value.
        sb.append(taggedString(
                "runningMinTime",
                runningMinTime == Long.MAX_VALUE ? "" : runningMinTime + "")
                + "\n");
        sb.append(taggedString(
                "runningMaxTime",
                runningMaxTime == Long.MIN_VALUE ? "" : runningMaxTime + "")
                + "\n");
        sb.append(taggedString("runningAverage", runningAverage + "") + "\n");
        sb.append(taggedString("runningTotal", runningTotal + "") + "\n");
        sb.append(taggedString(
                "last1000MinTime",
                trxMin == Long.MIN_VALUE ? "" : trxMin + "")
                + "\n");
        sb.append(taggedString(
                "last100MaxTime",
                trxMax == Long.MIN_VALUE ? "" : trxMax + "")
                + "\n");
        sb.append(taggedString("last1000Average", trxAvg + "") + "\n");
        sb.append(taggedString("last1000Total", dTrxLong + "") + "\n");
        return sb.toString();
    }

}

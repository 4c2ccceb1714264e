/*
 * Tracks success and failure counters sampled over time and turns them into transaction counts and
 * health percentages for the last 1, 5, 15 and 60 samples. Each setData call stores one pair of
 * readings in two 60-slot ring buffers and at once rebuilds result and xmlResult through
 * getResult, which calls getValues for every window. getValues treats the stored readings as
 * running totals and adds up differences between neighbouring slots. start launches run on a new
 * thread that calls getData once a minute; getData here always throws, so the loop only prints
 * exceptions unless a subclass overrides it.
 */
package MelvaRo.Utils;

public class HealthIndicator implements Runnable {
    Thread monitorThread;
    public String result = "0/0/0/0";
    public String xmlResult = "";
    static final int MAX_HISTORY = 60;
    public long[] successData = new long[MAX_HISTORY];
    public long[] failedData = new long[MAX_HISTORY];

    /**
     * prevhistoryIndex is the slot written by the latest setData and historyIndex is the slot the
     * next call will write; historyPopulated turns true once the buffers have wrapped, and it
     * stays true.
     */
    int prevhistoryIndex = 0;
    public int historyIndex = 0;
    boolean historyPopulated = false;

    long oneMinuteSuccess = 0;
    long fiveMinuteSuccess = 0;
    long fivteenMinuteSuccess = 0;
    long oneHourSuccess = 0;
    long oneMinuteFailed = 0;
    long fiveMinuteFailed = 0;
    long fivteenMinuteFailed = 0;
    long oneHourFailed = 0;
    long oneMinuteTotal = 0;
    long fiveMinuteTotal = 0;
    long fivteenMinuteTotal = 0;
    long oneHourTotal = 0;
    long oneMinuteHealthHistory = 0;
    long fiveMinuteHealthHistory = 0;
    long fivteenMinuteHealthHistory = 0;
    long oneHourHealthHistory = 0;

    void start() {
        monitorThread = new Thread(this);
        monitorThread.start();
    }

    /**
     * Before the buffers wrap, this subtracts the reading from history slots back (clamped to slot
     * 0) from the newest one. After setData(10,0), (15,5), (20,5) the newest slot is 2, so a
     * 1-sample window gives 20-15=5 and a 5-sample window clamps to slot 0 and gives 20-10=10. The
     * very first sample gives 0 for every window.
     */
    long getValues(int history, long[] dataSet) {
        long sum = 0;
        long delta = 0;
        int index1 = 0;
        int index2 = 0;

        // After wrapping, it walks history steps back from the newest slot, wrapping from 0 to 59,
        // and adds only positive differences, so a reading that drops is not counted. With history
        // 60, the last step compares the oldest slot with the newest, which for rising readings is
        // negative and skipped.
        if (historyPopulated) {
            index1 = prevhistoryIndex;
            for (int counter = 0; counter < history; counter++) {
                if (index1 < 0) {
                    index1 = MAX_HISTORY - 1;
                }

                index2 = index1 - 1;
                if (index2 < 0) {
                    index2 = MAX_HISTORY - 1;
                }

                delta = (dataSet[index1] - dataSet[index2]);
                if (delta > 0) {
                    sum += (delta);
                }
                index1--;
            }
        } else {
            index1 = prevhistoryIndex;
            index2 = index1 - history;
            if (index2 < 0) {
                index2 = 0;
            }
            sum = dataSet[index1] - dataSet[index2];
        }

        return sum;
    }

    void getResult() {

        oneMinuteSuccess = getValues(1, successData);
        fiveMinuteSuccess = getValues(5, successData);
        fivteenMinuteSuccess = getValues(15, successData);
        oneHourSuccess = getValues(60, successData);

        oneMinuteFailed = getValues(1, failedData);
        fiveMinuteFailed = getValues(5, failedData);
        fivteenMinuteFailed = getValues(15, failedData);
        oneHourFailed = getValues(60, failedData);

        oneMinuteTotal = oneMinuteSuccess + oneMinuteFailed;
        fiveMinuteTotal = fiveMinuteSuccess + fiveMinuteFailed;
        fivteenMinuteTotal = fivteenMinuteSuccess + fivteenMinuteFailed;
        oneHourTotal = oneHourSuccess + oneHourFailed;

        // A window with no traffic counts as 100. Otherwise the failed share is taken off 100 and
        // truncated, so 5 failed out of 15 gives 100-33.3=66.
        oneMinuteHealthHistory = (oneMinuteTotal == 0) ? 100 :
                (long) (100 - ((double) oneMinuteFailed / (double) oneMinuteTotal * 100));
        fiveMinuteHealthHistory = (fiveMinuteTotal == 0) ? 100 :
                (long) (100 - ((double) fiveMinuteFailed / (double) fiveMinuteTotal * 100));
        fivteenMinuteHealthHistory = (fivteenMinuteTotal == 0) ? 100 :
                (long) (100 - ((double) fivteenMinuteFailed / (double) fivteenMinuteTotal * 100));
        oneHourHealthHistory =
                (oneHourTotal == 0) ? 100 :
                        (long) (100 - ((double) oneHourFailed / (double) oneHourTotal * 100));
        String trx =
                "<trx>" + oneMinuteTotal + "/" + fiveMinuteTotal + "/" + fivteenMinuteTotal + "/" +
                        oneHourTotal + "</trx>";
        String healthStr =
                "<health>" + oneMinuteHealthHistory + "/" + fiveMinuteHealthHistory + "/" +
                        fivteenMinuteHealthHistory + "/" + oneHourHealthHistory + "</health>";
        result = trx + healthStr;

        StringBuffer sb = new StringBuffer();
        sb.append("<trxHealth>");
        sb.append("<trx>");
        sb.append("<min_1>" + oneMinuteTotal + "</min_1>");
        sb.append("<min_5>" + fiveMinuteTotal + "</min_5>");
        sb.append("<min_15>" + fivteenMinuteTotal + "</min_15>");
        sb.append("<min_60>" + oneHourTotal + "</min_60>");
        sb.append("</trx>");

        sb.append("<err>");
        sb.append("<min_1>" + oneMinuteFailed + "</min_1>");
        sb.append("<min_5>" + fiveMinuteFailed + "</min_5>");
        sb.append("<min_15>" + fivteenMinuteFailed + "</min_15>");
        sb.append("<min_60>" + oneHourFailed + "</min_60>");
        sb.append("</err>");
        sb.append("</trxHealth>");
        xmlResult = sb.toString();
    }

    /**
     * A window reaches exactly 100 only with no traffic or no counted failures, since any positive
     * failed share truncates to 99 or less.
     */
    public boolean systemOk() {
        return ((oneMinuteHealthHistory == 100)
                && (fiveMinuteHealthHistory == 100)
                && (fivteenMinuteHealthHistory == 100) && (oneHourHealthHistory == 100));
    }

    /**
     * Stores the new readings, advances the ring index, rebuilds both result strings and returns
     * the compact trx/health form.
     */
    public String setData(long trxCount, long failedTrxCount) {
        prevhistoryIndex = historyIndex;
        successData[historyIndex] = trxCount;
        failedData[historyIndex] = failedTrxCount;
        historyIndex++;
        // Wrapping happens after the 60th call, when slot 59 has just been filled.
        if (historyIndex >= MAX_HISTORY) {
            historyIndex = 0;
            historyPopulated = true;
        }
        getResult();

        return (result);
    }

    public void run() {
        while (true) {
            // The inner catch handles getData failures and the outer one an interrupted sleep; in
            // either case the loop goes on and never ends.
            try {
                try {
                    getData();
                } catch (Exception e) {
                    System.out.println("Exception: " + e.toString());
                }
                Thread.sleep(1000 * 60);
            } catch (Exception e) {
                System.out.println("Exception: " + e.toString());
            }
        }
    }

    public void getData() throws Exception {
        throw new Exception("not implemented - extend HealthIndicator and implement...");
    }

    /**
     * The second run feeds 200 samples, enough to wrap the 60-slot buffers several times and reach
     * the wrapped branch of getValues.
     */
    public static void main(String[] args) {
        HealthIndicator hi = new HealthIndicator();
        System.out.println(hi.setData(10, 0) + ", " + hi.systemOk());
        System.out.println(hi.setData(15, 5) + ", " + hi.systemOk());
        System.out.println(hi.setData(20, 5) + ", " + hi.systemOk());
        System.out.println(hi.setData(30, 10) + ", " + hi.systemOk());
        System.out.println(hi.setData(40, 100) + ", " + hi.systemOk());
        System.out.println(hi.setData(400, 100) + ", " + hi.systemOk());

        hi = new HealthIndicator();
        int failed = 0;
        for (int i = 0; i < 200; i++) {
            if (i % 100 == 0) {
                failed++;
            }
            System.out.println(hi.setData(i, failed) + ", " + hi.systemOk());
        }
    }

}

/*
 * Load test client that starts one worker thread per requested thread. Each worker sends
 * generated, length-framed commands to a server over TCPIPClient and checks that the same payload
 * comes back. In synchronous mode a worker waits for, compares and times its own reply; otherwise
 * a ReadResults thread per worker reads replies from that worker's connection and matches them by
 * ID through transRecord. main must set the static settings before building any worker, because
 * the constructor reads them and starts the thread at once.
 */
package MelvaRo.Test;

import MelvaRo.InterfaceClient.InterfaceClientServer;
import MelvaRo.TcpPool.TCPIPClient;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class LoadTestGenericServer extends Thread {

    static int counter = 0;
    int threadCounter = 0;
    
    String configFile = "logConfigfile.lcf";

    TCPIPClient tcpipClient = null;

    String serverName = null;
    int portNumber = 0;
    String command = null;

    static int loopCount = -1;

    static String DATA_STR = "The quick brown fox jumps over the lazy sleeping dog";
    
    static boolean synchronous = false;
    boolean singleClient = false;
    int timeToSleep = -1;
    int dataSize;
    
    /**
     * Shared by all workers; genCommand increments it before use, so the first generated ID begins
     * with 0.
     */
    static volatile long transCounter = -1;
    /**
     * Maps each outstanding ID text to the START content sent with it; asynchronous workers add
     * entries and ReadResults removes them as replies arrive.
     */
    static volatile Map<String, String> transRecord = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Keyed by thread index from 0 to threadCount - 1, with one entry per finished worker;
     * printResults reads it by those contiguous keys.
     */
    static volatile Map<Integer, TestResults> timingRecord = Collections.synchronizedMap(new HashMap<Integer, TestResults>());
    static volatile int threadCount;
    static volatile long startTime;
    static volatile long endTime;
    
    TestResults testResults = new TestResults();
    
    static final Logger logger = Logger.getLogger(LoadTestGenericServer.class);
    
    LoadTestGenericServer(String serverName, int portNumber, String command, int threadCounter, boolean singleClient, int timeToSleep, int dataSize) throws Exception {
        super();
        
        this.serverName = serverName;
        this.portNumber = portNumber;
        this.command = command;
        this.threadCounter = threadCounter;
        this.singleClient = singleClient;
        this.timeToSleep = timeToSleep;
        this.dataSize = dataSize;
        
        // With the unbounded loop count of -1 the array is empty and no timings are recorded.
        testResults.timingInfo = new long[Math.max(loopCount, 0)];
        
        if (!synchronous) {
            // Setting single client mode to avoid multiple connections for
            // send and receive scenario
            this.singleClient = true;
        }

        // A single client opens its connection once here; otherwise run opens and closes one per
        // pass. In asynchronous mode singleClient is true by this point, so ReadResults gets the
        // connection created here.
        if (this.singleClient) {
            tcpipClient = new TCPIPClient(serverName, portNumber, -1L);
        }

        if (!synchronous) {
            // Single Thread to get results back
            ReadResults rr = new ReadResults(this, tcpipClient);
        }
        
        // The thread starts from the constructor, so every field must already be set at this
        // point.
        start();
    }
    
    /**
     * Prints summary statistics, for synchronous runs only. It polls every 200 ms until every
     * worker has stored its results, so with a loop count of -1 it never returns.
     */
    public void printResults() {
        if (!synchronous) {
            return;
        }
        
        while (timingRecord.size() < threadCount) {
            try {
                sleep(200);
            } catch (Exception e) {
                logger.error(e.getMessage());
                e.printStackTrace();
            }
        }

        endTime = System.currentTimeMillis();

        long totalTime = endTime - startTime;
        long numberOfTrxs = 0;
        long errCounter = 0;
        long max = 0;
        long min = Long.MAX_VALUE;
        double avg = 0;

        double totalDataSize = 0;
        
        // Each worker contributes loopCount timings. For example, 4 threads and 50 loops give 200
        // transactions, and over 20000 ms the printed rate is 200 / 20.0 = 10.00 per second.
        for (int j = 0; j < timingRecord.size(); j++) {
            TestResults testResults = timingRecord.get(j);
            
            errCounter += testResults.errCounter;
            totalDataSize += testResults.totalDataSize;
            long value[] = testResults.timingInfo;

            for (int k = 0; k < loopCount; k++) {
                numberOfTrxs++;
                if (value[k] > max) {
                    max = value[k];
                }

                if (value[k] < min) {
                    min = value[k];
                }

                avg += value[k];
            }
        }
        
        avg /= (double) numberOfTrxs;
        // The data size counts characters of generated commands and is divided by one million for
        // the MB figure.
        totalDataSize /= 1000000.0;
        
        System.out.println("Number of Threads: \t\t\t" + threadCount);
        System.out.println("Number of transactions: \t\t" + numberOfTrxs);
        System.out.println("Number of errors: \t\t\t" + errCounter);
        System.out.println("Total Data Size: \t\t\t" + totalDataSize + " MB");
        System.out.println("Minimum: \t\t\t\t" + min + " ms");
        System.out.println("Maximum: \t\t\t\t" + max + " ms");
        System.out.println("Average: \t\t\t\t" + (long) avg + " ms");
        System.out.println("Total Time: \t\t\t\t" + totalTime + " ms");
        System.out.printf("Trx / s: \t\t\t\t %.2f", ((double) numberOfTrxs) / (((double) totalTime) / 1000.0));
    }

    /**
     * Returns the trimmed text between the first "<tag>" and the first "</tag>" in xmlData, and
     * throws if either tag is missing; ReadResults uses it too.
     */
    String getContent(String tag, String xmlData) throws Exception {
        String startTag = "<" + tag + ">";
        String endTag = "</" + tag + ">";

        int start = xmlData.indexOf(startTag);

        if (start == -1) {
            throw new Exception("Start tag for " + tag + " not found");
        }

        start += startTag.length();

        int stop = xmlData.indexOf(endTag);

        if (stop == -1) {
            throw new Exception("End tag for " + tag + " not found");
        }

        return xmlData.substring(start, stop).trim();
    }

    public void run() {
        this.setPriority(MIN_PRIORITY);

        // A loop count of -1 runs forever; otherwise i is advanced before each pass
        int i = loopCount == -1 ? -1 : 1;

        // For loopCount 3, i is 2, 3 and 4 inside the body, giving three passes and timing slots i
        // - 2 = 0, 1 and 2.
        while (i <= loopCount) {
            if (loopCount != -1) {
                i++;
            }

            try {
                if (!singleClient) {
                    tcpipClient = new TCPIPClient(serverName, portNumber, -1L);
                }
                
                // Each pass builds a new command with a fresh ID and payload; its START content is
                // kept for comparison with the reply.
                String inStr = genCommand(command, threadCounter);
                
                testResults.totalDataSize += inStr.length();
                
                String inData = getContent("START", inStr);
                
                if (synchronous) {
                    long start = System.currentTimeMillis();

                    logger.info("Data to TRAF: \n" + inStr);

                    byte bCommand[] = inStr.getBytes();

                    // The message is framed as a HEADER_LENGTH header from setupHeader followed by
                    // the body. The reply is read the same way, its header parsed as a decimal
                    // byte count.
                    byte dataLength[] = TCPIPClient.setupHeader(bCommand.length);

                    tcpipClient.out.write(dataLength, 0, dataLength.length);
                    tcpipClient.out.write(bCommand, 0, bCommand.length);
                    tcpipClient.out.flush();

                    byte dataReadLength[] = tcpipClient.readData(TCPIPClient.HEADER_LENGTH);

                    String dStr = new String(dataReadLength);

                    int bytesToRead = Integer.parseInt(dStr);

                    byte dataRead[] = tcpipClient.readData(bytesToRead);

                    String dataReadStr = new String(dataRead);

                    String dataReadContent = getContent("START", dataReadStr);

                    // A reply whose START content differs from what was sent counts as an error,
                    // but the pass is still timed.
                    if (!dataReadContent.equals(inData)) {
                        System.err.println("\n\nintData = " + inData + "\ndataReadContent =" + dataReadContent);
                        testResults.errCounter++;
                    }

                    long end = System.currentTimeMillis();
                    
                    
                    if (loopCount != -1) {
                        testResults.timingInfo[i-2] = end - start;
                    }

                    if (i % 25 == 0) {
                        System.out.println(threadCounter + ":" + i + ":" + testResults.errCounter + ", " + testResults.totalDataSize);
                    }
                } else {
                    // The ID is recorded before writing so the reader thread finds the expected
                    // content as soon as the reply arrives.
                    String inId = getContent("ID", inStr);
                    transRecord.put(inId, inData);

                    byte bCommand[] = inStr.getBytes();

                    byte dataLength[] = TCPIPClient.setupHeader(bCommand.length);

                    tcpipClient.out.write(dataLength, 0, dataLength.length);
                    tcpipClient.out.write(bCommand, 0, bCommand.length);
                    tcpipClient.out.flush();
                }
            } catch (Exception e) {
                // Any failure in a pass counts one error, and the loop goes on with the next pass.
                testResults.errCounter++;

                logger.error(InterfaceClientServer.exceptionDetails(e) + "  thread ID = " + threadCounter);
            } finally {
                try {
                    // A sleep setting of -1 means a random pause of 0 to 3999 ms between passes.
                    if (timeToSleep == -1) {
                        double rand = Math.random();
                        int sleepTime = (int) (rand*4000);
                        System.out.println(sleepTime);
                        sleep(sleepTime);
                    } else {
                        sleep(timeToSleep);
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage());
                    e.printStackTrace();
                }
            }

            if (!singleClient && tcpipClient != null) {
                tcpipClient.closeUp();
            }
        }
        
        // Stored only after the loop ends; printResults waits for these entries.
        timingRecord.put(threadCounter, testResults);
    }

    /**
     * Inserts at one point, 13 characters past the first case-insensitive "<data>", the ID element
     * and then rnd copies of DATA_STR, each preceded by a marker. Every insert goes at the same
     * position and pushes earlier text right. For rnd 2 and thread 3 the text reads "-3-1-",
     * DATA_STR, "-3-0-", DATA_STR, then the ID element.
     */
    public String genCommand(String command, int threadCnt) {
        transCounter++;

        StringBuffer sb = new StringBuffer(command);

        int dataPos = command.toLowerCase().indexOf("<data>") + 13;

        // A dataSize of -1 picks a random count from 0 to 999, which is then raised to at least 1.
        int rnd = dataSize == -1 ? (int) (Math.random() * 1000) : dataSize;
        
        rnd = rnd < 1 ? 1 : rnd;

        String dStr = "<ID>" + transCounter + " " + getName() + " " + rnd + "</ID>";

        sb.insert(dataPos, dStr);

        for (int i = 0; i < rnd; i++) {
            sb.insert(dataPos, DATA_STR);
            sb.insert(dataPos, "-" + threadCnt + "-" + i + "-");
        }

        return (sb.toString());
    }

    /**
     * Reads framed replies from its worker's connection until an exception ends the loop, then
     * logs that exception and prints its count of mismatches.
     */
    class ReadResults extends Thread {
        Logger logger = Logger.getLogger(ReadResults.class);
        LoadTestGenericServer parent = null;
        TCPIPClient tcpipClient = null;
        long errCounter = 0;

        ReadResults(LoadTestGenericServer parent, TCPIPClient tcpipClient) {
            super();

            this.parent = parent;
            this.tcpipClient = tcpipClient;

            start();
        }

        public void run() {
            try {
                while (true) {
                    byte dataReadLength[] = tcpipClient.readData(TCPIPClient.HEADER_LENGTH);

                    String dStr = new String(dataReadLength);

                    int bytesToRead = Integer.parseInt(dStr);

                    byte dataRead[] = tcpipClient.readData(bytesToRead);

                    String dataReadStr = new String(dataRead);

                    String dataReadContent = parent.getContent("DATA", dataReadStr);

                    // Skips past the first "</TQ-FUNCTION>", which is 14 characters long. If the
                    // marker is absent, indexOf gives -1 and the first 13 characters are dropped.
                    int index = dataReadContent.indexOf("</TQ-FUNCTION>") + 14;

                    dataReadContent = dataReadContent.substring(index);

                    String inId = getContent("ID", dataReadContent);
                    String dataSend = transRecord.get(inId);

                    // Each ID is matched once; a repeated or unknown ID finds no entry and counts
                    // as a mismatch.
                    transRecord.remove(inId);

                    if (!dataReadContent.equals(dataSend)) {
                        errCounter++;
                    }
                }
            } catch (Exception e) {
                logger.error(InterfaceClientServer.exceptionDetails(e));
                System.out.println("Errounter = " + errCounter);
            }

        }
    }

    String usage() {
        return "java LoadTestGenericServer server server_port_number command threadsInTest loopcount singleClient timeToSleep dataSize";
    }

    /**
     * Arguments follow usage(): server, port, command template, threads, loop count, synchronous
     * flag, singleClient flag, sleep time and data size. Each flag is true only for the exact text
     * "true".
     */
    public static void main(String args[]) throws Exception {
        PropertyConfigurator.configure("logConfigfile.lcf");

        LoadTestGenericServer loadTest = null;        
        
        final int threads = Integer.parseInt(args[3]);
        
        threadCount = threads;
        loopCount = Integer.parseInt(args[4]);
        
        synchronous = args[5].equals("true");
        
        boolean singleClient = args[6].equals("true");
        int timeToSleep = Integer.parseInt(args[7]);
        int dataSize = Integer.parseInt(args[8]);
        
        startTime = System.currentTimeMillis();

        for (int i = 0; i < threads; i++) {
            loadTest = new LoadTestGenericServer(args[0], Integer.parseInt(args[1]), args[2], i, singleClient, timeToSleep, dataSize);
        }

        // Results are printed through the last worker created; printResults reads only static
        // state and its own locals.
        loadTest.printResults();
    }
}

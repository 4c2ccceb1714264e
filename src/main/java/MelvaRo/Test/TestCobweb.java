/*
 * Load-tests a server that takes length prefixed requests. main starts a number of threads, and
 * each opens its own TCPIPClient connection and sends the same command a set number of times. Each
 * thread logs every reply and prints its elapsed time. Arguments are read as server, port,
 * command, thread count and transactions per thread.
 */
package MelvaRo.Test;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class TestCobweb extends Thread {

  static final Logger logger = Logger.getLogger(TestCobweb.class);

  static int counter = 0;
  int threadCounter = 0;

  String configFile = "logConfigfile.lcf";
  TCPIPClient tcpipClient = null;
  String serverName = null;
  int portNumber = 0;
  String command = null;
  int transActions = 0;
  int id = 0;

  TestCobweb(String serverName, int portNumber, String command,
             int transActions, int id) throws Exception {
    this.serverName = serverName;
    this.portNumber = portNumber;
    this.command = command;
    this.transActions = transActions;
    this.id = id;

    // The connection is opened before start(), so a failed connect throws out of main and no
    // further threads are created.
    tcpipClient = new TCPIPClient(serverName, portNumber, -1);

    start();

  }

  public void run() {
    long t1 = System.currentTimeMillis();

    for (int i = 0; i < transActions; i++) {
      try {

        byte[] dataRead = tcpipClient.doHP_XML_RPC(command);
        logger.info(new String(dataRead));
      }
      catch (Exception e) {
        // A failed request is only logged, and the loop goes on to the next transaction on the
        // same client.
        logger.error(e.toString() + "  thread ID = " + threadCounter);
      }
      finally {
        try {
          // The 20 ms pause follows every transaction whether it succeeded or not, so 100
          // transactions report at least 2000 ms.
          Thread.sleep(20);
        }
        catch (Exception e) {
          logger.error(e.getMessage());
          e.printStackTrace();
        }
      }
    }
    long t2= System.currentTimeMillis();
    System.out.println("Elaped Time for thread "+id+" , "+transActions +" tranasctions  = "+(t2-t1));
  }

  String usage() {
    return
        "java testHP_XML_RPC server server_port_number numberOfConnectionsInPool command threadsInTest";
  }

  public static void main(String[] args) throws Exception {
    PropertyConfigurator.configure("logConfigfile.lcf");

    // args[3] is the thread count and args[4] the transactions per thread, and the loop index
    // becomes each thread's id.
    int threads = Integer.parseInt(args[3]);
    for (int i = 0; i < threads; i++) {
      TestCobweb test = new TestCobweb(args[0],
                                       Integer.parseInt(args[1]),
                                       args[2], Integer.parseInt(args[4]),i);

    }
  }
}

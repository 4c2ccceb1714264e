/*
 * Replays a file of recorded transactions against a server and compares timings. Each line holds
 * an earlier time in milliseconds, a "|" and the request. The request is padded and sent, and its
 * round trip is measured. Earlier and new times go to a log file, one line per request, and totals
 * and averages for both are printed at the end.
 */
package MelvaRo.Test;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class TestMedikreditServerBatchTiming extends Thread {
	static final Logger logger = Logger.getLogger(TestMedikreditServerBatchTiming.class);
	
	static int counter = 0;
	int threadCounter = 0;
	String configFile = "logConfigfile.lcf";

	TCPIPClient tcpipClient = null;
	String serverName = null;
	int portNumber = 0;
	String command = null;
	String dataFileName = null;
	String logFilename = null;

	TestMedikreditServerBatchTiming (
		String serverName,
		int portNumber, 
		String dataFileName, 
		String logFilename) throws Exception {

			this.serverName = serverName;
			this.portNumber = portNumber;
			this.dataFileName = dataFileName;
			this.logFilename=logFilename;
			tcpipClient = new TCPIPClient(serverName, portNumber,-1);
			start();
	}


	public void run() {
			try (BufferedReader br = new BufferedReader(new FileReader(dataFileName));
					PrintWriter pw = new PrintWriter(new FileWriter(logFilename))) {
				String inLine = null;
				long old_times=0;
				long new_times=0;
				long time;
				int cnt=0;
				while ((inLine = br.readLine()) != null) {
					// Blank lines and lines with a NUL or a double quote are skipped.
					if (inLine.equals("") || inLine.indexOf(((char)0))!=-1 || inLine.indexOf("\"")!=-1) {
						continue;
					}
					String timing = "";
					String data = "";
					// Only the first "|" splits the line, so the data part may itself contain "|";
					// a line without one makes substring(0, -1) throw and ends the run.
					int i1 = inLine.indexOf("|");
					timing = inLine.substring(0,i1);
					data   = inLine.substring(i1+1);

					// add padding
					String lengthStr = data.substring(5, 9);
					// The length in characters 5 to 8 of the data part sets its padded size,
					// counted without the timing prefix.
					int length = Integer.parseInt(lengthStr);
					while (data.length() < length) {
						data += " ";
					}
					// The timed span covers only the write and the read of the reply, not the file
					// work or the padding.
					long t1 = System.currentTimeMillis();
					tcpipClient.writeMK__DATA(data.getBytes());
					tcpipClient.getMK__DATA();
					time = System.currentTimeMillis() - t1;
					// Written before the timing field is parsed, so a non-numeric timing still
					// gets its request sent and its log line written before the parse throws.
					pw.println(timing+"|"+time);
					cnt++;
					new_times += time;
					old_times += Long.parseLong(timing);
				}
				// average it out
				System.out.println("*********************************************");
				System.out.println("Totals:");
				System.out.println("--------");
				System.out.println("No trx          : "+cnt);
				System.out.println("Total old Time  : "+old_times+"ms");
				System.out.println("Total new Times : "+new_times+"ms");
				System.out.println("");
				System.out.println("Avg time per transaction:");
				System.out.println("-------------------------");
				// Integer division, with a zero count guarded: 7 requests totalling 50 ms average
				// 7 ms.
				System.out.println("Old Times : "+(cnt == 0 ? 0 : old_times/cnt));
				System.out.println("New Times : "+(cnt == 0 ? 0 : new_times/cnt));
				System.out.println("*********************************************");
				pw.flush();
				pw.close();
				br.close();
			} catch (Exception e) {
				logger.error(e.toString() + "  thread ID = " + threadCounter);
			} finally {
				try {
					sleep(50);
				} catch (Exception e2) {
					logger.error(e2.getMessage());
					e2.printStackTrace();
				}
			}
	}

	public static void main(String args[]) throws Exception  {
		PropertyConfigurator.configure("logConfigfile.lcf");
		new TestMedikreditServerBatchTiming(args[0],Integer.parseInt(args[1]), args[2], args[3]);			
	}
}

/*
 * Load-test driver. main starts args[4] threads, and each opens its own TCPIPClient to args[0] on
 * port args[1]. Each thread reads the non-blank trimmed lines of file args[2], sends each line as
 * one request, logs every reply, and then closes its connection. The constructor starts its own
 * thread, so creating the object is enough to run it.
 */
package MelvaRo.ppn;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class TestPpnServer extends Thread {
   	final static Logger	logger  	= Logger.getLogger(TestPpnServer.class);
    static int 			counter 	= 0;
    int    threadCounter = 0;
    String configFile= "logConfigfile.lcf";
    TCPIPClient tcpipClient = null;
    
    String serverName=null,fileName=null;
    int portNumber=0;
    boolean logFileFormat=false;
  	TestPpnServer(String serverName,int portNumber,String fileName,String logFileFormat) throws Exception{
  		this.serverName=serverName;
  		this.portNumber=portNumber;
  		this.fileName=fileName;
  		this.logFileFormat=logFileFormat.trim().toLowerCase().equals("true");
		// -1 disables the socket timeout, so a silent server blocks the thread.
		tcpipClient = new TCPIPClient(serverName,portNumber,-1l);
		start();
  	}
    public void run() {
        setName(getName().replace("Thread",getClass().getName()));
        // Runs once; the bound sets how many passes each thread makes over the file.
        for (int i = 0; i < 1; i++){
	        try {
	        	String commands[] = getCommands(fileName);
	        	// The first failing command ends this pass. The error is logged with the thread
	        	// counter, then the thread sleeps 20 ms and closes the client.
	        	for(String command:commands){
		            byte[] dataRead = tcpipClient.doHP_XML_RPC(command);
		            logger.info(new String(dataRead));
	        	}
	        }catch ( Exception e ){
	         	logger.error(e.toString()+"  thread ID = " + threadCounter,e);
	        }
	        finally{
	            try {
	                sleep(20);
	            } catch (Exception e) {
	                logger.error(e.getMessage(),e);
	            }
	
	        }
        }
        tcpipClient.closeUp();
    }
	/**
	 * Blank or whitespace-only lines are dropped and the rest are trimmed. A missing file throws
	 * before any command is sent.
	 */
	String[] getCommands(String fileName) throws IOException{
		List <String>arList=new ArrayList<String>();
		BufferedReader br = null;
		try {

			br = new BufferedReader(new FileReader(fileName));
			String inLine=null;
			while((  inLine= br.readLine())!=null){
				inLine=inLine.trim();
				if(!inLine.equals("")){
					arList.add(inLine);
				}
			}	
		} finally {
			if (br != null)
				try {
					br.close();
				} catch (IOException e) {
					logger.error("could not close bufferedReader",e);
				}
		}
		return arList.toArray(new String[arList.size()]); 
	}
    public static void main(String args[]) throws Exception {
	  	PropertyConfigurator.configure("logConfigfile.lcf");
        // Each thread gets its own connection; all threads share the same file and target.
        int threads= Integer.parseInt(args[4]);
        for (int i = 0; i < threads; i++){
        	new TestPpnServer(args[0],Integer.parseInt(args[1]),args[2],args[3]);
        }
	}

}

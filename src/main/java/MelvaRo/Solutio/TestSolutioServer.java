/*
 * Drives load against a server by running several threads that each replay a file of requests over
 * their own connection. main starts args[4] threads with host args[0], port args[1], command file
 * args[2] and flag args[3]. Each constructor opens its connection and starts the thread, and run
 * sends every non-blank line as one request, logs each reply and then closes the connection.
 */
package MelvaRo.Solutio;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

  public class TestSolutioServer extends Thread{
	final static Logger logger = Logger.getLogger(TestSolutioServer.class);
	static int counter = 0;
	int threadCounter = 0;
	String configFile = "logConfigfile.lcf";
	TCPIPClient tcpipClient = null;
	String serverName=null;
	int portNumber=0; 
	String fileName = null;
	boolean logFileFormat=false;
	
	
    
	
	TestSolutioServer(String serverName,int portNumber, String fileName,String logFileFormat) throws Exception{
		this.serverName=serverName;
		this.portNumber=portNumber;
		this.fileName=fileName;
		// Only the text "true", ignoring case and surrounding blanks, sets the flag.
		this.logFileFormat=logFileFormat.trim().toLowerCase().equals("true");
		tcpipClient = new TCPIPClient(serverName,portNumber,-1);
		// Started last so run sees the client and file name already set.
		start();

	}

	
	@Override
	public void run(){
        /*
        * Setting up thread name by replacing Thread with name of class.
        */
        setName(getName().replace("Thread", this.getClass().getName()));
        
		// Runs the whole command file exactly once per thread.
		for(int i=0;i<1;i++){
			try{
				String [] commands = getCommands(fileName);
				for(String command:commands){
					byte[] dataRead = tcpipClient.doHP_XML_RPC(command);
					logger.info(new String(dataRead));
				}

			}catch(Exception e){
				// A failing request abandons the remaining commands of this pass; the client has
				// already closed its connection by then.
				logger.error(e.toString()+"  thread ID = "+threadCounter, e);
			}finally{
				try {
					Thread.sleep(20);
				} catch (Exception e1) {
					logger.error(e1.getMessage(), e1);
				}                
			}
		}
		tcpipClient.closeUp();
	}	
	
	String[] getCommands(String fileName) throws IOException{
	    List<String> arList = new ArrayList<String>();
	    BufferedReader br = null;
	    
	    try {
	        br = new BufferedReader(new FileReader(fileName));

	        String inLine = null;
	        while((inLine = br.readLine()) != null){
	        	inLine = inLine.trim();
	        	// Lines are trimmed and blank ones dropped, so each remaining line is sent as one
	        	// request.
	        	if(!inLine.equals(""))
	        		arList.add(inLine);

	        }
	    } finally {
	        // The reader is closed even when reading fails; a close error is only logged so it
	        // cannot hide the read error.
	        if (br != null) {
	            try {
	                br.close();
	            }
	            catch (IOException e) {
	                logger.error("could not close bufferedReader", e);
	            }
	        }
	    }
	    return arList.toArray(new String[0]);
	}

	    	
	   public static void main(String args[]) throws Exception{
			PropertyConfigurator.configure("logConfigfile.lcf");	
			for(int i=0,threads=Integer.parseInt(args[4]); i<threads;i++){
				new TestSolutioServer(args[0],Integer.parseInt(args[1]),args[2],args[3]);
			}
		}

	   
}

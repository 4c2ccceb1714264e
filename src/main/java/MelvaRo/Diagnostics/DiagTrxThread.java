/*
 * Runs one diagnostic command against a server on its own thread. The constructor stores the
 * target and starts the thread, and run sends the command through a CobolConnector and keeps the
 * reply text in result.
 */
package MelvaRo.Diagnostics;

import MelvaRo.InterfaceClient.InterfaceClientServer;
import MelvaRo.TcpPool.Connectors.Cobol.CobolConnector;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class DiagTrxThread implements Runnable
{
	final static Logger logger = Logger.getLogger(DiagTrxThread.class);

	public String server	= null;
	public int	port		= -1 ;
	public long	autoTimeout = -1;
	public String command = null;
	/**
	 * Stays null until a transaction succeeds, so a null value means the call is still running or
	 * has failed.
	 */
	public String result = null;
	
	public Thread thread = null;
	 
	 public DiagTrxThread(String server,int port,long autoTimeout,String command) throws Exception
	 {
		this.server = server;
		this.port = port;
		this.autoTimeout = autoTimeout;
		this.command = command;
		
		// Create a new thread to execute 
		thread = new Thread(this);
		thread.start();
		// Set low priority, the results will be available when ready...
		thread.setPriority(Thread.MIN_PRIORITY);
	 }
	 
	 @Override
	 public void run()
	 {
		CobolConnector cobolConnector = null;
		try
		{		
			cobolConnector = new CobolConnector(server, new Integer(port), new Long(autoTimeout),null);	

			byte[] dataRead = cobolConnector.doHP_XML_RPC(command);
			
			result = new String(dataRead);
			
			logger.info("Transaction ("+command+") to "+server+":"+port+" succeeded: "+result);
		}
		catch (Exception e)
		{
			logger.error("Transaction ("+command+") to "+server+":"+port+"failed: "+InterfaceClientServer.exceptionDetails(e),e);
		}	
		finally
		{
			// Closes the connector whether the call succeeded or failed; it is skipped only when
			// construction itself threw.
			if (cobolConnector != null)
				cobolConnector.closeUp();
		}
	 }
	 
	 /**
	  * Main method for stand alone verion
	  */
	 public static void main(String args[]) throws Exception
	 {
		 // Logging is configured from this file before the transaction starts, so its success or
		 // failure line is written.
		 PropertyConfigurator.configure(  "logConfigfile.lcf"  );

		 // Expects the arguments server, port, timeout and command in that order; the JVM stays
		 // alive until the non-daemon worker thread finishes.
		 new DiagTrxThread(args[0],Integer.parseInt(args[1]),Integer.parseInt(args[2]),args[3]);		 
	 }	 
}

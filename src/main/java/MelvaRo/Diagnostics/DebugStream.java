/*
 * Fans diagnostic text out to every registered TailWatch on a low-priority background thread.
 * write queues a line, and run takes lines off the head of the queue in order and passes each one
 * to all clients.
 */
package MelvaRo.Diagnostics;

import MelvaRo.InterfaceClient.InterfaceClientServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class DebugStream extends Thread
{
	final static Logger logger = Logger.getLogger(DebugStream.class);
	
	static List<TailWatch> clients = new ArrayList<TailWatch>();
	
	 /**
	  * The thread starts here; the queue field's initializer has already run before the
	  * constructor body, so run sees a ready list.
	  */
	 DebugStream() throws Exception
	 {		
		 // Start the Tail... 
		 this.start();		 
	 }
	 
	 List<String> queue = Collections.synchronizedList(new ArrayList<String>());
	 
	 void write(String data)
	 {
		 try
		 {
			 queue.add(data);
		 }
		 catch(Exception e)
		 {
			logger.error(InterfaceClientServer.exceptionDetails(e),e);
		 }
	 }
	 
	 synchronized static void addClient(TailWatch tailWatch)
	 {
		 clients.add(tailWatch);
	 }
	 
	 synchronized static void removeClient(TailWatch tailWatch)
	 {
		 try
		 {
			 if (tailWatch!=null)
			 	clients.remove(tailWatch);
			 logger.debug("----------- Removed Stream client");
		 }
		 catch(Exception e)
		 {
			 logger.error(e.getMessage(),e);
		 }
	 }
	 
	 /**
	  * Main method for the thread which pushes out data to connected clients
	  */
	 @Override
	 public void run()
	 {
		setName(getName().replace("Thread",this.getClass().getName()));
		setPriority(Thread.MIN_PRIORITY);
		 
		try
		{
			 while(true)
			 {
				 if (queue.size()>0)
				 {
					 String inData = queue.remove(0);
					 
					 // Uses the same class lock as the static synchronized addClient and
					 // removeClient, so the client list cannot change while it is being iterated.
					 synchronized(DebugStream.class)
					 {
						 for (TailWatch tailWatch : clients)
						 {
							 tailWatch.streamData(inData);
						 }
					 }
				 }
				 else
				 {
					 // If there are no results, sleep so as to free the CPU...
					 sleep(50);
				 }
			 }
		}
		catch(Exception ex)
		{
			// Any exception, including one from a client's streamData, ends the loop and with it
			// the thread.
			logger.error(InterfaceClientServer.exceptionDetails(ex),ex);
		}		
	 }
}

/*
 * A low-priority thread, started by its own constructor, takes each string from the Tail's queue
 * in arrival order and hands it to notifyClients. Any failure is logged and the loop goes on.
 */
package MelvaRo.TailWatch;

import org.apache.log4j.Logger;

public class DataHandler extends Thread {
		static final Logger logger = Logger.getLogger(DataHandler.class);
		Tail tail = null;
		
		DataHandler(Tail tail){
			this.tail = tail;
			
			setPriority(MIN_PRIORITY);
			start();
		}
		
		public void run() {
			String inData;
			while (true) {
				try {
					inData  = tail.queue.take();
					
					tail.notifyClients(inData);
				}catch (Exception e) { logger.error(e.toString(), e); } 
			}
		}
	}

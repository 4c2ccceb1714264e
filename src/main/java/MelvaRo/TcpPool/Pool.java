package MelvaRo.TcpPool;

import java.util.Stack;

import org.apache.log4j.Logger;

/**
 * LIFO: the most recently pushed object is handed out first.
 */
public class Pool {
	static final Logger logger = Logger.getLogger(Pool.class);

	private final Stack stack = new Stack();
	long queueLength = 0;
	
	/**
	 * Get an object from this pool if available, otherwise null.
	 * @return	Object available in this pool, null if not.
	 */
	public synchronized Object tryPop() {
		if (stack.empty()) {
			return null;
		}
		return stack.pop();
	}

	/**
	 * Add an object to this pool.
	 * @param obj	Object to insert in this pool
	 */
	public synchronized void push(Object obj) {
		stack.push(obj);
	}
	
	/**
	 * Not synchronized here, but Stack methods are synchronized themselves.
	 */
	public int size(){
		return stack.size();
	}

	synchronized long setQueueLength (int delta){
		queueLength += delta; //if delta is + then increment otherwise decrement
		return queueLength;
	}
	
	/**
	 * Polls every 100 ms for up to time ms; queueLength counts threads waiting here, and the call
	 * throws if nothing came free.
	 */
	public Object pop(long time) throws Exception{
		Object anObject = null;
		long now = System.currentTimeMillis();
		long timeLimit = now + time;
		setQueueLength(1);//another thread waits on the pool
		while(System.currentTimeMillis() < timeLimit){//until timeLimit expires
			anObject = tryPop();//try and acquire the object, removes one connection from the pool

			if(null != anObject){
				((TCPIPClient)anObject).queueLength = setQueueLength(-1);
				return anObject;//got a good object, return it
			}
			try{
				Thread.sleep(100);// nap for 100 ms	
			}catch (InterruptedException e){ logger.error(e.getMessage(), e); Thread.currentThread().interrupt(); break; }
		}
		setQueueLength(-1);//waiting thread has not been serviced; removes itself from list of waiting threads
		logger.error("No pool recources available; waited for " + (System.currentTimeMillis() - now) + " ms - " );
		throw new Exception("No pool recources available; waited for " + (System.currentTimeMillis() - now) + " ms " );
	}

	
}

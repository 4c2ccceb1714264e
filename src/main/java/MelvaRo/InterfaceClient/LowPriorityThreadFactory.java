/*
 * Creates plain threads at Thread.MIN_PRIORITY, so the scheduler tends to favour other threads.
 */
package MelvaRo.InterfaceClient;

import java.util.concurrent.ThreadFactory;

class LowPriorityThreadFactory implements ThreadFactory 
{
	@Override
	public Thread newThread(Runnable r) 
	{
		Thread thread = new Thread(r);
		thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
	}
}

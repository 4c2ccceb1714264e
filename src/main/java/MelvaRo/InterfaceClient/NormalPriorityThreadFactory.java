/*
 * Creates a new plain thread for each task, with default name and priority.
 */
package MelvaRo.InterfaceClient;

import java.util.concurrent.ThreadFactory;

class NormalPriorityThreadFactory implements ThreadFactory 
{
	@Override
	public Thread newThread(Runnable r) 
	{
        return new Thread(r);
	}
}

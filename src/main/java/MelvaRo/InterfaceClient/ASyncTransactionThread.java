package MelvaRo.InterfaceClient;

import org.apache.log4j.Logger;

/**
 * Runs one transaction of a client connection on its own thread
 * (asynchronous transactions: the client may send the next request
 * before the answer to this one is written).
 */
class ASyncTransactionThread extends Thread
{
	static final Logger logger = Logger.getLogger(ASyncTransactionThread.class);

	InterfaceClientThread parent;
	InterfaceHeader header;
	byte[] data;
	long time;

	ASyncTransactionThread(InterfaceClientThread parent, InterfaceHeader header, byte[] data, long time)
	{
		this.parent = parent;
		this.header = header;
		this.data = data;
		this.time = time;
		start();
	}

	@Override
	public void run()
	{
		try
		{
			parent.doTransaction(header, data, time);
		}
		catch (Exception e)
		{
			logger.error(InterfaceClientServer.exceptionDetails(e), e);
		}
	}
}

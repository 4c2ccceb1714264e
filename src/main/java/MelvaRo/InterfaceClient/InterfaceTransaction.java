/*
 * Carries one client request through three steps, transformInput, processTransaction and
 * transformOutput, each turning the buffer left by the step before into the next;
 * translateException can replace the final output on failure. Subclasses supply the
 * format-specific transforms and backend call, and may use doRpcTransaction, which borrows a
 * pooled TCP client from a connector chosen by environment and ID, sends the request and reports
 * timings and counts. When the connector uses no socket timeout, the object also runs itself as a
 * watchdog that shares the busy flag and start time with the caller and closes the client once the
 * timeout passes.
 */
package MelvaRo.InterfaceClient;

import MelvaRo.TcpPool.PoolException;
import MelvaRo.TcpPool.RPC_Connector;
import MelvaRo.TcpPool.TCPIPClient;
import MelvaRo.TcpPool.TCPIPException;
import MelvaRo.TcpPool.TrxStatus;

import Jam.Transform.Transformer;

import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

public abstract class InterfaceTransaction implements Runnable
{
	/**
	 * Set only when the watchdog runs on its own thread; with the executor it stays null, so the
	 * interrupts in doRpcTransaction and killThread reach only a dedicated thread.
	 */
	public Thread thread = null;
	protected SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	protected InterfaceClientThread parent = null;
	protected InterfaceHeader iHeader = null;
	private byte [] transactionInputBytes = null;
	private byte [] transformedInputBytes = null;
	private byte [] transactionOutputBytes = null;
	private byte [] tranformedOutputBytes = null;
	protected String transactionType = null;
	protected String className = null;
	private Date startTime = new Date();
	private Date endTime = new Date();
	/**
	 * Copied from the connector on each doRpcTransaction; null until then.
	 */
	String mhgAccountName = null;
	
	public TransactionDetails transactionDetails = new TransactionDetails();
		
	public TransactionOutcome transactionOutcome;

	/**
	 * Set by run, so a later doRpcTransaction on the same instance does not start a second
	 * watchdog; threadAlive is what keeps the watchdog loop going.
	 */
	boolean threadStarted = false;
	boolean threadAlive = false; 

	/**
	 * Set as a side effect whenever getTqFunction parses the input: true only for TQ-FUNCTION
	 * REALCLM together with FUNCTION C.
	 */
	boolean isClaim = false;
	
	RPC_Connector rpc_Connector = null;
	TCPIPClient tcpipClient = null;

	/**
	 * Reset after a pool object is borrowed, so it marks the start of the backend call alone,
	 * while trxStartTime also covers the wait for the pool.
	 */
	long rpcTrxStartTime = System.currentTimeMillis();
	
	long trxStartTime;
	long poolWaitTime;
	
	/**
	 * Backend time in milliseconds; stays -1 until a call completes, so failure reports made
	 * before that carry -1.
	 */
	long trxTime = -1;
	
	/**
	 * Pool this trx should be sent to
	 */
	String pool = null;
	
	/**
	 * Cached by getTqFunction only when longer than one character.
	 */
	String tqFunction = "";
	String sequenceId = "";
	String userId = "";
	
	/**
	 * Watchdog limit in milliseconds, measured from trxStartTime and replaced by the connector's
	 * value on each call.
	 */
	long rpc_ConnectorTransactionTimeout = 10000;
	String rpc_ConnectorServerDetails = "";
	public static final Logger logger = Logger.getLogger(InterfaceTransaction.class);
	
	public InterfaceTransaction(byte [] requestData, InterfaceHeader iHeader, InterfaceClientThread parent)
	{
		this();
		this.iHeader = iHeader;
		this.parent = parent;
		setTransactionData(requestData);
	}

	public InterfaceTransaction()
	{
		this.transactionOutcome  = new TransactionOutcome();
	}
	
	abstract public void validTransactionType() throws TransactionException;

	abstract public boolean isPingOrHandshake();

	/**
	 * Return true if TQ-FUNCTION is a ping or handshake
	 */
	abstract public boolean isPingOrHandshakeFunction();

	abstract public byte[] translateException(Exception e);

	abstract public byte[] transformInput(byte[] transactionInputBytes) throws Exception;

	abstract public byte[] processTransaction(byte[] transformedInputBytes, String connectorID) throws Exception;

	abstract public byte[] transformOutput(byte[] transactionOutputBytes) throws Exception;

	public void preTransactionDebugInfo()
	{
	}

	public void postTransactionDebugInfo()
	{
	}

	public void transformInput() throws Exception
	{
		try
		{
			// A transform class registered for the transaction type takes precedence; it is
			// created by reflection on every call, so it needs a public no-argument constructor.
			// Otherwise the subclass's transformInput is used.
			if ((InterfaceClientServer.transactionDefs != null) && (transactionType != null) && (InterfaceClientServer.transactionDefs.containsKey(transactionType)) )
			{
				String classFile = InterfaceClientServer.transactionDefs.get(transactionType);
				Transformer tr = (Transformer)Class.forName(classFile).newInstance();
				logger.debug("found id = " + transactionType + " - class = " + classFile);
				transformedInputBytes = tr.transformToInput(transactionInputBytes);
				logger.debug("Completed input Transformation" + new String(transformedInputBytes));
			}
			else
				transformedInputBytes = transformInput(transactionInputBytes);
			
			// The start time is stamped only after a successful input transform.
			startTime = new Date();

		}
		catch (Exception e)
		{
			// Counting the failure is best effort: errors here are logged so that the original
			// exception is the one rethrown.
			try
			{
				parent.incFailedInputTransformTransactions();
				if (this.rpc_Connector != null)
				{
					TrxStatus trxStatus = new TrxStatus();
					trxStatus.trxTime = 2;
					trxStatus.inputLength  = this.transactionInputBytes.length;
					trxStatus.tqFunction = "internal:incFailedInputTransformTransactions";
					trxStatus.userId = "TRAFFIC Server";
					this.rpc_Connector.incFailedInputTransformTransactions(trxStatus);
				}
			}
			catch(Exception de)
			{
				logger.error(de.getMessage(), de);
			}
			
			logger.fatal("Failed to transform input=: " + (this.transactionInputBytes != null ? new String(this.transactionInputBytes) : ""));
			
			throw e;
		}
	}
	
	public void processTransaction(String connectorID) throws Exception
	{
		// Stamps the transaction date before the backend call, in the yyyy-MM-dd HH:mm:ss form of
		// timeFormat.
		transactionDetails.ctrxDt = timeFormat.format(Calendar.getInstance().getTime());
		transactionOutputBytes = processTransaction(transformedInputBytes, connectorID);
	}

	public void transformOutput() throws Exception
	{
		try
		{
			tranformedOutputBytes = transformOutput(transactionOutputBytes);
			endTime = new Date();
		}
		catch (Exception e)
		{
			try
			{
				parent.incFailedOutputTransformTransactions();
				if (this.rpc_Connector != null)
				{
					TrxStatus trxStatus = new TrxStatus();

					trxStatus.trxTime = trxTime;
					trxStatus.poolWaitTime = poolWaitTime;
					
					// Each field is filled in its own try, so a null buffer or a failing tag
					// lookup leaves just that field at its default and the report still goes out.
					try
					{
						trxStatus.inputLength  = this.transactionInputBytes.length;
					}
					catch(Exception de)
					{
						logger.error(de.getMessage(), de);
					}
					try
					{
						trxStatus.outputLength  = this.transactionOutputBytes.length;
					}
					catch(Exception de)
					{
						logger.error(de.getMessage(), de);
					}
					try
					{
						trxStatus.tqFunction = getTqFunction();
					}
					catch(Exception de)
					{
						logger.error(de.getMessage(), de);
					}
					try
					{
						trxStatus.userId = getUserId();
					}
					catch(Exception de)
					{
						logger.error(de.getMessage(), de);
					}
					
					this.rpc_Connector.incFailedOutputTransformTransactions(trxStatus);
				}				
			}
			catch(Exception de)
			{
				logger.error(de.getMessage(), de);
			}
			
			logger.fatal("Failed to transform output=: " + (this.transactionOutputBytes != null ? new String(this.transactionOutputBytes) : ""));

			throw e;
		}
	}
	

	public void translateExceptionWrapper(Exception e)
	{

		// Replaces the final output with the subclass's error reply, so getTranformedOutputBytes
		// returns that instead of a transformed result.
		this.tranformedOutputBytes = translateException(e);
	}

	public void setTransactionType() throws Exception
	{
	}

	public void setHeaderType() throws Exception
	{
	}

	public boolean logTransaction()
	{
		return true;
	}

	public boolean doBreakCommand()
	{
		return true;
	}

	public void setTransactionData(byte[] requestData)
	{
		this.transactionInputBytes = requestData;
	}

	public byte[] getTransActionInputBytes()
	{

		return this.transactionInputBytes;

	}

	public byte[] getTransActionOutputBytes()
	{

		return this.transactionOutputBytes;
	}
	
	public void setTransActionOutputBytes(byte[] transActionOutputBytes)
	{
		this.transactionOutputBytes = transActionOutputBytes;
	}

	public byte[] getTransformedInputBytes()
	{

		return this.transformedInputBytes;

	}

	public byte[] getTranformedOutputBytes()
	{
		return this.tranformedOutputBytes;
	}

	protected void setTranformedOutputBytes(byte[] tranformedOutputBytes)
	{
		this.tranformedOutputBytes = tranformedOutputBytes;
	}

	public void setTransactionType(String transactionType) throws Exception
	{
		this.transactionType = transactionType;
	}
	
	public String getTransactionType()
	{
		return transactionType;
	}

	public void setBreakCommand()
	{
	}
	
	public Date getStartTime()
	{
		return this.startTime;
	}

	public Date getEndTime()
	{
		return this.endTime;
	}

	public InetAddress getClientAddress()
	{
		return parent.ipAddr;
	}
	
	/**
	 * Returns the trimmed text between the first <tag> and the first </tag>; for USER-ID and input
	 * <USER-ID> abc </USER-ID> the result is abc. Only the exact form <tag> matches, so a start
	 * tag with attributes is reported as not found, and the end tag is searched from the start of
	 * the whole string.
	 */
	public String getContent(String tag, String xmlData) throws Exception
	{
		String startTag = "<" + tag + ">";
		String endTag = "</" + tag + ">";
		int start = xmlData.indexOf(startTag);
		
		if (start == -1)
		{
			throw new Exception("Start tag for " + tag + " not found");
		}
		
		start += startTag.length();
		
		int stop = xmlData.indexOf(endTag);
		
		if (stop == -1)
		{
			throw new Exception("End tag for " + tag + " not found");
		}
		
		return xmlData.substring(start, stop).trim();
	}
	
	public String getTqFunction() throws Exception
	{
		// A cached value longer than one character is returned without re-parsing and without
		// touching isClaim; an empty or one-character value is parsed again on each call.
		if (tqFunction.length() > 1)
		{
			return tqFunction;
		}
		
		// Needs transformInput to have run; the transformed bytes are read as text in the platform
		// default charset.
		String xmlDataIn = new String(this.transformedInputBytes);
		tqFunction = getContent("TQ-FUNCTION", xmlDataIn);
		
		// Example: TQ-FUNCTION REALCLM with FUNCTION c marks a claim, as case is ignored; REALCLM
		// without a FUNCTION tag, or any other function, clears the flag.
		if (tqFunction.equalsIgnoreCase("REALCLM")) 
		{
			try
			{
				String function = getContent("FUNCTION", xmlDataIn);
				isClaim = function.equalsIgnoreCase("C");
			}
			catch (Exception e)
			{
				isClaim = false;
			}
		}
		else
			isClaim = false;
		
		
		return tqFunction;
	}
	
	public String getBypassPool() throws Exception
	{
		String xmlDataIn = new String(this.transformedInputBytes);
		
		try
		{
			// A missing POOL tag is not an error: it is logged at info, and null is both stored in
			// pool and returned.
			pool = getContent("POOL", xmlDataIn);
		}
		catch(Exception e)
		{
			pool = null;
			logger.info(e.getMessage());
		}
	
		return pool;
	}
	
	public String getUserId() throws Exception
	{
		String xmlDataIn = new String(this.transformedInputBytes);
		
		try
		{
			userId = getContent("USER-ID", xmlDataIn);
		}
		catch(Exception e)
		{
			// Without a USER-ID tag the server's trading partner is used as the user ID.
			userId = InterfaceClientServer.tradingPartner;
		}
		
		return userId;
	}
	
	public String getMhgAccountName()
	{
		return mhgAccountName;
	}
	
	/**
	 * Shared with the watchdog thread: true from the start of doRpcTransaction until the backend
	 * call returns or fails, and cleared by killThread on timeout.
	 */
	boolean busyWithTransaction = false;
	
	protected byte[] doRpcTransaction(byte[] transactionsInput, Socket socket, String connectorID, boolean addXML) throws Exception
	{
		boolean transactionCompleted = false;
		long backEndStartTime = -1;
	
		// Clears state from any earlier call on this object so the failure reports and the finally
		// block see only this call's connector and client.
		this.rpc_Connector = null;
		
		this.transactionOutputBytes = null;
		this.tcpipClient = null;
		
		trxStartTime = System.currentTimeMillis();
		busyWithTransaction = true;
		
		try
		{
			// If the socket cannot report an address, the text Client disconnected is recorded and
			// later passed on as the client IP.
			this.transactionDetails.remoteSocketDetails =  socket.getInetAddress().getHostAddress();
		}
		catch(Exception ne)
		{
			this.transactionDetails.remoteSocketDetails = "Client disconnected";
		}
		
		String clientIp = this.transactionDetails.remoteSocketDetails;
		
		try
		{
			// Get the rpc connector based on connectorID
			rpc_Connector =  InterfaceClientServer.getRPC_Connector(this.iHeader.getEnvString(), connectorID);

			if (rpc_Connector == null)
				throw new Exception("RPC Connector not found: connectorId = " + connectorID + ", environment = " + this.iHeader.getEnvString());
			
			this.transactionDetails.connector = connectorID;
			
			// Get tcp ip client object from rpc connector
			tcpipClient =  this.rpc_Connector.getPoolObject();
			// Connector settings are copied onto this object because the watchdog reads them from
			// its own thread.
			this.mhgAccountName = this.rpc_Connector.mhgAccountName;
			this.rpc_ConnectorTransactionTimeout =  this.rpc_Connector.transactionTimeout;
			this.rpc_ConnectorServerDetails = this.rpc_Connector.getServerDetails();

			if (tcpipClient == null) 
			{
				logger.error("tcpipClient == null");
				throw new Exception("tcpipClient == null");
			}
			
			backEndStartTime = System.currentTimeMillis();

			rpcTrxStartTime = System.currentTimeMillis();
			
			// Example: trxStartTime 1000 and a borrow finishing at 1040 give a poolWaitTime of 40
			// ms.
			poolWaitTime = (rpcTrxStartTime - trxStartTime);
						
			
			try
			{
				// The watchdog runs only when the connector does not rely on a socket read
				// timeout, and at most once per object; a failure to start it is logged and the
				// call goes ahead without one.
				if ((!rpc_Connector.useSoTimeOut) && (!threadStarted))
				{
					threadAlive = true;
					if (InterfaceClientServer.useThreadPool)
					{
						InterfaceClientServer.normalPriorityExecutorService.execute(this);
					}
					else
					{
						thread = new Thread(this);
						thread.start();
					}
				}
			}
			catch(Exception se)
			{
				logger.fatal("Failed to load transction thread: " + InterfaceClientServer.exceptionDetails(se));
			}
			
			// Do the rpc transaction over the tcpipClient and keep the returned bytes as the result
			this.transactionOutputBytes = tcpipClient.doHP_XML_RPC(transactionsInput);

			// Cleared as soon as the call returns so the watchdog stops timing this transaction.
			busyWithTransaction = false;
			
			StringBuffer sb = new StringBuffer("");

			// With addXML the reply is wrapped in an XML declaration and a doc element, so <A/>
			// becomes <?xml version='1.0'?><doc><A/></doc>.
			if (addXML)
				sb.append("<?xml version='1.0'?><doc>");
				
			String strTransActionOutputBytes = new String(this.transactionOutputBytes);
			
			sb.append(strTransActionOutputBytes);
			
			if (addXML)
				sb.append("</doc>");

			this.transactionOutputBytes = sb.toString().getBytes();
			
			// isClaim is read before this method calls getTqFunction, so it holds whatever an
			// earlier parse of this input left.
			if (isClaim)
			{
				InterfaceClientServer.incClaimTransactions();
				this.rpc_Connector.incClaimTransactions();
				
				try
				{
					// The amount is read from the unwrapped reply; a missing or non-numeric amount
					// is logged and only the zero-payment count is skipped.
					String totAmountToPay = getContent("TOT-AMOUNT-TO-PAY", strTransActionOutputBytes);
					
					double dTotAmountToPay = Double.parseDouble(totAmountToPay);
					
					if (dTotAmountToPay == 0)
					{
						InterfaceClientServer.incClaimZeroPaymentTransactions();
						this.rpc_Connector.incClaimZeroPaymentTransactions();
					}
				}
				catch(Exception e)
				{
					logger.error(e.getMessage(), e);
				}
				
			}
			
			long trxEndTime = System.currentTimeMillis();
			// Backend time only, excluding the pool wait.
			trxTime = trxEndTime - rpcTrxStartTime;

			TrxStatus trxStatus = new TrxStatus();

			trxStatus.trxTime = trxTime;
			trxStatus.poolWaitTime = poolWaitTime;
			trxStatus.isError = false;
			trxStatus.clientIP = clientIp;
			
			try
			{
				trxStatus.inputLength  = this.transactionInputBytes.length;
			}
			catch(Exception de)
			{
				logger.error(de.getMessage(), de);
			}
			
			try
			{
				trxStatus.outputLength  = this.transactionOutputBytes.length;
			}
			catch(Exception de)
			{
				logger.error(de.getMessage(), de);
			}
			
			try
			{
				trxStatus.tqFunction = getTqFunction();
			}
			catch(Exception de)
			{
				logger.error(de.getMessage(), de);
			}
			
			try
			{
				trxStatus.userId = getUserId();
			}
			catch(Exception de)
			{
				logger.error(de.getMessage(), de);
			}
			
			this.rpc_Connector.setTransactions(trxStatus);

			if ((this.rpc_Connector.getMinTrxTime() > 0) && (!this.rpc_Connector.isWaitForSyncToFinish()) && (this.rpc_Connector.isEnabled()) )
			{
				 /*
				 ** If a min trx time is set and the trx returned faster than that,
				 ** sleep the current thread for the rest of it
				 */
					try 
					{ 
							// Example: a minimum of 1000 ms and 300 ms from trxStartTime to the
							// reply give a 700 ms sleep; a remainder of 50 ms or less is not
							// slept. The pool object is still held while sleeping, as it is
							// returned only in finally.
							long timeToProcess = trxEndTime - trxStartTime;
							long timeToSleep = this.rpc_Connector.getMinTrxTime() - timeToProcess;							
							if (timeToSleep > 50) 
							Thread.sleep(timeToSleep); 
					} 
					catch(Exception e) 
					{ 
							logger.error(e.getMessage(), e); 
					}   

			}
					
			// Only this success path marks the transaction completed, which finally passes to the
			// connector along with the client.
			transactionCompleted = true;
			parent.incTransactions();
		}
		catch (PoolException pe)
		{
			busyWithTransaction = false;
			
			long dLong = System.currentTimeMillis();
			
			// A pool reporting itself disabled is logged at info rather than fatal, both before
			// and after the failure is recorded.
			if(pe.getMessage().contains("disabled"))
				logger.info(dLong + " - 1 " + pe.getMessage());
			else
				logger.fatal(dLong + " - 1 " +   pe.getMessage());
			
			// Wakes a dedicated watchdog from its sleep so it sees the cleared busy flag at once.
			if (this.thread != null)
				this.thread.interrupt();
			
			if (logger.isDebugEnabled())
				logger.debug(InterfaceClientServer.exceptionDetails(pe));
			
			if (this.rpc_Connector != null)
			{
				TrxStatus trxStatus = new TrxStatus();

				trxStatus.trxTime = trxTime;
				trxStatus.poolWaitTime = poolWaitTime;
				trxStatus.clientIP = clientIp;
				
				try
				{
					trxStatus.inputLength  = this.transactionInputBytes.length;
				}
				catch(Exception de)
				{
					logger.error(de.getMessage(), de);
				}
				
				try
				{
					trxStatus.outputLength  = this.transactionOutputBytes.length;
				}
				catch(Exception de)
				{
					logger.error(de.getMessage(), de);
				}
				
				try
				{
					trxStatus.tqFunction = getTqFunction();
				}
				catch(Exception de)
				{
					logger.error(de.getMessage(), de);
				}
				
				try
				{
					trxStatus.userId = getUserId();
				}
				catch(Exception de)
				{
					logger.error(de.getMessage(), de);
				}
				
				// The failing client is handed back to the connector together with the status.
				this.rpc_Connector.setfaultyTransactions(this.tcpipClient, trxStatus);
			}
			
			parent.incFailedConnections();
			
			if(pe.getMessage().contains("disabled"))
				logger.info(dLong + " - 2 " +   pe.getMessage());
			else
				logger.fatal(dLong + " - 2 " +   pe.getMessage(), pe);
			
			throw pe;
		}
		catch (TCPIPException e)
		{
			busyWithTransaction = false;
			if (this.thread != null)
				this.thread.interrupt();
			
			if (this.rpc_Connector != null)
			{
				TrxStatus trxStatus = new TrxStatus();

				trxStatus.trxTime = trxTime;
				trxStatus.poolWaitTime = poolWaitTime;
				trxStatus.clientIP = clientIp;
				
				// Null buffers are reported as length -1 here, instead of being logged as in the
				// other branches.
				trxStatus.inputLength = this.transactionInputBytes != null ? this.transactionInputBytes.length : -1;
				trxStatus.outputLength = this.transactionOutputBytes != null ? this.transactionOutputBytes.length : -1;
				
				try
				{
					trxStatus.tqFunction = getTqFunction();
				}
				catch(Exception de)
				{
					logger.error(de.getMessage(), de);
				}
				
				try
				{
					trxStatus.userId = getUserId();
				}
				catch(Exception de)
				{
					logger.error(de.getMessage(), de);
				}
				
				this.rpc_Connector.setfaultyTransactions(this.tcpipClient, trxStatus);
			}
			
			// A TCPIPException counts as a failed transaction, whereas a PoolException above
			// counts as a failed connection.
			parent.incFailedTransactions();
			
			throw e;
		}			
		finally
		{
			// Runs for every outcome, including exceptions not caught above; backEndStartTime
			// stays -1 if the failure came before the backend call.
			busyWithTransaction = false;
			if (this.rpc_Connector != null)
				this.rpc_Connector.returnPoolObject(this.tcpipClient, backEndStartTime, this.transactionDetails, transactionCompleted);
		}
				
		// Reached only on success; the interrupt ends the dedicated watchdog's current sleep.
		if (this.thread != null)
			this.thread.interrupt();
		
		return this.transactionOutputBytes;
	}	
	
	/**
	 * Stops the watchdog loop and clears the busy flag; run calls this itself on timeout.
	 */
	public void killThread()
	{
		threadAlive = false;
		
		busyWithTransaction = false;
		if (this.thread != null)
			this.thread.interrupt();
		
	}
	
	public void run()
	{
		threadStarted = true;
		
		// The outer loop idles between transactions on this object; the inner loop polls every 500
		// ms while one is in flight.
		while(threadAlive)
		{
			while (busyWithTransaction)
			{
				try 
				{ 
					long currentTime = System.currentTimeMillis();
					long timeSpendOnTrx = currentTime - this.trxStartTime;
					
					// Example: with the default 10000 ms limit and a call started at 0, the first
					// check at or after 10000 ms stops the watchdog and closes the client that the
					// calling thread is still using.
					if (timeSpendOnTrx >= this.rpc_ConnectorTransactionTimeout)
					{
						// Checked again because the calling thread may have finished between the
						// time test and here.
						if (busyWithTransaction)
						{
							killThread();
							
							long rpcTimeOnly = currentTime - rpcTrxStartTime;
							
							logger.fatal("Aborting RPC to " + rpc_ConnectorServerDetails + ", poolWaitTime = " + poolWaitTime + 
								", rpcTimeOnly = " + rpcTimeOnly + ", timeSpendOnTrx = " + timeSpendOnTrx);
							
							try
							{
								this.tcpipClient.closeUp();
							}
							catch (Exception e2)
							{
								logger.debug(e2.toString(), e2);
							}
						}
					}
					else
						Thread.sleep(500);
				}
				catch (InterruptedException ie)
				{
					// An interrupt, such as the one sent when the call ends, only cuts the sleep
					// short; the loop then reads the busy flag again.
					if (logger.isDebugEnabled())
					{
						logger.debug("Failed to monitor TRX to " + rpc_ConnectorServerDetails + ", " + InterfaceClientServer.exceptionDetails(ie));
					}
				}
				catch (Exception e) 
				{ 
					killThread();
					logger.error("Failed to monitor TRX to " + rpc_ConnectorServerDetails + ", " + InterfaceClientServer.exceptionDetails(e), e); 
				}
			}
			
			try
			{
				// Ends the watchdog once 5 minutes (300000 ms) have passed since the last
				// transaction started on this object, so an idle object does not hold a thread
				// forever.
				if ( (threadAlive) && ((System.currentTimeMillis() - trxStartTime) > (5 * 60 * 1000)) )
				{
					logger.error("No activity in trx monitor thread for 5 minutes. Aborting it...") ;
					threadAlive = false;
				}
				Thread.sleep(200);
			}
			catch (InterruptedException ie) 
			{ 
				
			}
		}
		
		if (logger.isDebugEnabled())
			logger.debug("Ending trx monitor thread to " + rpc_ConnectorServerDetails);
	}
}

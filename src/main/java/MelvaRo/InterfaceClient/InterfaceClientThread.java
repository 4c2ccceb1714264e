/*
 * Serves one client socket connection. run() repeatedly reads a fixed-length header, then a
 * payload whose length the header gives, and hands both to a transaction object built by
 * reflection from class names configured on InterfaceClientServer. Each request runs inline
 * through doTransaction or is handed to an ASyncTransactionThread. processRequest picks a backend
 * pool, consults the shared cache to skip a pool already marked failing, and fails over through
 * the connector's secondary pools. Errors become responses built by processError, and any
 * exception reaching run() ends the loop, unregisters the client and closes the streams and
 * socket.
 */
package MelvaRo.InterfaceClient;

import MelvaRo.Cache.MhgCache;
import MelvaRo.Diagnostics.InterfaceLogger;
import MelvaRo.TcpPool.PoolException;
import MelvaRo.TcpPool.RPC_Connector;
import MelvaRo.TcpPool.TCPIPException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Calendar;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class InterfaceClientThread implements Runnable{
		
	/**
	 * Buffered wrappers over the socket streams; run() closes and nulls both when the client loop
	 * ends, so writes after that point cannot succeed.
	 */
	DataOutputStream out = null;  
	DataInputStream in = null; 
	public Socket socket = null;
	
	public MhgCache mhgCache = null;
	
	//for stats/status
	/**
	 * This class is for holding onto the information on the connected clients.
	 */
	public 	InetAddress ipAddr = null;
	/**
	 * Per-connection counters, each bumped by the matching inc method together with the
	 * server-wide total, and reported by toXmlString.
	 */
	long transactions = 0;
	long failedTransactions = 0;
	long pingAndHandshakes = 0;
	long failedConnections = 0;
	long failedInputTransformTransactions = 0;
	long failedOutputTransformTransactions = 0;
	long generalExceptionCounter = 0;
	/**
	 * Address and socket text with '/' replaced by a space; XML_SocketInfo is also the key used to
	 * register and unregister this client with the server.
	 */
	String xml_IP_ADD = null;
	String XML_SocketInfo = null;
	String environmentVariable = "default";
	boolean synchronousTransactions = false;
	/**
	 * Resolved once per connection from the server's configured class names; getHeaderObject and
	 * getTransactionInstance instantiate from these for every request.
	 */
	Class<?> headerClass = null;
	Constructor<?> transactionConstructor = null;
	
	public static final Logger logger = Logger.getLogger(InterfaceClientThread.class);
	
	public InterfaceClientThread(){};


  	/**
  	 * Any failure in the reflective lookups or in socket setup propagates, so no thread object is
  	 * created for that socket.
  	 */
  	public InterfaceClientThread(Socket s, boolean synchronousTransactions)  throws Exception	{
	  	
	 if (InterfaceClientServer.headerClassName != null)
	 {
	 	 headerClass = Class.forName(InterfaceClientServer.headerClassName);
	 }
		 
	 if (InterfaceClientServer.transactionClassName != null)
	 {
	 	Class<?> cls = Class.forName(InterfaceClientServer.transactionClassName );
	 	// The configured transaction class must expose a public constructor taking (byte[],
	 	// InterfaceHeader, InterfaceClientThread); otherwise getConstructor throws and
	 	// construction fails.
	 	transactionConstructor = cls.getConstructor(new Class[]{byte[].class,InterfaceHeader.class,InterfaceClientThread.class });
	 }
		
		
	  this.socket = s;
	  // A read blocked for 60 seconds throws a socket timeout, which is an IOException, so run()
	  // treats an idle client as disconnected.
	  socket.setSoTimeout(60000); //60 seconds - readTimeout
	  this.out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
	  this.in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
	  ipAddr = socket.getInetAddress();
	  this.xml_IP_ADD = ipAddr.toString();
	  this.XML_SocketInfo = socket.toString();
	  this.xml_IP_ADD = this.xml_IP_ADD.replace('/', ' ');
	  this.XML_SocketInfo = this.XML_SocketInfo.replace('/', ' ');
	  this.synchronousTransactions = synchronousTransactions;
	  
		  try{
			// A cache setup failure does not stop the connection: it switches both cache flags off
			// server-wide, so every client then skips the cache path in processRequest.
			mhgCache = MhgCache.getInstance(InterfaceClientServer.distributedCacheIP,InterfaceClientServer.distributedCachePort);
			// Prefixing keys with host and trading partner keeps this server's entries apart from
			// others sharing the same cache.
			mhgCache.setNamespace(InterfaceClientServer.trafficServerHostName+":"+InterfaceClientServer.tradingPartner +":");
		  	
		  } 
		  catch (Exception e) {
				   logger.info("******************************************************************* "+e.getMessage() );
				   InterfaceClientServer.distributedCacheEnabled = false;
				   InterfaceClientServer.startDistributedCacheEnabled =false;
		   }   

	  
	  logger.warn("**"+socket.toString() + " Connected");
		 
	}

  	
  	/**
	 * This method is written to be extended by sub classes. It will make a copy of the members of the original InterfaceClientThread
	 */
  public InterfaceClientThread(InterfaceClientThread interfaceClientThread) throws Exception
  {
	  // Only configuration, client identity and the cache handle are copied; socket, streams and
	  // counters keep their default values in the new object.
	  headerClass = interfaceClientThread.headerClass;
	  transactionConstructor = interfaceClientThread.transactionConstructor;
	  ipAddr = interfaceClientThread.ipAddr;
	  xml_IP_ADD = interfaceClientThread.xml_IP_ADD;
	  XML_SocketInfo = interfaceClientThread.XML_SocketInfo;
	  mhgCache = interfaceClientThread.mhgCache;
	  synchronousTransactions = interfaceClientThread.synchronousTransactions;
  }
  	
  	
  	
  InterfaceTransaction getTransactionInstance(byte[] requestData, InterfaceHeader iHeader,InterfaceClientThread parent) throws Exception
  {
	   // Argument order must match the constructor signature looked up in the constructor:
	   // payload, header, owning connection.
	   Object  arguments[] = {requestData,iHeader,parent};
	 
       return (InterfaceTransaction)transactionConstructor.newInstance( arguments );
	  	
  }
  	
  	
  	/**
	 * This method is used to create a new instance of the header set in the client 
	 */
  public InterfaceHeader getHeaderObject()  throws Exception
  {
	  // Uses the class's no-argument constructor, so the configured header class needs one.
	  return (InterfaceHeader)headerClass.newInstance();
  }
  
  
  /**
	 * This method is used to create a new instance of the InterfaceTransaction set in the client 
	 */
  public InterfaceTransaction getInterfaceTransaction( byte[] requestData, InterfaceHeader iHeader) throws Exception  	
  {

	 return getTransactionInstance(requestData, iHeader,this);	     
  }
	 
  
  
  /**
   * Zero or at-or-above trxAbortSizeLimit aborts with an exception; above trxSizeLimit only counts
   * and logs. With limits 1000 and 5000, a length of 3000 is logged and read, while 5000 throws.
   */
  public void checkDataReadLimit(long lengthToRead) throws Exception
  			{
		  if (lengthToRead == 0)
		  {
				String dStr = "Data to read size == 0. Aborting TRX : lengthToRead = " +lengthToRead +", tradingPartner = " +InterfaceClientServer.tradingPartner;
				logger.fatal(dStr);
				InterfaceClientServer.incAbortTrxOnSize();
				throw new Exception (dStr);
		  }
		  
		  
		  if ( lengthToRead >= InterfaceClientServer.trxAbortSizeLimit)
		  	{
				String dStr = "Data to read size exceed abort limit. Aborting TRX : lengthToRead = " +lengthToRead +", tradingPartner = " +InterfaceClientServer.tradingPartner;
				logger.fatal(dStr);
				InterfaceClientServer.incAbortTrxOnSize();
			   throw new Exception (dStr);
			}
		  
		  if ( lengthToRead > InterfaceClientServer.trxSizeLimit)
          {
			InterfaceClientServer.incTrxOverSizeLimit();
			logger.error("Data to read size exceed limit: lengthToRead = " +lengthToRead +", tradingPartner = " +InterfaceClientServer.tradingPartner);
  			}
  }
  
  
  
  /**
	 * This method is used to read data from the socket connection into the thread.
	 */
  public byte[] readData(int contentLength) throws Exception
  {
	  // Runs before the zero-length test, so a zero length throws here; callers needing an empty
	  // payload must skip readData.
	  checkDataReadLimit(contentLength); // check for abort.
	  int bytesRead = 0;
	  int numBytes = 0;
      if(logger.isDebugEnabled()) logger.debug("Reading data from " + socket.toString() +" - "+contentLength + " bytes");
      byte[] buffer = new byte[contentLength];

      if (contentLength == 0)
      {
    	  return buffer;
    	  
      }

      // A single read may return fewer bytes than asked, so it loops, asking only for the
      // remainder. For 100 bytes arriving as 60 then 40, numBytes goes 60, 100 and the loop
      // breaks.
      while ((bytesRead = in.read(buffer, numBytes, (contentLength-numBytes))) > 0)
      {
    	    numBytes += bytesRead;
    	    if (numBytes == contentLength) break;
      }
      
      if (logger.isDebugEnabled()) logger.debug(new String(buffer));
    
      // A read of -1 (end of stream) before the buffer is full ends the loop short; this turns it
      // into a TCPIPException, which run() treats as a disconnect.
      if (bytesRead <= 0 && numBytes!= contentLength) throw  new  TCPIPException ("Socket read error: read " + numBytes+" i.o "+contentLength +" bytes from socket");
      
      if(logger.isDebugEnabled()) logger.debug("--S--" +   socket.toString() + "--" + new String(buffer) + "--E--");
      
      return buffer;
  }
  
  @Override
  public void run() {
			
			boolean client_Connected = true;
			// Registers before the loop; the matching removeClient after the loop runs however the
			// loop ends.
			InterfaceClientServer.addClient(XML_SocketInfo, this);
			// Each pass handles one request. Every exception path below clears client_Connected,
			// so any error ends this client's session.
			while( client_Connected )
			{
				
				byte[] incommingData = null;
			    InterfaceHeader iHeader = null;
				
				InterfaceTransaction iTrans = null;
				
				try
				{
					// -- HEADER -- Get the header for this connection
					
					iHeader = getHeaderObject();
					try
					{
					 // The header length comes from the header object itself; setInputHeader
					 // parses the text, and a NumberFormatException from it is handled separately
					 // below.
					 iHeader.setInputHeader(new String(readData(iHeader.getInputHeaderLength())));  
					}
					catch (IOException eIO)
					{
						// I/O and transport failures are rethrown untouched so the outer handlers
						// treat them as a plain disconnect without writing a response.
						throw eIO;
					}
					catch (TCPIPException eTcp)
					{
						throw eTcp;
					}
					catch (NumberFormatException nfe) 
					{
						try
						{
						logger.fatal("NumberFormatException: Failed to read header from: " + socket.toString() + ", e = "+nfe.getMessage());
						}
						catch (Exception eee)
						{
						logger.fatal("NumberFormatException: Failed to read header from: "+ "UNKNOWN");
						}
						throw nfe;
					}
					catch (Exception eh)
					{
						// For other header errors an empty-payload transaction is built only to
						// produce a formatted error response for the client.
						iTrans = getInterfaceTransaction( "".getBytes(),iHeader); //dummy transaction used to build the error response
						
						if (iTrans != null && iTrans.transactionOutcome != null) iTrans.transactionOutcome.setFailed();
						
						
						byte[] errorRes = processError(iTrans, iHeader,eh, InterfaceClientServer.interfacelogger);
						
						// The output header must carry the error body's length so the client knows
						// how many bytes follow.
						iHeader.setDataLength(errorRes.length);
						
						this.writeHeaderAndData(iHeader.getOutputHeaderString().getBytes(),errorRes );
						
						if (InterfaceClientServer.tailWatchServer != null)
							{
							StringBuffer sb = new StringBuffer();

							sb.append("<DOC>");
							sb.append(taggedString("INPUT", new String(iTrans.getTransformedInputBytes())));
							sb.append(taggedString("OUTPUT", new String(errorRes)));
							sb.append("</DOC>");

							InterfaceClientServer.tailWatchServer.streamData(sb.toString());
							}
						
						  try
						   {  
						  	if (iTrans != null) iTrans.killThread();
						   } 
						   catch (Exception eee)
						   {
							  logger.error(eee.toString(),  eee); 
						   } 
						  
						   iTrans = null;
						
						   
						// The error response has been sent; rethrowing still ends the connection
						// through the generic handler below.
						throw eh; //rethrow - while loop will exit
						
						
					}
				 
					// Started after the header is read, so the reported read time covers only the
					// payload read and tag stripping.
					long start = System.currentTimeMillis();
					
					//now we have everything to go ahead and read the payload
					
					incommingData = null;
					
					// readData would reject a zero length through checkDataReadLimit, so a
					// header-only request gets an empty array without reading.
					if (iHeader.getDataLength() == 0)
					{
						incommingData = new byte[0];
						if (logger.isDebugEnabled()) logger.debug("zero payload length. Header only");
					}
					else
					{
						incommingData = this.readData(iHeader.getDataLength());
					}
					
					
					// Remove tabs and line breaks following a closing '>'
					byte[] convertedIncommingData = incommingData;
					try
					{
						// Only tabs and line breaks directly after '>' are dropped: "<a>\n\t<b>"
						// becomes "<a><b>". Plain spaces are kept.
						incommingData = removeSpacesBetweenTags(new String(incommingData)).getBytes();
					}
					catch (Exception e)
					{
						//Do Nothing, we will just use the original data
						incommingData = convertedIncommingData;	
					}
					
					
					long end = System.currentTimeMillis();
				 
					// In synchronous mode the next header is not read until this response is
					// written; otherwise the loop goes straight back to reading.
					if (this.synchronousTransactions == true)
					{
						doTransaction(  iHeader,  incommingData,   end - start);
					}
					else // new ASyncTransactionThread
					{
						new ASyncTransactionThread(this,  iHeader,  incommingData,   end - start);
					}

					// Streams the payload after tag stripping, not the raw bytes read from the
					// socket.
					if (InterfaceClientServer.inputDataServer!= null) InterfaceClientServer.inputDataServer.streamData(new String(incommingData));
				       
				}
				catch (SocketException se)
				{
					client_Connected = false;
					logger.debug("SocketException Client disconnected. "+ se.toString(), se);
				}
				catch (IOException se)
				{
					client_Connected = false;
					logger.debug("IOException Client disconnected. "+ se.toString(), se);
				}
				catch (TCPIPException tcpe)
				{
					client_Connected = false;
					logger.debug("TCPIPException Client disconnected. "+ tcpe.toString(), tcpe);
				}
				catch (NumberFormatException nfe) 
				{
					client_Connected = false;
					logger.debug("NumberFormatException Client disconnected. "+ nfe.toString(), nfe);
				}
				catch (Exception e)
				{
					client_Connected = false;
					String clientID = "";
					try 
					{
						clientID = socket.toString();
					}
					catch (Exception ee) { logger.error(ee.getMessage(), ee);}

					String dataIn = "'EMPTY'";
					try
					{
						if ( incommingData != null ) dataIn = new String(incommingData);
					}
					catch (Exception de) {logger.error(de.getMessage(), de);}

					logger.error("Client Exception - Client = " + clientID +", dataIn =\n" +dataIn + "\ne = "+ InterfaceClientServer.exceptionDetails(e));
				}
				catch (Throwable te)
				{
					client_Connected = false;
					String clientID = "";
					try 
					{
						clientID = socket.toString();
					}
					catch (Exception ee) { logger.error(ee.getMessage(), ee);}

					String dataIn = "'EMPTY'";
					try
					{
						if ( incommingData != null ) dataIn = new String(incommingData);
					}
					catch (Exception de) {logger.error(de.getMessage(), de);}

					
				
					logger.fatal("***** Client Throwable - Client = " + clientID +", dataIn =\n" +dataIn + "\ne = "+ InterfaceClientServer.throwableDetails(te));

				}
			
			} //end of while (client_Connected)
			
			// Each cleanup step has its own try so a failure in one does not stop the streams and
			// socket from being closed.
			try
			{
				InterfaceClientServer.removeClient(XML_SocketInfo, this);
			}
			catch (Exception de) { logger.fatal("Failed to remove client: " + de.getMessage(), de);}
			
			try
			{
				in.close();
			}
			catch (Exception e){ logger.error(e.getMessage(), e);}
			
			try
			{
				out.close(); 
			}
			catch (Exception e){ logger.error(e.getMessage(), e);}
			
			try
			{
				socket.close();
			}
			catch (Exception e){logger.error(e.getMessage(), e);}
			
			in = null;
			out = null;
			
		} //end of run()

	
	/**
	 * The find() test only skips replaceAll when nothing matches; either way the result is the
	 * input as a String.
	 */
	public String removeSpacesBetweenTags(CharSequence input) 
	{
		// Remove tabs and line breaks that follow a '>'
		Pattern pattern = Pattern.compile(">[\t\r\n]+"); 

		Matcher m = pattern.matcher(input);

		if (m.find()) 
			input = m.replaceAll(">");

		return input.toString();
	}	
	 
	
	 /**
		 * Processes one request synchronously and writes the response back to the client.
		 */
	 
	void doTransaction(InterfaceHeader iHeader, byte[] incommingData,long timeToReadData) throws Exception
	{
		// Any exception is held rather than thrown at once so killThread still runs on the
		// transaction; it is rethrown after cleanup, like a finally block.
		Exception exceptionResult = null;
		
		InterfaceTransaction iTrans = null;
		
		try
		{
			iTrans = getInterfaceTransaction( incommingData, iHeader);
			try
			{
			  // Read metrics are filled in a separate try, so a failure to record them never fails
			  // the transaction.
			  iTrans.transactionDetails.dataReadLength = incommingData.length;
			  iTrans.transactionDetails.dataReadTime = timeToReadData;
			}
			catch (Exception eee)
			{
				logger.error(eee.getMessage(), eee);	
			}
			
			byte[] outputResult = processRequest(iTrans,  incommingData , iHeader);

			if (logger.isDebugEnabled()) logger.debug(new String(outputResult)); 
			  
		   // The response length must be set before the output header string is built, because the
		   // header tells the client how many bytes follow.
		   iHeader.setDataLength(outputResult.length);
		   long start = System.currentTimeMillis();
		   this.writeHeaderAndData(iHeader.getOutputHeaderString().getBytes(),outputResult );
		   long end = System.currentTimeMillis();
		   
		   try
		   {
			iTrans.transactionDetails.dataWriteLength = outputResult.length;
			iTrans.transactionDetails.dataWriteTime = end-start;
		   }
		   catch (Exception eee)
		   {
			   logger.error(eee.getMessage(), eee);
		   }
		   
		   
		   
		   
		}
		catch (Exception e)
		{
			exceptionResult = e; //hold onto the exception.
		}
		
		
		
		
		
		   try
		   {  
		  	if (iTrans != null) iTrans.killThread();
		   } 
		   catch (Exception eee)
		   {
			  logger.error(eee.toString(),  eee); 
		   } 
		  
		   iTrans = null;
		
		if (exceptionResult != null) throw exceptionResult;
		

	
	}
	
	public void getConnecterPoolId()
	{
	}

	

	
	/**
	 * Wraps data as <tag>data</tag> with no escaping; for example tag "INPUT" and "x" give
	 * "<INPUT>x</INPUT>".
	 */
	String taggedString(String tag, String data)
	{
		StringBuffer taggedSb = new StringBuffer();
		taggedSb.append("<"+tag +">");
		taggedSb.append(data);
		taggedSb.append("</"+tag+">");
		return taggedSb.toString();
	}
	
	/**
	 * Returns the bytes to send back. Ordinary errors are turned into an error response here
	 * rather than thrown; this method only throws when the pool is configured to drop the client
	 * on error, or from the error handling itself.
	 */
	public byte[] processRequest(InterfaceTransaction iTrans,  byte[] requestData , InterfaceHeader iHeader) throws Exception
	{
		
		byte[] outputResult = null;
		String dPoolID = null;

		//normal process
		if (!iTrans.isPingOrHandshake())
		{
			// Sets the transaction's break state before the loop; the loop keeps running until
			// doBreakCommand() reports true.
			iTrans.setBreakCommand();
			
			try
			{
				// Each pass re-derives the header and transaction types, validates, transforms the
				// input and calls a backend, so a transaction can drive several backend calls; the
				// response comes from the last pass.
				do //outer processing loop, repeated until doBreakCommand() is true
				{
					iTrans.setHeaderType();
					iTrans.setTransactionType();
					iHeader.validEnvironment(); 
					iTrans.validTransactionType();
					
					if (iTrans.isPingOrHandshakeFunction()) incPingAndHandshakes();
				
				
					iTrans.transformInput();
					
					iTrans.preTransactionDebugInfo();
					
					String tqFunction = iTrans.getTqFunction();
					logger.debug("tqFunction = " + tqFunction);
					dPoolID = null;
					try
					{
						// The function cross-reference maps a function name to an entry whose key
						// is the pool id. A missing function or a lookup failure leaves dPoolID
						// null and falls back below.
						Map.Entry<String,String> dFunkDetails = InterfaceClientServer.tqFunctionXRef.get(tqFunction);
						if (dFunkDetails != null)
							{
							dPoolID = dFunkDetails.getKey();
							}
					}
					catch (Exception tqfe)
					{
					logger.error(tqfe.getMessage(), tqfe);
					}
		
			  
					// Fallback order: the transaction's bypass pool, with a blank value treated as
					// none, then a fixed default pool id.
					if (dPoolID == null) {
						logger.debug("iHeader.getEnvString() = " + iHeader.getEnvString());  
						dPoolID = iTrans.getBypassPool();
						
						if (dPoolID != null  && dPoolID.trim().length() == 0) dPoolID = null;
						
						if (dPoolID == null) dPoolID = "COBOL";
					}
		
					logger.debug("pool id = " + dPoolID);
			  
					try
					{
						 logger.info("**"+socket.toString() + " Data out: " +  new String(iTrans.getTransformedInputBytes()));
					}
					catch (Exception te)
					{
						logger.error(te.getMessage(), te);
					}
			  
		
					String key = "";
					String member = "";
					String envString = iHeader.getEnvString();
		
					RPC_Connector rpc_ConnectorUseCache = null;
		
					// When the cache was configured but is down, caching is switched off for
					// everyone; otherwise the flag is restored to its configured value, so caching
					// resumes once the cache is alive again.
					if (InterfaceClientServer.startDistributedCacheEnabled == true && ! mhgCache.isCacheAlive()){
						if (logger.isDebugEnabled()) logger.debug(Calendar.getInstance().getTime() + " NOT ALIVE");
						InterfaceClientServer.distributedCacheEnabled =false;
					}
					else
					{
						InterfaceClientServer.distributedCacheEnabled = InterfaceClientServer.startDistributedCacheEnabled; // only a configured cache
						try {
							rpc_ConnectorUseCache = InterfaceClientServer.getRPC_Connector(iHeader.getEnvString(), dPoolID);
							member = iTrans.getContent("MEMBER",new String(iTrans.getTransformedInputBytes()));
							// Cache key is environment plus member, e.g. env "PROD" and member
							// "123" give "PROD:123", under the namespace set in the constructor.
							key = envString + ":"+ member;
							if (logger.isDebugEnabled()) logger.debug( Calendar.getInstance().getTime() +" SET >>>>>" + envString+":"+member + " >>>>>>> ");
						} 			
						catch (Exception e) {
							logger.info(e.getMessage() + " Member info for Standin Mechanisim not found ",e);
						}
					}
		
					try
					{   
						// A cached key marks this env:member as recently failed on the primary
						// pool, so the PoolException skips straight to the backup path below.
						if (InterfaceClientServer.distributedCacheEnabled && rpc_ConnectorUseCache.isUseCache() && !member.trim().equals("")) {
							if (logger.isDebugEnabled()) logger.debug(Calendar.getInstance().getTime() + " BEFORE CACHE CHECK");
							if (mhgCache.get(key )!= null){
								if (logger.isDebugEnabled()) logger.debug(Calendar.getInstance().getTime() + ">>>>>>>>>> throwing EXCEPTION");
								throw new PoolException("Memcached - Diverting to secondary pool "+ key);
							}
						}
					 
						if (logger.isDebugEnabled()) logger.debug(Calendar.getInstance().getTime() + " BEFORE MAIN PROCESS");
						iTrans.processTransaction(dPoolID);
					   
					   if (iTrans != null && iTrans.transactionOutcome!= null) iTrans.transactionOutcome.setSuccessful();
					} //try to process transaction
					catch (Exception te)
					{
						       
						  if (logger.isDebugEnabled()) logger.debug(">>>>>>>   SECONDARY" + te.getMessage());
						  
						  // After a primary failure the key is cached with the configured timeout,
						  // so later requests for the same member skip the primary until the entry
						  // expires.
						  if (InterfaceClientServer.distributedCacheEnabled && rpc_ConnectorUseCache.isUseCache() && !member.trim().equals("")) {
									 if (logger.isDebugEnabled()) logger.debug(Calendar.getInstance().getTime() + " >>>>> SETTING MEMCACHED");
									 mhgCache.set(key,InterfaceClientServer.distributedCacheEntryTimeout,key);
								}
						  // Messages containing "disabled" after their first character are logged
						  // at info rather than fatal.
						  if (te.getMessage() != null && te.getMessage().indexOf("disabled") > 0) logger.info(te.getMessage());else logger.fatal(te.getMessage(), te);
					     
				 	
					     RPC_Connector rpc_Connector = InterfaceClientServer.getRPC_Connector(iHeader.getEnvString(), dPoolID);
					     
					     //loop to go around the backup servers to give a chance to get the data out of the system.
					     Exception lastException = te;
					     int numOfBackups = rpc_Connector.secondaryConnectors.size();
					
						
						// With no secondary pools the original exception goes to the outer handler
						// and becomes an error response.
						if (numOfBackups == 0) throw te;
						
						// An auto-disable connector is switched off on its first failure here,
						// before the backups are tried.
						if (rpc_Connector.isAutoDisable() && rpc_Connector.isEnabled())
						{
							rpc_Connector.setEnable(false);
							logger.debug("Disabled RpcConnector: " + rpc_Connector.connectorDetails);
						}
						
					     
						int i = 0;
						// Tries the secondaries in list order and stops at the first success. For
						// backups [B, C], B failing and C succeeding leaves lastException null.
						while (lastException != null  && i < numOfBackups)
						{
							try
							{
								 String dStr = dPoolID;
								 dPoolID = rpc_Connector.secondaryConnectors.get(i++);
								 // The outcome is marked as a backup only once, on the first
								 // secondary attempt.
								 if (i==1)iTrans.transactionOutcome.setBackup();
								 logger.info(iHeader.getEnvString() + ":" + dStr + " Transaction failed. Trying the backup servers..." + iHeader.getEnvString() + ":" + dPoolID);
								 iTrans.processTransaction(dPoolID);
								 if (iTrans != null &&  iTrans.transactionOutcome!= null) iTrans.transactionOutcome.setSuccessful();
								 lastException = null;
							 }
							 catch (Exception te2)
							 {
								logger.error(te2.getMessage(), te2);
						    }
						}
					     
						if (lastException != null) {

							 if (iTrans != null &&  iTrans.transactionOutcome!= null) iTrans.transactionOutcome.setFailed();
								
							//disable environment
							 if (InterfaceClientServer.autoDisable) 
							 {
								 // When every backup fails and auto-disable is set, the whole
								 // server is marked inactive.
								 InterfaceClientServer.setActiveState(false);
								}
							   
								// The client receives only the generic error text, not the backend
								// exception's message.
								throw new Exception(errorStringToReturn);
								
								
					   }
					}
		
			  try
				{
					 logger.info("**"+socket.toString() + " Data in: "+  new String(iTrans.getTransActionOutputBytes()));
				}
				catch (Exception te)
				{
					logger.error(te.getMessage(), te);
				}
			
			  	// Output transform and logging run only when a pool call succeeded, since any
			  	// failure above leaves the loop by an exception.
			  	iTrans.transformOutput();
			  
			  	iTrans.postTransactionDebugInfo();
			  
			  	if (InterfaceClientServer.interfacelogger != null && iTrans.logTransaction()) InterfaceClientServer.interfacelogger.addMessage(iTrans, iHeader);
					
				if (InterfaceClientServer.tailWatchServer != null)
				{
					StringBuffer sb = new StringBuffer();

					sb.append(taggedString("INPUT", new String(iTrans.getTransformedInputBytes())));
					sb.append(taggedString("OUTPUT", new String(iTrans.getTransActionOutputBytes())));

					
					InterfaceClientServer.tailWatchServer.streamData(sb.toString());
				}
					
				}while(!iTrans.doBreakCommand()); //outer processing loop
			  

				outputResult = iTrans.getTranformedOutputBytes();

			 
			} //try for outer processing loop 
			catch (Exception e)
			{
			  if (logger.isDebugEnabled()) logger.debug(InterfaceClientServer.exceptionDetails(e));
			  logger.error(e.toString(), e);
			  // The error bytes replace the normal response, so the client still gets a reply in
			  // the current format.
			  outputResult =  processError(iTrans, iHeader,e, InterfaceClientServer.interfacelogger);
			  
			  
			  if (InterfaceClientServer.tailWatchServer != null)
				{
					StringBuffer sb = new StringBuffer();

					if (iTrans.getTransformedInputBytes() == null)
						sb.append(taggedString("INPUT", new String(iTrans.getTransActionInputBytes())));
					else	
						sb.append(taggedString("INPUT", new String(iTrans.getTransformedInputBytes())));
				
					sb.append(taggedString("OUTPUT", new String(outputResult)));

					
					InterfaceClientServer.tailWatchServer.streamData(sb.toString());
				}
			  
			  RPC_Connector rpc_Connector = null;
			  // dPoolID is null if the failure came before pool selection, and then no connector
			  // is consulted.
			  if (dPoolID != null) rpc_Connector = InterfaceClientServer.getRPC_Connector(iHeader.getEnvString(), dPoolID);
			  // Throwing here reaches run() without writing the error response, which ends the
			  // connection.
			  if (rpc_Connector != null && rpc_Connector.dropClientOnError )
			  {
				  logger.error("Dropping client connection: " + e.toString(), e);
				  throw new Exception ("Dropping client connection: " + e.toString());
				  
			  }
			 
			}
		}//end of the if (!iTrans.isPingOrHandshake())
		else
		{

			// Ping and handshake requests skip the processing loop and any backend call; the
			// transaction's output bytes are returned as is.
			incPingAndHandshakes();

			outputResult = iTrans.getTranformedOutputBytes();  
		}

		return outputResult;
				
	}
	
	
    static final String errorStringToReturn = "We are unable to process your transaction at this time. Please try again later";
     
   /**
    * Shared static instance, so every translated error starts from the same generic message.
    */
   static final Exception errException =  new Exception(errorStringToReturn);
     
   private byte[] processError(InterfaceTransaction iTrans, InterfaceHeader iHead,Exception e,InterfaceLogger ilogger)
     {
		byte[] errorResult = null;
		
		logger.debug("TOBIAS >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>  " + iTrans.logTransaction() + " " + ilogger);
		
		incGeneralExceptionCounter();
		
		// The transaction formats the error first; the built-in fallbacks below are used only when
		// it produces no output.
		iTrans.translateExceptionWrapper(errException);
		errorResult = iTrans.getTranformedOutputBytes();
		
		if (errorResult == null)
		{
			 if (InterfaceClientServer.internalMessages)
			 {
				 int error = 9999;
				 String message = "System Error";

				 // Codes: 9000 for PoolException, 9001 for TCPIPException, 9999 otherwise. In
				 // every branch the message becomes the exception's own message.
				 if (e instanceof PoolException) 
				 {
					 error = 9000;
					 message = e.getMessage();
				 }
				 if (e instanceof TCPIPException) 
				 {
					 error = 9001;
					 message = e.getMessage();
				 }
				 else
				 {
					 message = e.getMessage();
				 }

				 errorResult = buildInternalError(error,message).getBytes();
			 }
			 else
			 {
				// Without internal messages the reply is plain text that echoes the input header,
				// the raw request and the exception.
				String dStr = "Transaction error. Header = |" + iHead.getInputHeaderString() + "|, transaction = "+ new String(iTrans.getTransActionInputBytes()) +". Exception = " +  e.toString(); 
				errorResult = dStr.getBytes();
			}
		}
	        
	     //log the errs
	     String errStr1 = null;
	    	 // Each part is built in its own try so a null byte array yields placeholder text
	    	 // instead of breaking the error path.
	    	 try{errStr1 = new String(iTrans.getTransformedInputBytes());}catch (Exception ee){errStr1 ="iTrans.getTransformedInputBytes() = null";}
	     String errStr2 = null;
	     	 try{errStr2 = new String(errorResult);}catch (Exception ee2){errStr2 ="errorResult = null";}
	     String errStr3 = null;
	    	 try{errStr3 = new String(iTrans.getTransActionInputBytes());}catch (Exception ee3){errStr3 ="iTrans.getTransActionInputBytes() = null";}
	     logger.info(InterfaceClientServer.exceptionDetails(e) + "\nInput Data = \n" + errStr3 + "\nTrasnformed Input Data = \n"+ errStr1 + "\nError result = \n" + errStr2);
	        
	     if (ilogger != null && iTrans.logTransaction()) 
	     	{
	    	 ilogger.addMessage(iTrans, iHead);
	     }
	     
			  
	     return errorResult;

     
	
	
}


/**
 * For error 9000 and message "x" the result is an XML declaration followed by
 * <RSP><MHG_ERROR>9000</MHG_ERROR><MHG_MESASGE>x</MHG_MESASGE></RSP>; the message is inserted
 * without escaping.
 */
private String buildInternalError(int number, String message)
{
	StringBuffer dataOut = new StringBuffer();
	
	dataOut.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	dataOut.append("<RSP>");

	dataOut.append("<MHG_ERROR>" + number +"</MHG_ERROR>");
	dataOut.append("<MHG_MESASGE>" + message +"</MHG_MESASGE>");

	

	dataOut.append("</RSP>");
	
	return dataOut.toString();
}

	
	/**
	 * Each inc method bumps the server-wide total and this connection's own count, which
	 * toXmlString reports.
	 */
	public void incTransactions()
	{
		InterfaceClientServer.incTransactions();
		transactions++;
	}
	
	public void incFailedTransactions()
	{
		InterfaceClientServer.incFailedTransactions();
		failedTransactions++;
	}
	
	public void incFailedConnections()
	{
		InterfaceClientServer.incFailedConnections();
		failedConnections++;
	}
	
	public void incPingAndHandshakes()
	{
		InterfaceClientServer.incPingAndHandshakes();
		pingAndHandshakes ++;
	}

	public void incGeneralExceptionCounter()
	{
		InterfaceClientServer.incGeneralExceptionCounter();
		generalExceptionCounter ++;
	}
	
	public void incFailedInputTransformTransactions()
	{
		failedInputTransformTransactions++;
		InterfaceClientServer.incFailedInputTransformTransactions();
	}
	
	public void incFailedOutputTransformTransactions()
	{
		failedOutputTransformTransactions++;
		InterfaceClientServer.incFailedOutputTransformTransactions();
	}
	
	
	/**
	 * Synchronized on this object so concurrent writers holding this connection cannot interleave
	 * one response's header with another response's data; the flush sends both together.
	 */
	public synchronized  void writeHeaderAndData(byte [] header,byte [] data) throws Exception
    {
    	out.write(header, 0, header.length);
    	out.write(data, 0, data.length);
    	out.flush();
    }
    
    /**
     * Leaving flush false keeps the bytes buffered until a later flush, for example from
     * writeHeaderAndData.
     */
    public synchronized  void writeData(byte [] data,boolean flush,boolean DONOTUSE) throws Exception
    {
    	out.write(data, 0, data.length);
    	if (flush) out.flush();
    }
    
   /**
		 * Not implemented; returns a fixed placeholder text.
		 */
	 @Override
	 public String toString ()
	 {
	   return "NOT IMPLEMENTED";
	 }
	 /**
		 * This method is used to create a Xml entry based on the thread and set up variables.
		 */
	 public String toXmlString ()
	 {
		 // Builds a flat list of sibling elements with no enclosing root, reporting this
		 // connection's counters only, not the server-wide totals.
		 StringBuffer sb = new StringBuffer();

		 sb.append("<total-transactions>" + transactions + "</total-transactions>");
		 sb.append("<total-failed-transactions>" + failedTransactions + "</total-failed-transactions>");
		 sb.append("<pingAndHandshakes>" + pingAndHandshakes + "</pingAndHandshakes>");
		 sb.append("<failedConnections>" + failedConnections + "</failedConnections>");
		 sb.append("<total-generalExceptionCounter>" + generalExceptionCounter + "</total-generalExceptionCounter>");

		 sb.append("<synchronousTransactions>" + synchronousTransactions + "</synchronousTransactions>");

		 sb.append("<failedInputTransformTransactions>" + failedInputTransformTransactions + "</failedInputTransformTransactions>");
		 sb.append("<failedOutputTransformTransactions>" + failedOutputTransformTransactions + "</failedOutputTransformTransactions>");

		 return sb.toString();
		 
	 }


}

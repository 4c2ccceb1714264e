/*
 * Runs one TCP connection as a client: the constructor opens the socket, wraps its streams and
 * starts this object as a thread whose run loop copies every byte the server sends into an
 * in-memory pipe. Callers read replies from that pipe with readData, which first checks the
 * requested length against size limits held in InterfaceClientServer and then blocks until exactly
 * that many bytes arrive. isOpen is the flag shared between callers and the reader thread. closeUp
 * clears it and closes everything, whether a caller invokes it, the reader hits end of stream or a
 * read error, or finalize runs. setupHeader builds the nine-character zero-padded length prefix.
 */
package MelvaRo.TcpPool;

import MelvaRo.InterfaceClient.InterfaceClientServer;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class TCPIPClient extends Thread
{
  String configFile = "logConfigfile.lcf";
  /**
   * Width of the length prefix built by setupHeader; readData skips its post-read sleep for reads
   * of exactly this size.
   */
  public static final int HEADER_LENGTH = 9;
  /**
   * Nine zero characters, the same bytes setupHeader produces for a length of 0.
   */
  public static final String ping = "000000000";
  static final Logger logger = Logger.getLogger(TCPIPClient.class);

  public String server = null;
  public int port = 0;  
  public long transactionTimeout = -1;
  public long lastTimeAccessed = System.currentTimeMillis();
  /**
   * volatile because caller threads use it in setSoTimeout and getSoTimeOut while closeUp, which
   * may run on the reader thread, sets it to null.
   */
  private volatile Socket socket = null;
  public DataOutputStream out = null;  
  public DataInputStream socketIn = null; 
  /**
   * Set by TcpipPool.pop to the number of other threads still waiting on the pool when this
   * connection was handed out.
   */
  public long queueLength = 0;
  public List<String> additionalArguments = null;  
  /**
   * Set true only after start() in the constructor; the reader thread polls for it before reading,
   * and closeUp sets it back to false.
   */
  public boolean isOpen = false;  
  /**
   * Read timeout in ms (300000 is five minutes); when a socket read waits this long, run gets an
   * IOException and closes the connection.
   */
  public int SO_TIMEOUT = 300000;

  
  PipedInputStream pin = null;
  PipedOutputStream pout = null;

  public TCPIPClient()
  {
  }
  public TCPIPClient(String server, int port, long transactionTimeout)
      throws Exception
  {
    this(server, port, transactionTimeout, null);
  }
  public TCPIPClient(String server, int port, long transactionTimeout, List<String> additionalArguments)
      throws Exception
    {
    this.server = server;
    this.port = port;
    this.transactionTimeout = transactionTimeout;
    this.additionalArguments = additionalArguments;
      logger.debug("TCP/IP Connection Timeout = "+transactionTimeout);    
    SocketAddress address = new InetSocketAddress(server, port);
    // -1 means connect with no timeout; any other value is used as a connect timeout in ms.
    if (transactionTimeout == -1)
    {
      socket = new Socket(server, port);
    }
    else
    {
      socket = new Socket(); 
      // Binding to null picks an ephemeral local port and address before connecting.
      socket.bind(null);
      socket.connect(address, (int)transactionTimeout);
    }
    socketIn = new DataInputStream(socket.getInputStream());
    // With the buffered stream, bytes written to out are not sent until out is flushed.
    if (InterfaceClientServer.useBufferedOutputStreamInPool)
      out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    else
      out = new DataOutputStream(socket.getOutputStream());
    // The pipe must exist before start(), since run writes into pout.
    pin  = new PipedInputStream();
    pout = new PipedOutputStream(pin);  
    // The thread starts while isOpen is still false; run waits in a retry loop until the next line
    // sets it.
    start();
    isOpen = true;
    logger.debug("Socket info = "+socket);
  }
  public TCPIPClient(String server, Integer port, Long transactionTimeout, List<String> additionalArguments)
      throws Exception
    {
    // Boxed form whose signature matches the one TcpipPool looks up by reflection; a null port or
    // timeout throws NullPointerException on unboxing.
    this(server,port.intValue(),transactionTimeout.longValue(),additionalArguments);
  }
  /**
   * A length of 0, or one at or above trxAbortSizeLimit, counts an abort and throws; a length
   * above trxSizeLimit but below the abort limit is only counted and logged. With a soft limit of
   * 500 and an abort limit of 1000, 600 logs an error and continues, while 1000 throws.
   */
  public void checkDataReadLimit(long lengthToRead) throws Exception
  {
	if (lengthToRead == 0)
	{
		String dStr = "Data to read size == 0. Aborting TRX : lengthToRead = "+lengthToRead+
		", tradingPartner = "+InterfaceClientServer.tradingPartner;
		
		logger.fatal(dStr);
		InterfaceClientServer.incAbortTrxOnSize();
		throw new Exception(dStr);
	}
    if (lengthToRead >= InterfaceClientServer.trxAbortSizeLimit)
    {
    	String dStr = "Data to read size exceed abort limit. Aborting TRX : lengthToRead = "+lengthToRead+
    	", tradingPartner = "+InterfaceClientServer.tradingPartner; 
      	logger.fatal(dStr);
      	InterfaceClientServer.incAbortTrxOnSize();
      	throw new Exception(dStr);    	
    }
    else if (lengthToRead > InterfaceClientServer.trxSizeLimit)
    {
      InterfaceClientServer.incTrxOverSizeLimit();
      logger.error("Data to read size exceed limit: lengthToRead = "+lengthToRead+
    		  ", tradingPartner = "+InterfaceClientServer.tradingPartner );    
    }
  }

  public byte[] readDataOld(int contentLength) throws Exception
  {
    checkDataReadLimit(contentLength);
    PipedInputStream pin = this.pin; // closeUp() sets the field to null when the server closes the connection
    if (pin == null)
      throw new TCPIPException("Socket read error: connection closed: " + server + ":" + port);
    int numBytes = 0;
    int bytesRead;
    logger.debug("Reading data - "+contentLength+" bytes");
    byte[] buffer = new byte[contentLength];
    while ((bytesRead = pin.read(buffer, numBytes, contentLength - numBytes)) > 0)
    {
      numBytes += bytesRead;
      if (numBytes == contentLength)
      {
        break;
      }
    }
    if (bytesRead <= 0 && numBytes != contentLength)
    {
      throw new TCPIPException("Socket read error: read " + numBytes + " io "
                               + contentLength + " bytes from socket: " + server + ":" + port);
    }    
    if (logger.isDebugEnabled())
      logger.debug(new String(buffer));
    if (contentLength != HEADER_LENGTH
        && InterfaceClientServer.AFTER_CONNECTOR_SLEEP_TIME > 0)
    {
      logger.info("ZZZZZzzzzzz..... Sleeping "+InterfaceClientServer.AFTER_CONNECTOR_SLEEP_TIME+"ms");
      sleep(InterfaceClientServer.AFTER_CONNECTOR_SLEEP_TIME);
    }
    return buffer;
  }
  /**
   * Blocks until contentLength bytes have come through the pipe from the reader thread, then
   * returns them. A 6-byte read might get 4 bytes, then 2, and stop when the count reaches 6; if
   * the pipe reports end of stream first, it throws TCPIPException with the count reached.
   */
  public byte[] readData(int contentLength) throws Exception
  {
    checkDataReadLimit(contentLength);
    PipedInputStream pin = this.pin; // closeUp() sets the field to null when the server closes the connection
    if (pin == null)
      throw new TCPIPException("Socket read error: connection closed: " + server + ":" + port);
    int numBytes = 0;
    int bytesRead;
    logger.debug("Reading data from "+socket+" - "+contentLength+" bytes");
    byte[] buffer = new byte[contentLength];
    // read returns -1 once the writing end is closed and the pipe is empty, which ends the loop
    // with a short count.
    while ((bytesRead = pin.read(buffer, numBytes, contentLength - numBytes)) > 0)
    {
      numBytes += bytesRead;
      if (numBytes == contentLength)
      {
    	  logger.info("numBytes == contentLength >> "+new String(buffer));
    	  break;
      }
    }
    if (bytesRead <= 0 && numBytes != contentLength)
    {
      throw new TCPIPException("Socket read error: read " + numBytes + " of "
                               + contentLength + " bytes from socket: " + server + ":" + port);
    }    
    if (logger.isDebugEnabled())
      logger.debug(new String(buffer));
    // Pause after payload reads only; the 9-byte header read skips it, as does any payload of
    // exactly 9 bytes.
    if (contentLength != HEADER_LENGTH
        && InterfaceClientServer.AFTER_CONNECTOR_SLEEP_TIME > 0)
    {
      logger.debug("ZZZZZzzzzzz..... Sleeping "+InterfaceClientServer.AFTER_CONNECTOR_SLEEP_TIME+"ms");
      sleep(InterfaceClientServer.AFTER_CONNECTOR_SLEEP_TIME);
    }
    return buffer;
  }
  /**
   * Writes dataLength in decimal, right-aligned and padded on the left with ASCII '0' to
   * HEADER_LENGTH bytes: 42 gives "000000042". A number longer than nine characters throws
   * TCPIPException.
   */
  public static byte[] setupHeader(int dataLength)
      throws Exception
  {
    byte[] baLength = new byte[HEADER_LENGTH];
    String lengthStr = dataLength + "";
    byte[] dArray = lengthStr.getBytes();
    if (dArray.length > HEADER_LENGTH)
    {
      throw new TCPIPException("RPC Header to small for command string");
    }
    int start = baLength.length - dArray.length;
    int i = 0;
    for (i = 0; i < start; i++)
    {
      baLength[i] = (byte) 0x30;
    }
    System.arraycopy(dArray, 0, baLength, i, dArray.length);
    return baLength;
  }
  public byte[] doHP_XML_RPC(byte[] bCommand) throws Exception
  {
	  throw new Exception("doHP_XML_RPC method not implemented");
  }
  
  public byte[] doHP_XML_RPC(String command) throws Exception
  {
    return doHP_XML_RPC(command.getBytes());
  }
  
  /**
   * Clears isOpen first so the reader loop stops after its current pass, then closes each resource
   * in its own try so one failure does not skip the rest. Closing the socket makes a blocked read
   * in run throw, and run then calls closeUp again; each close is guarded by a null check, so a
   * repeat call after the fields are cleared closes nothing.
   */
  public void closeUp()
  {
    logger.debug("### Closing connections");  
    isOpen = false;
    try
    {
      if(pin != null)
      {
        logger.debug("### Closing pipe in");  
        pin.close();
      }
    }
    catch (IOException e)
    {
      logger.error(e.getMessage(), e);
    }
    try
    {
      if(pout != null)
      {
        logger.debug("### Closing pipe out");  
        pout.close();
      }
    }
    catch (IOException e)
    {
      logger.error(e.getMessage(), e);
    }
    try
    {
      if(socketIn != null)
      {
        logger.debug("### Closing socket");  
        socketIn.close();
      }
    }
    catch (IOException e)
    {
      logger.error(e.getMessage(), e);
    }
    try
    {
      if (out != null)
      {
        logger.debug("### Closing output stream");  
        out.close();
      }
    }
    catch (IOException e)
    {
      logger.error(e.getMessage(), e);
    }
    try
    {
      if (socket != null)
      {
        logger.debug("### Closing socket");  
        socket.close();
      }
    }
    catch (IOException e)
    {
      logger.error(e.getMessage(), e);
    }
    
    logger.info("### set connections to null");  
    socketIn = null;
    pin = null;
    pout = null;
    out = null;
    socket = null;
  }
  /**
   * Reports the flag only and does not probe the socket, so a vanished peer shows up only after
   * the reader thread notices it.
   */
  public boolean isSocketAlive()
  {
    return(isOpen);
  }
  public boolean socketOk()
  {
    return(isOpen);
  }
  protected void finalize()
  {
    closeUp();
  }
  
  /**
   * The field is stored even if applying it fails; when the socket is already null after closeUp,
   * the NullPointerException is caught and logged.
   */
  public void setSoTimeout(int soTimeOut)  
  {
	try
	{
		this.SO_TIMEOUT = soTimeOut;
	    this.socket.setSoTimeout(SO_TIMEOUT);
	}
    catch (NullPointerException e) {
        logger.error(String.format("Socket, to %s:%d, was null, could not set SO_TIMEOUT.",
        		this.server, this.port), e);
    }
	catch (Exception e) 
	{
	      logger.error(e.getMessage(), e);
	}
  }
  
  /**
   * Returns -1 when the socket cannot be queried, for example after closeUp has set it to null.
   */
  public int getSoTimeOut()
  {
    try {
		return socket.getSoTimeout();
	} catch (Exception e) {
	      logger.error(e.getMessage(), e);
	      return -1;
	}
  }
	  
  /**
   * Waits up to 1000 polls of 50 ms (about 50 s) for the constructor to set isOpen. It then copies
   * each chunk of up to 512 bytes from the socket into the pipe until end of stream or an
   * IOException, and either of these closes the connection.
   */
  public void run()
  {
    setPriority(Thread.MIN_PRIORITY);
    int bytes_read;
    int retryCount = 0;
    byte[] buffer = new byte[512];   
    while (!isOpen && retryCount++ < 1000)
    {
      logger.debug("##### running retry number: " + retryCount);      
      try
      {
        Thread.sleep(50);
      }
      catch (Exception e)
      {
        logger.error(e.getMessage(), e);
      }
    }
    if (!isOpen)
    {
      logger.fatal("socket read thread faild to start - waited for 50 seconds!!!!!");      
    }
    try
    {
      while (isOpen)
      {
        logger.debug("### Socket is open: ");      
        bytes_read = socketIn.read(buffer);
        logger.debug("After WHILE >> " + bytes_read+ "\n" + InterfaceClientServer.tradingPartner);
        if (bytes_read != -1)
        {
          // Blocks while the pipe buffer is full until readData drains it; flush wakes a reader
          // waiting on the pipe.
          pout.write(buffer, 0, bytes_read);          
          pout.flush();
          logger.info("###Output stearm flushed ");        
        }
        else
        {                  
          logger.error("Socket read error from server " + server + ":" + port
                             + ". Read end of stream for pipe");
          this.closeUp();
        }
      }
    }
    catch (IOException e)
    {
      // A SocketTimeoutException after SO_TIMEOUT ms with no data also lands here, so an idle
      // connection closes itself.
      logger.warn("Socket read error from server (Autotimeout maybe) " + server + ":" + port
    		  + ". Closing pool object, "+e, e);    
      this.closeUp();
      isOpen = false;
    }
  }
  public static void main(String[] args) throws Exception
  {
    PropertyConfigurator.configure("logConfigfile.lcf");    
    TCPIPClient tcpipClient = new TCPIPClient("203.0.113.41", 9002, 10L, null);
    byte[] dataRead = tcpipClient.doHP_XML_RPC("0000000010\n");
    logger.info(new String(dataRead));
  }
  
}

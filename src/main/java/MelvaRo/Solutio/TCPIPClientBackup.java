package MelvaRo.Solutio;

import MelvaRo.InterfaceClient.InterfaceClientServer;
import MelvaRo.TcpPool.TCPIPException;
import MelvaRo.Utils.FixedLengthConversion;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

public class TCPIPClientBackup
{
  String configFile = "logConfigfile.lcf";
  static final int HEADER_LENGTH = 11;
  static final String ping = "000000000";
  static final Logger logger = Logger.getLogger(TCPIPClientBackup.class);
  public String server = null;
  int port = 0;
  long autoTimeout = -1;
  long lastTimeAccessed = System.currentTimeMillis();
  Socket socket = null;

  DataOutputStream out = null;
  DataInputStream in = null;

  long queueLength = 0;
  SolutioHeader solutioHeader = null;

  /**
   * The constructor creates an instance of this class and sets the instance
   * attributes to the values passed in.
   * @param server String
   * @param port int
   * @param autoTimeout long
   * @throws Exception
   */
  public TCPIPClientBackup(String server, int port,long autoTimeout) throws Exception
  {
    this.server = server;
    this.port = port;
    this.autoTimeout = autoTimeout;
    try
    {
    socket = new Socket(server, port);
    out = new DataOutputStream(new BufferedOutputStream(socket.
          getOutputStream()));
    in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      solutioHeader = new SolutioHeader();
    logger.debug("Socket info = " + socket);
    }
    catch (Exception e)
    {
      throw e;
    }
  }

/**
 * This method contains code to check if the data read is within expected or 
 * within the set limit.  An exception is thrown if it is either zero bytes or more
 * than the set limit.
 * 
 * @param lengthToRead long
 * @throws Exception
 */
  public void checkDataReadLimit(long lengthToRead)throws Exception
  {
    // The two abort checks come before the plain size check, so an aborted transaction bumps only
    // the abort counter, never the over-size one.
    if(lengthToRead == 0)
    {
      String dStr = "Data to read size == 0. Aborting TRX : " +
            "lengthToRead = "+lengthToRead+", tradingPartner = "+InterfaceClientServer.tradingPartner;
      logger.fatal(dStr);
      InterfaceClientServer.incAbortTrxOnSize();     
      throw new Exception(dStr);
    } 
    else if (lengthToRead >= InterfaceClientServer.trxAbortSizeLimit)
    {
      String dStr = "Data to read size exceed abort limit. Aborting TRX : " + 
          "lengthToRead = "+lengthToRead+", tradingPartner = "+InterfaceClientServer.tradingPartner;
      logger.fatal(dStr);
      InterfaceClientServer.incAbortTrxOnSize();     
      throw new Exception(dStr);
    }
    else if (lengthToRead > InterfaceClientServer.trxSizeLimit)
    {
     InterfaceClientServer.incTrxOverSizeLimit();
     logger.error("Data to read size exceed limit: "+
          "lengthToRead = "+lengthToRead+", tradingPartner = "+InterfaceClientServer.tradingPartner);
    }
  }
  
  /**
   * This function just reads data from the buffered input stream 'in'
   * until contentLength bytes been read.
   * @throws TCPIPException if read failure
   * @param contentLength int number of bytes to read from socket
   * @return byte[] data read from socket
   */
  byte[] readData(int contentLength) throws Exception
  {
    int numBytes = 0;

    logger.debug("Reading data - " + contentLength + " bytes");

    byte[] buffer = new byte[contentLength];

    int bytesRead;

    // A zero-byte read only happens once the buffer is full, so the loop stops there, and read
    // returns -1 when the stream ends early.
    while ( (bytesRead = in.read(buffer, numBytes, contentLength - numBytes)) > 0)
    {
      numBytes += bytesRead;
      if (numBytes == contentLength)
        break;
    }

    // The stream ended before contentLength bytes arrived. When contentLength is 0 the loop never
    // runs and an empty array is returned.
    if (bytesRead <= 0 && numBytes != contentLength)
      throw new TCPIPException("Socket read error: read " + numBytes + " io " +
                               contentLength +
                               " bytes from socket");

    return buffer;
  }
  
  /**This method will setup the Solutio XML header
   * <p> STX 00 REQ xxxxxx ETX where:</p>
   * <p>STX = 0x02</p>
   * <p>00 = Function Code</p>
   * <p>REQ = Command</p>
   * <p>xxxxxx = zero padded ASCII length of the data following the header</p>
   * <p>ETX = 0x03</p>
   * @param dataLength int length of the data following the header
   * @return byte[]
   */
  public byte[] setupHeader(int dataLength)throws Exception
  {
    StringBuffer sb = new StringBuffer("");
    sb.append((char)0x02);//START
    sb.append("00REQ");
    // For 250 this yields STX, "00REQ", "250" left-padded with zeros to PAYLOADLEN_LENGTH digits,
    // then ETX.
    sb.append(FixedLengthConversion.paddWithZeros(dataLength+"",SolutioHeader.PAYLOADLEN_LENGTH));
    sb.append((char)0x03);//END
    System.out.println(sb);
    // The bytes use the platform default charset.
    return sb.toString().getBytes();
  }

  /**
 * The method sends a request to the server and returns the response
 * data as a byte[].
 * @param bCommand byte[] - the request data
 * @throws Exception if anything goes wrong
 * @return the data for the response
 */
  public byte[]  doHP_XML_RPC(byte[] bCommand) throws Exception
  {
    try
    {
      byte[] dataRead = null;
      // The length is the byte count of the payload, not a character count.
      byte[] inHeader = setupHeader(bCommand.length);
      logger.debug(new String(inHeader)+","+bCommand.length);
      lastTimeAccessed = System.currentTimeMillis();

      // The header, then the payload, must both be flushed before reading, or the server never
      // receives the request and the read blocks.
      out.write(inHeader, 0, inHeader.length);
      out.write(bCommand, 0, bCommand.length);
      out.flush();

      // The fixed-length response header is read first, and its parsed data length then sizes the
      // second read.
      checkDataReadLimit(solutioHeader.getInputHeaderLength());
      
      solutioHeader.setInputHeader(new String(readData(solutioHeader.getInputHeaderLength())));

      checkDataReadLimit(solutioHeader.getDataLength());
      
      dataRead = readData(solutioHeader.getDataLength());

      return dataRead;
    }
    catch(Exception e)
    {
      // Any failure closes the socket, so this instance cannot be reused afterwards.
      closeUp();
      e.printStackTrace();
      throw new TCPIPException(e.toString());
    }
  }

  public byte[] doHP_XML_RPC(String command) throws Exception
  {
    return doHP_XML_RPC(command.getBytes());
  }
      
  void closeUp()
  {
    // Each close has its own try, so one failure does not skip the others.
    try { in.close(); } catch (Exception e) { logger.error(e.getMessage());e.printStackTrace();}
    try { out.close(); } catch (Exception e) { logger.error(e.getMessage());e.printStackTrace();}
    try { socket.close(); } catch (Exception e) { logger.error(e.getMessage());e.printStackTrace();}
  }

  public boolean socketOk()
  {
    return true;
  }

  public static void main(String args[]) throws Exception
  {
     TCPIPClientBackup tcpipClient = new    TCPIPClientBackup("gateway.example",20820,-1);
      tcpipClient.setupHeader(250);
  }
}

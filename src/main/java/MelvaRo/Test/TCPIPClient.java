package MelvaRo.Test;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class TCPIPClient {

  String configFile = "logConfigfile.lcf";

  /**
   * Request and response headers are both 9 ASCII decimal digits giving the body length.
   */
  static final int HEADER_LENGTH = 9;
  /**
   * This equals setupHeader(0): a header announcing an empty body.
   */
  static final String ping = "000000000";

  static final Logger logger = Logger.getLogger(TCPIPClient.class);

  public String server = null;

  int port = 0;

  long autoTimeout = -1;

  long lastTimeAccessed = System.currentTimeMillis();

  Socket socket = null;

  DataOutputStream out = null;

  DataInputStream in = null;

  long queueLength = 0;

  /*
   * Constructor for connection - opens up a sockets
   */
  public TCPIPClient(String server, int port, long autoTimeout) throws
      Exception {
    logger.debug("Server=" + server + ", Port=" + port);
    this.server = server;
    this.port = port;
    this.autoTimeout = autoTimeout;

    socket = new Socket(server, port);
    logger.debug("### Socket Open....");
    out =
        new DataOutputStream(
            new BufferedOutputStream(
                socket.getOutputStream()));
    logger.debug("### Output Stream Open....");
    in =
        new DataInputStream(
            new BufferedInputStream(
                socket.getInputStream()));
    logger.debug("### Input Stream Open....");
    logger.debug("Socket info = " + socket);
  }

  /*
   * Function to read data from the client. The communications MUST give the
   * length of the data before any data is passed. That means, once this route
   * is called, data is exected to stream in.
   */
  byte[] readData(int contentLength) throws Exception {
    int bytesRead;
    int numBytes = 0;
    logger.debug("Reading data - " + contentLength + " bytes");
    byte[] buffer = new byte[contentLength]; // Used to chunk the data in
    // A read may return fewer bytes than requested, so keep reading into the remaining space until
    // contentLength bytes have arrived. A contentLength of 0 returns an empty array.
    while ( (bytesRead = in.read(buffer, numBytes, contentLength - numBytes)) > 0) {
      logger.debug("## reading in bytes");
      numBytes += bytesRead;
      if (numBytes == contentLength) {
    	logger.debug("$$$$$ All bytes read");
        break;
      }
    }
    // This throws only when the stream ended before contentLength bytes arrived.
    if (bytesRead <= 0 && numBytes != contentLength)
    	throw new Exception("Socket read error: read " + numBytes + " io " +
    			contentLength + " bytes from socket");
    logger.debug(new String(buffer));
    return buffer;
  }

  /*
   * Function to build header for the XML_RPC spec. XML_RPC has "a fixed length" header. The
   * header is composed out of a string padded with zeros.
   */
  static byte[] setupHeader(int dataLength) throws Exception {
    byte[] baLength = new byte[HEADER_LENGTH];

    String lengthStr = dataLength + "";

    byte[] dArray = lengthStr.getBytes();

    // Check if the header is big enough to hold the data field
    if (dArray.length > HEADER_LENGTH)
      throw new Exception("RPC Header to small for command string");

    // For example, 42 gives digits "42" and start 7. Positions 0 to 6 become '0' and the digits
    // are copied at 7, giving "000000042".
    int start = baLength.length - dArray.length;

    int i = 0;
    while (i < start) {
      logger.debug("## looping through header data");
      baLength[i++] = (byte) '0';
    }
    System.arraycopy(dArray, 0, baLength, i, dArray.length);

    return baLength;
  }

  /*
   * Sends the command behind a zero padded length header, then reads the
   * response length header and the response data it announces.
   */
  public byte[] doHP_XML_RPC(byte[] bCommand) throws Exception {
    try {
      byte[] dataRead = null;
      logger.debug("Before header");
      byte[] dataLength = setupHeader(bCommand.length);
      logger.debug("Before write in doHP_XML_RPC");
      lastTimeAccessed = System.currentTimeMillis();
      out.write(dataLength, 0, dataLength.length);
      logger.debug("After write in doHP_XML_RPC");
      out.write(bCommand, 0, bCommand.length);
      out.flush();
      logger.debug("## output stream flushed");
      byte[] dataReadLength = readData(HEADER_LENGTH);
      // The whole 9-byte header must parse as an int. Anything else throws and closes the
      // connection.
      int bytesToRead = Integer.parseInt(new String(dataReadLength));
      dataRead = readData(bytesToRead);
      return dataRead;
    }
    catch (Exception e) {
      // Any failure closes every stream, so the instance cannot be reused afterwards. The rethrown
      // exception keeps only the original's text.
      closeUp();
      throw new Exception(e.toString());
    }
  }

  /**
   * No header is written here, so the caller must frame bCommand itself. The response uses a
   * 4-digit length prefix instead of 9.
   */
  public byte[] doMK_HP_XML_RPC(byte[] bCommand) throws Exception {
    try {
      byte[] dataRead = null;

      lastTimeAccessed = System.currentTimeMillis();

      out.write(bCommand, 0, bCommand.length);
      out.flush();
      byte[] dataReadLength = readData(4);
      int bytesToRead = Integer.parseInt(new String(dataReadLength));
      dataRead = readData(bytesToRead);
      return dataRead;
    }
    catch (Exception e) {
      closeUp();
      throw new Exception(e.toString());
    }
  }

  /**
   * Reads one message with a 4-digit length prefix without sending anything first.
   */
  public byte[] getMK__DATA() throws Exception {
    byte[] dataRead = null;
    try {
      byte[] dataReadLength = readData(4);
      int bytesToRead = Integer.parseInt(new String(dataReadLength));
      dataRead = readData(bytesToRead);
      return dataRead;
    }
    catch (Exception e) {
      closeUp();
      throw new Exception(e.toString());
    }

  }

  /**
   * Writes the raw bytes with no length header.
   */
  public void writeMK__DATA(byte[] bCommand) throws Exception {
    try {
      out.write(bCommand, 0, bCommand.length);
      out.flush();
    }
    catch (Exception e) {
      closeUp();
      throw new Exception(e.toString());
    }
  }

  public byte[] doHP_XML_RPC(String command) throws Exception {
    logger.debug("Before RETURN");
    return doHP_XML_RPC(command.getBytes());
  }

  /*
   * Close the sockets
   */
  void closeUp() {
    logger.info("### Closing connections");
    // Each close has its own try block so that a failure in one does not skip the others.
    try {
      logger.debug("### Closing Input Stream");
      in.close();
    }
    catch (Exception e) {
      logger.error(e.getMessage());
      e.printStackTrace();
    }
    try {
      logger.debug("### Closing Output Stream");
      out.close();
    }
    catch (Exception e) {
      logger.error(e.getMessage());
      e.printStackTrace();
    }
    try {
      logger.debug("### Closing Socket");
      socket.close();
    }
    catch (Exception e) {
      logger.error(e.getMessage());
      e.printStackTrace();
    }
  }

  /*
   * Always reports the socket as ok; no check is done.
   */
  public boolean socketOk() {
    logger.error("### THIS DOES NO CHECKS!!!!! SOCKET MAT BE CLOSED #####");
    return true;
  }

  public static void main(String[] args) throws Exception {
    PropertyConfigurator.configure("logConfigfile.lcf"); // Initialise the
    // config file for log4j
    TCPIPClient tcpipClient = new TCPIPClient("gateway-host.example", 20750, -1);
    // The command is taken from args[3], so at least four arguments are required.
    String s = args[3];
    logger.debug("CLIENT: " + s);
    byte[] dataRead = tcpipClient.doHP_XML_RPC(s.getBytes());
    System.out.println(new String(dataRead));
  }
}

/*
 * Blocking socket client for a length-prefixed protocol. Each request is sent as a 9-byte,
 * zero-padded ASCII decimal length followed by the payload, and the reply is read in the same
 * framing. The constructor opens the socket and buffered streams. doHP_XML_RPC writes and flushes,
 * then reads the header and body through readData. Any failure there closes the streams and socket
 * before rethrowing.
 */
package MelvaRo.ppn;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class TCPIPClient extends MelvaRo.TcpPool.TCPIPClient {
	String configFile	= "logConfigfile.lcf";
	static final int		HEADER_LENGTH	= 9;
	static final String		ping			= "000000000";
	static final int		READ_CHUNK_SIZE	= 8192;
	static final Logger		logger			= Logger.getLogger(TCPIPClient.class);
 
	public String		server			= null;
	int					port			= 0;
	long				autoTimeout		= -1l;
	long				lastTimeAccessed = System.currentTimeMillis();
	Socket				socket			= null;
	DataOutputStream	out				= null;
	DataInputStream		in				= null;
	long				queueLength		= 0;

	public TCPIPClient() {}
	
	public TCPIPClient(String server, int port, long transactionTimeout) throws Exception {
		this(server,port,transactionTimeout,null);	
	}
	
	public TCPIPClient(String server, int port, long transactionTimeout,List<String> additionalArguments)
			throws Exception {
		this.server= server;
		this.port= port;
		logger.info("Server="+server+", Port="+port);
		socket	= new Socket(server, port);
		// The timeout is in milliseconds; zero or negative keeps reads blocking indefinitely.
		if (transactionTimeout > 0) socket.setSoTimeout((int) transactionTimeout);
		out		= new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		in		= new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		isOpen	= true;
		logger.debug("Socket info = "+ socket);
	}

	/**
	 * Loops until exactly contentLength bytes arrive, reading at most 8192 bytes at a time. For
	 * example, 20000 bytes take at least three reads. A read returning 0 or -1 before completion
	 * throws. A length of 0 skips the loop and returns an empty array.
	 */
	public  byte[] readData( int contentLength) throws Exception {
		int			numBytes	= 0, bytesRead;

		logger.debug("Reading data - "+contentLength+" bytes");
		if(contentLength < 0)	{
			throw new Exception("Socket read error: invalid length "+contentLength);
		}
		ByteArrayOutputStream buffer	= new ByteArrayOutputStream(Math.min(contentLength, READ_CHUNK_SIZE));
		byte[] chunk	= new byte[Math.min(contentLength, READ_CHUNK_SIZE)];
		while(numBytes < contentLength)	{
			bytesRead = in.read(chunk, 0, Math.min(chunk.length, contentLength-numBytes));
			if(bytesRead <= 0)	{
				throw new Exception("Socket read error: read "+ numBytes + " io " +contentLength+ " bytes from socket");
			}
			buffer.write(chunk, 0, bytesRead);
			numBytes += bytesRead;
		}
		byte[] data = buffer.toByteArray();
		logger.debug(new String(data));
		return data;
	}
   /**
    * Left-pads the decimal length with '0' to 9 bytes, so 123 becomes "000000123". More than 9
    * digits throws.
    */
   public static byte[] 	setupHeader(int dataLength) throws Exception {
       byte[] baLength = new byte[HEADER_LENGTH] ;
       int    i        = 0;
      
       //convert size to be receive to char array
       String  lengthStr = dataLength+"";
       byte[] dArray = lengthStr.getBytes();
       if(dArray.length > HEADER_LENGTH ) throw new Exception("RPC Header to small for command string");
       //copy '0' to header array
       int start = baLength.length - dArray.length;
       while( i < start){baLength[i++] = (byte) '0';}
       //copy size to header array
       System.arraycopy(dArray,0,baLength,i,dArray.length);
       return baLength;
   }

	public byte[]	doHP_XML_RPC(byte[] bCommand)
			throws Exception {
		try {
			byte[] dataRead = null;
			byte[] dataLength = setupHeader(bCommand.length);

			lastTimeAccessed = System.currentTimeMillis();
			out.write(dataLength, 0, dataLength.length);
			out.write(bCommand, 0, bCommand.length);
			out.flush();

			byte[] dataReadLength = readData( HEADER_LENGTH);//reading 9 byte count
			// A header that is not a decimal number throws NumberFormatException, which the catch
			// below turns into a closed connection.
			int bytesToRead = Integer.parseInt(new String(dataReadLength));
			dataRead = readData( bytesToRead);
			return dataRead;
		} catch (Exception e) {
			closeUp();
			// The new Exception carries only the original's toString text.
			throw new Exception(e.toString());
		}
	}

	public byte[]	doHP_XML_RPC(String command)
		throws Exception
	{
		// Encodes the string with the platform default charset.
		return doHP_XML_RPC(command.getBytes());
    }
	
	/**
	 * Each close has its own try, so a failure on one resource still lets the others close.
	 */
	public void closeUp()	{
		try	{
			in.close();
		}	catch(Exception e)	{
			logger.error(e.getMessage(),e);
		}
		try	{
			out.close();
		}	catch(Exception e)	{
			logger.error(e.getMessage(),e);
		}
		try	{
			socket.close();
		}	catch(Exception e)	{
			logger.error(e.getMessage(),e);
		}
	}

	public boolean	socketOk()
	{
		return true;
	}

	public void run() {
        // Replaces "Thread" in the default thread name with this class's name.
        setName(getName().replace("Thread",getClass().getName()));
    }
	
	
	public static void main(String args[]) throws Exception {
      PropertyConfigurator.configure("logConfigfile.lcf");
		// Arguments are server, port, timeout in milliseconds and the command text.
		TCPIPClient	tcpipClient	= new	TCPIPClient(args[0],Integer.parseInt(args[1]),Integer.parseInt(args[2]));
		String		s			= args[3];
		logger.debug("CLIENT: "+s);
		byte[] dataRead= tcpipClient.doHP_XML_RPC(s.getBytes());
		System.out.println(new String(dataRead));
	}


}

/*
 * Serves one TCP client using frames that start with a 9-digit ASCII length, zero-padded, followed
 * by that many payload bytes. Its own thread reads each frame from the client and echoes the
 * payload back. The DataHandler thread also calls writeData to push broadcasts. Because writeData
 * is synchronized, frames from the two threads never interleave. When reading or writing fails,
 * the client is removed from the Tail and the socket is closed.
 */
package MelvaRo.TailWatch;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.net.SocketException;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class TailWatchThread extends Thread{
	private static final int HEADER_LENGTH = 9;
	private static final int READ_CHUNK_SIZE = 8192;
	private final Socket socket;
	private DataOutputStream out = null;
	private DataInputStream in = null;
	
	Tail tail = null;
		
	static final Logger logger = Logger.getLogger(TailWatchThread.class);
	
	public TailWatchThread (Socket socket, Tail tail) throws Exception {
		setPriority(MIN_PRIORITY);
		
		this.socket = socket;//Client side socket
		
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		
		this.tail =tail;

		start();
	}	

	public void run(){	   
		setName(getName().replace("Thread", this.getClass().getName() ) );
    	int payloadLength;
    	byte[] incommingData;

		try {
    		while (true) {
    			payloadLength = 0;
    			try {
						// A header that is not a number throws NumberFormatException, which ends
						// the loop and closes the connection. A header such as "-00000001" parses
						// to -1, which readData rejects.
						payloadLength = Integer.parseInt(new String(readData(HEADER_LENGTH)));
						incommingData = readData(payloadLength);
						writeData(incommingData);
						logger.debug("incomming/outgoing data: " + new String(incommingData) );
		    		
    			} catch(SocketException se){
    				throw new Exception("Client Closed Connection");
    			}
    		}
		}catch (Exception e) {
	    	logger.error(e.getMessage(), e);
		}finally{
			tail.removeClient(this);

    		logger.debug("Closing connection " + socket.toString());					
			try{socket.close();} catch(Exception de){ logger.error(de.getMessage(), de); }
		}
	}	
	

    /**
     * Reads up to 8192 bytes at a time until exactly contentLength bytes have been collected. If
     * the stream ends early, the loop stops and the count check throws. A length of 0 returns an
     * empty array without reading.
     */
    public byte[] readData(int contentLength) throws Exception {

		if (contentLength < 0)
		    throw new Exception("Socket read error: invalid content length " + contentLength);
		int numBytes = 0;
		if (contentLength == 0)
			return new byte[0];
		int chunkSize = Math.min(contentLength, READ_CHUNK_SIZE);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int bytesRead;

		while (numBytes < contentLength
				&& (bytesRead = in.read(chunk, 0, Math.min(chunkSize, contentLength - numBytes))) > 0) {
			buffer.write(chunk, 0, bytesRead);
			numBytes += bytesRead;
			if (logger.isDebugEnabled())
			    logger.debug(buffer.toString());
		}

		if (numBytes != contentLength)
		    throw new Exception("Socket read error: read " + numBytes + " i.o " + contentLength + " bytes from socket");

		return buffer.toByteArray();
    }

    /**
     * Adds zeros in front until the string reaches finalLength, so "5" with a length of 9 becomes
     * "000000005". Longer strings are left as they are.
     */
    public static String paddWithZeros(String s, int finalLength) {

		StringBuffer sb = new StringBuffer(s);
		while (sb.length() < finalLength)
		    sb.insert(0, "0");
		return sb.toString();
    }

    /**
     * A 5-byte payload goes out as "000000005" followed by the 5 bytes. The flush pushes out the
     * whole frame through the buffered stream.
     */
    public synchronized void writeData(byte[] data) throws Exception {

		int length = data.length;
		byte[] header = paddWithZeros(length + "", HEADER_LENGTH).getBytes();
		logger.debug("out header = " + new String(header));
		out.write(header, 0, HEADER_LENGTH);
		out.write(data, 0, data.length);
		out.flush();

	}	
	

	public static void main(String[] args) throws Exception{
		PropertyConfigurator.configure ("etc/logConfigfile.lcf");
		
		@SuppressWarnings("unused")
		Socket mySocket = new Socket("gateway.example",20753);
		
		String[] arguments = {"20753","gateway.example","20753", "ExampleSwitch" };
		@SuppressWarnings("unused")
		Tail tailWatch = new Tail(arguments);


	}
	
	
}

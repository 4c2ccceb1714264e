package MelvaRo.Solutio;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Frames each request with a 9-byte ASCII decimal length header and reads the reply with the same
 * framing.
 */
public class TCPIPClient extends  MelvaRo.TcpPool.TCPIPClient {
	String configFile = "logConfigfile.lcf";
	static final int HEADER_LENGTH = 9;
	static final String ping = "000000000";
	static final Logger logger = Logger.getLogger(TCPIPClient.class);
	
	public String server=null;
	int port=0;
	long autoTimeout = -1;
	long lastTimeAccessed = System.currentTimeMillis();

	
	Socket socket=null;
	DataOutputStream out=null;
	DataInputStream in=null;
	
	
	long queueLength = 0;
	
	
	
	public  TCPIPClient() {
		
	}

	
	/**
	 * The socket is opened here, so a connection failure throws from the constructor.
	 */
	public   TCPIPClient( String server,int port,long transactionTimeout) throws Exception {
		this(server,port,transactionTimeout, null);
	}


	/**
	 * 
	 * @param server - Ip address of where the connection is located
	 * @param port - The port number of the connection the socket connects to
	 * @param transactionTimeout - not used
	 * @param additionalArguments - not used
	 * @throws Exception
	 */
	public  TCPIPClient( String server,int port,long transactionTimeout, List<String> additionalArguments) throws Exception {
		this.server=server;
		this.port=port;
		
		logger.info("Server="+server+", Port="+port);	
		socket = new Socket(server, port);   
		out = new DataOutputStream( new BufferedOutputStream( socket.getOutputStream()));	
		in = new DataInputStream( new BufferedInputStream( socket.getInputStream() ) );
		isOpen = true;
		logger.debug("Socket info = "+socket);
	} // end of constructor

	
	
	/**
	 * Reads in the number of byte handed back
	 * @return
	 * @throws Exception
	 */
	@Override
	public byte[] readData(int contentLength) throws Exception{
		int numBytes = 0;
		
	    logger.debug("Reading data - "+contentLength+" bytes");

		if (contentLength < 0) {
			throw new Exception("Socket read error: invalid length " + contentLength);
		}
		// grow the buffer only as data actually arrives
		int chunkSize = Math.min(contentLength, 8192);
		ByteArrayOutputStream received = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int bytesRead = 0;
		// The loop stops when the stream ends. A short read is then caught by the count check
		// below.
		while(numBytes < contentLength && (bytesRead = in.read(chunk, 0, Math.min(chunk.length, contentLength - numBytes))) > 0 ){
			received.write(chunk, 0, bytesRead);
			numBytes += bytesRead;
		}
	    if (numBytes != contentLength) {
	        throw new Exception("Socket read error: read " + numBytes + " io " + contentLength + " bytes from socket");
	    }		
	    byte[] buffer = received.toByteArray();
	    logger.debug(new String(buffer));
	    return buffer;
	}
	

	/**
	 * Builds the length header, left-padded with '0'
	 * @param dataLength
	 * @return
	 * @throws Exception
	 */
	 public static byte[] setupHeader(int dataLength) throws Exception{
 		// For example, 123 becomes "000000123". A length with more than 9 digits throws.
 		byte[] baLength = new byte[HEADER_LENGTH];
 		String lengthStr = dataLength +"";
 		byte[] dArray = lengthStr.getBytes();
 		if(dArray.length > HEADER_LENGTH )
 			throw new Exception("RPC Header to small for command string");
 		
 		int start = baLength.length - dArray.length;
 		int i=0;
 		while(i<start){
 			baLength[i++]=(byte) '0';
 		}
 		System.arraycopy(dArray,0, baLength, i, dArray.length);
 		return baLength;
	}	
	@Override
    public byte[] doHP_XML_RPC( byte[] bCommand) throws Exception{
		try {
			
		    byte[] dataRead = null;

 		    byte[] dataLength = setupHeader(bCommand.length); 		
 		      
		    // This is set before the write, so it records the attempt, not the reply.
		    lastTimeAccessed = System.currentTimeMillis();
			out.write(dataLength, 0, dataLength.length);
 		    out.write(bCommand, 0, bCommand.length);
 		    out.flush();

 		    byte[] dataReadLength = readData(HEADER_LENGTH);
 		    // A header that is not digits throws here, and the catch below closes the socket.
 		    int bytesToRead = Integer.parseInt(new String(dataReadLength));
 		   dataRead = readData(bytesToRead);
 		    
 		return dataRead ;
		}catch (Exception e) {
			// Any failure closes the socket, so this client cannot be used again. Only the message
			// text of the cause is kept.
			closeUp();
			throw new Exception(e.toString());
		}
	}

    
    

	/**
	 * We are going to pack the data lenght in with the command
	 * 
	 */
	@Override
    public byte[] doHP_XML_RPC( String command) throws Exception
	{
		
		// The header counts bytes, so the length comes from the platform-encoded bytes, not the
		// characters.
		return doHP_XML_RPC(command.getBytes());
	}

	
	
	/**
	 * This will shutdown the socket and steams assciated with it;
	 */
	@Override
	public void closeUp(){
		// Each close has its own try, so one failure does not skip the rest.
		try{in.close();}catch(Exception e1){logger.error(e1.getMessage(),e1);}
		try{out.close();}catch(Exception e1){logger.error(e1.getMessage(),e1);}
		try{socket.close();}catch(Exception e1){logger.error(e1.getMessage(),e1);}
	}

	@Override
	public boolean socketOk() {
		return true;
	}

 	
	@Override
	public void run(){
		/*
		 * Setting up thread name by replacing Thread with name of class.
		 */
		setName(getName().replace("Thread", this.getClass().getName()));
	}

		/**
		 * Arguments are server, port, timeout and one message, sent once with the reply printed.
		 */
		public static void main(String[] args) throws Exception {
			PropertyConfigurator.configure("logConfigfile.lcf");	
			TCPIPClient tcpipClient = new TCPIPClient(args[0],Integer.parseInt(args[1]),Integer.parseInt(args[2]));
			String s = args[3];
			logger.debug("CLIENT: "+s);
			byte[] dataRead = tcpipClient.doHP_XML_RPC(s.getBytes());
			System.out.println(new String(dataRead));
		}
}

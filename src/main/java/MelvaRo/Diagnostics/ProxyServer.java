/*
 * Listens on a TCP port and relays each accepted connection to a fixed destination host and port
 * by handing the socket to a new ProxyTrxThread, which runs that one exchange on its own thread.
 * The constructor binds the listening socket, records the destination and timeout, and starts this
 * thread itself, so the accept loop in run begins as soon as construction finishes. main builds a
 * server from four command-line arguments.
 */
package MelvaRo.Diagnostics;

import MelvaRo.InterfaceClient.InterfaceClientServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class ProxyServer extends Thread 
{
	int 			portNumber 		= -1;
	ServerSocket 	serverSocket 	= null;
	static String 	serverName 		= "unknown";
	InetAddress 	inetAddress 	= null;
	boolean 		initialised 	= false;
	String 			destinationHostName = null;
	int				destinationPortNumber = -1;
	int				timeout = -1;
	
	/**
	 * Logger for this class
	 */
	static final Logger logger = Logger.getLogger(ProxyServer.class);

	/**
	 *	main loop for the server
	 */
	public void run() 
	{
		// Default thread names start with "Thread", so a name such as Thread-3 becomes the class
		// name followed by -3 in log output.
		setName(getName().replace("Thread", this.getClass().getName()));

		try
		{
			while (true)
			{
				// Wait for the command
				Socket socket = serverSocket.accept();
				try
				{
					// The handler starts its own thread in its constructor, so nothing is kept
					// here; an IOException closes only this client socket, while any other
					// exception leaves the loop through the outer catch and stops the server.
					new ProxyTrxThread(socket, destinationHostName, destinationPortNumber, timeout);    // Make one.
				}
				catch (IOException e)
				{ 
					// Connection error.
					socket.close(); 
				}
			}
		}
		catch(Exception e)
		{
			logger.error(InterfaceClientServer.exceptionDetails(e), e);
		}
		finally
		{
			try 
			{
				// Runs however the loop ends, so the listening port is released.
				serverSocket.close();
			}
			catch(Exception se) { logger.error(se.getMessage(), se); }
		}
		
	}

	/**
	 *	Constructor 
	 *	Start the server using the specified Port number
	 *	@param portNumber server TCPIP socket port to listen for connections
	 *	@throws IOException Could not start server
	 */
	public ProxyServer(	int portNumber, 
						String destinationHostName, 
						int destinationPortNumber, 
						int timeout ) 
	throws IOException 
	{
		this.portNumber 			= portNumber;
		this.destinationHostName 	= destinationHostName;
		this.destinationPortNumber 	= destinationPortNumber;
		this.timeout 				= timeout;
		serverSocket 	= new ServerSocket(portNumber);
		inetAddress 	= serverSocket.getInetAddress();
		inetAddress 	= InetAddress.getLocalHost();
		serverName 		= inetAddress.getHostName();
		initialised 	= true;
		inetAddress.toString();
		logger.info("Proxy Server Started on "
						+ inetAddress.toString() + ":" 
						+ serverSocket.getLocalPort()
						+ ", " + serverName);
		// Started last so run sees the bound socket and the destination fields already set.
		start();
	}

	
	public static void main(String[] args) throws IOException 
	{
		// Log4j settings are read from this file in the working directory before any logging; the
		// arguments are listen port, destination host, destination port and timeout, and missing
		// or non-numeric ones throw before a server is made.
		PropertyConfigurator.configure("logConfigfile.lcf");
		new ProxyServer(Integer.parseInt(args[0]), 
						args[1], 
						Integer.parseInt(args[2]), 
						Integer.parseInt(args[3])
						);
	}
}

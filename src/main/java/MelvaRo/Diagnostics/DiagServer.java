package MelvaRo.Diagnostics;

import MelvaRo.InterfaceClient.InterfaceClientServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Listens on portNumber for diagnostics connections. The constructor starts the thread.
 */
public class DiagServer extends Thread
{
    int portNumber = -1;

    ServerSocket serverSocket = null;
    static String serverName = "unknown";
    InetAddress inetAddress = null;
    
    // Is the server initialised. Initialised flag is set once the TCP Listener socket has been created     
    boolean initialised = false;
    
    /**
     * Static: the parent of the most recently constructed server is shared by all.
     */
    static InterfaceClientServer parent = null;
    
    final static Logger logger = Logger.getLogger(DiagServer.class);
    
    /**
     * Accepts diagnostics clients and hands each one to its own handler
     */
    @Override
    public void run()
    {
    	setName(getName().replace("Thread",this.getClass().getName()));
    	setPriority(Thread.MIN_PRIORITY);
    	
    	Socket socket = null;
        try
        {        					
            while(true)
            {
                // The loop ends only when something throws. The finally block then closes the
                // listener, and no further clients are accepted.
                socket = serverSocket.accept();  
                try
                {
                    // The handler owns the socket from here and closes it itself.
                    new ServeOneDiagClient(socket);
                }
                catch(java.io.IOException e)
                {
                    // If it fails, close the socket,
                    // otherwise the thread will close it:
                    socket.close();
                }
            }
        }
        catch(Exception e)
        {
        	logger.error(InterfaceClientServer.exceptionDetails(e),e);
        }
        finally
        {
        	try
            {
                serverSocket.close();
            } 
            catch(Exception e)
            {
            	logger.error(e.getMessage(),e);
            }
        }
    }
    
    
    /**
     * Main listener class
     */
    public DiagServer( int portNumber,InterfaceClientServer parent) throws IOException 
    {
    	this.portNumber = portNumber;
    	DiagServer.parent = parent;
    	
    	// Binding happens before start(), so a port already in use throws IOException here and no
    	// thread runs.
    	this.serverSocket = new ServerSocket( portNumber );
    	this.serverSocket.getInetAddress();
    	
        this.inetAddress = InetAddress.getLocalHost( );
        serverName = this.inetAddress.getHostName();
    	initialised = true;
    	inetAddress.toString();
    	// Sets the process-wide host address as a side effect of construction.
    	InterfaceClientServer.hostName =  this.inetAddress.getHostAddress();
    	
    	logger.info("Diagnostics Server Started on "+inetAddress.toString()+":"+serverSocket.getLocalPort()+", "+serverName);
    	
        // Started last so that run sees serverSocket already assigned.
        start();
    }
    /**
	 * Stand alone entry point; does nothing.
	 */
	public static void main(String args[]) throws IOException
	{
	}

}

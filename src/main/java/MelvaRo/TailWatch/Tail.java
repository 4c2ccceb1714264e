/*
 * Fans each line of data out over two paths: a multicast group and every connected TCP client.
 * Producers call streamData, which queues the line. The single DataHandler thread takes lines from
 * the queue in order and calls notifyClients. When a TCP port is given, this thread accepts
 * connections and wraps each one in a self-starting TailWatchThread. The client list is locked
 * around every add, remove and broadcast, so a client that is closing waits for a broadcast in
 * progress to finish.
 */
package MelvaRo.TailWatch;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class Tail extends Thread{
	static final Logger logger = Logger.getLogger(Tail.class);

	static final String VERSION = "2.001.001 22 07 2009";
	
	int port, diagPort;
	String[] args = null;
	String id = null;
	
	private ServerSocket serverSocket;
	DataHandler dataHandler = null;
	MCastServer mCastServer = null;
	
	final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();

	final List<TailWatchThread> connectedClients = Collections.synchronizedList(new ArrayList<TailWatchThread>());

	public Tail(String[] args) throws Exception{

		port = Integer.parseInt(args[0]);
    	// Start a server socket only if a tcp port is given in the runtime arguments
		if (port != -1){
			serverSocket = new ServerSocket(port);
			start();
		} else logger.error("No Tail TcpIp support");
		int mCastServerPort = Integer.parseInt(args[2]);
		
		if (mCastServerPort != -1 && args[1].indexOf(".") != -1)
			mCastServer = new MCastServer(args[1], mCastServerPort);
		else logger.warn("No Tail Multicast support");

		dataHandler = new DataHandler(this);
		id = args[3];
		
	}

	public void removeClient(TailWatchThread tailWatchThread ){
		synchronized(connectedClients){
			connectedClients.remove(tailWatchThread);
		}
	}

	/**
	 * The same bytes go first to multicast and then to each client. A client whose write throws is
	 * only logged, so the clients after it still get the data.
	 */
	public void notifyClients(String data){
		try{
			byte[] bData = data.getBytes();
			if (mCastServer != null)//no multicast server support if this is null
				mCastServer.sendData(bData);//sends raw byte array
			synchronized(connectedClients){
				for (TailWatchThread tailWatchThread : connectedClients){
					try{
						tailWatchThread.writeData(bData);
					}catch (Exception e){ logger.error(e.getMessage(), e); }
				}
			}
		}catch (Exception e){ logger.error(e.getMessage(), e); }
	}

	public void run() {
		// The finally block runs only if something that is not an Exception escapes, because the
		// inner catch handles every Exception.
		setName(getName().replace("Thread", this.getClass().getName() ) );
        logger.info("Claims Engine starting on port " + this.port);
		
		try{

			// Accepts incoming connections on the server socket
			while(true) {
				Socket socket = null;
				
				try{
					socket = serverSocket.accept();
		    		logger.debug("New Connection " + socket.toString());					
					TailWatchThread tailWatchThread = new TailWatchThread(socket, this);	
					synchronized(connectedClients){
						connectedClients.add(tailWatchThread);
					}
				}catch(Exception e){
		    		logger.debug("Closing connection " + socket);					
					try{if (socket != null) socket.close();} catch(Exception de){ logger.error(de.getMessage(), de); }					
					logger.error(e);
				}			
			}
		}finally{
			try{serverSocket.close();} catch(Exception de){ logger.error(de.getMessage(), de); }
		}

	}
	/**
	 * The queue has no bound, so the data is always accepted.
	 */
	public void streamData(String data){
		try{
			queue.offer(data);
		}catch (Throwable t){ logger.error("Could not accept data: "+ data, t); }
	}
	
	/**
	 * The arguments here are (data, tag), the reverse of RemoteConnectorOperation.taggedString.
	 * Values are not escaped.
	 */
	String taggedString(String data, String tag){ return "<"+tag+">"+data+"</"+tag+">"; }
	
	/**
	 * With id "A", port 30603 and no multicast, the result begins
	 * "<TailWatchServer-id>A</TailWatchServer-id><TailWatchServer-tcpip-port>30603</TailWatchServer-tcpip-port>",
	 * followed by two "Not Used" multicast tags.
	 */
	public String toXmlString(){
		StringBuffer sb = new StringBuffer();
		sb.append(taggedString(id, "TailWatchServer-id"));
		sb.append(taggedString(port+"", "TailWatchServer-tcpip-port"));
		if (mCastServer != null){
			sb.append(taggedString(mCastServer.hostIP, "TailWatchServer-multicast-host-ip"));
			sb.append(taggedString(mCastServer.port+"", "TailWatchServer-multicast-port"));
		} else {
			sb.append(taggedString("Not Used", "TailWatchServer-multicast-host-ip"));
			sb.append(taggedString("Not Used", "TailWatchServer-multicast-port"));			
		}
		return sb.toString();
	}

	public static void main(String[] args) throws Exception{
		String[] arguments = {"30603","gateway.example","30603", "ExampleSwitch" };
		@SuppressWarnings("unused")
		Tail tail = new Tail(arguments);
	}

}

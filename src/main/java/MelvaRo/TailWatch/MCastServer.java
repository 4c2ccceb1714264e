/*
 * Sends datagrams to one multicast group and port, which are fixed when the object is built. Both
 * sendData forms end in the byte-array form. Send failures are logged and not passed back to the
 * caller.
 */
package MelvaRo.TailWatch;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import org.apache.log4j.Logger;

public class MCastServer{
    public static final Logger logger = Logger.getLogger(MCastServer.class);
	int port = 1200;
	String hostIP = "230.230.230.230";
	MulticastSocket socket;
	DatagramPacket packet;
	InetAddress address;
	
	MCastServer (String hostIP, int portNo) throws Exception{
		this.hostIP = hostIP;
		this.port = portNo;
		address = InetAddress.getByName(hostIP);
		socket = new MulticastSocket();
		socket.joinGroup(address);
	}
	
	/**
	 * The String form turns the text into bytes with the platform default charset before sending.
	 */
	public void sendData(String strData){
		byte[] data = strData.getBytes();
		sendData(data);		
	}
	
	public void sendData(byte[] data){	
    	try{
    		// A new packet is built for each call and stored in the shared packet field.
    		packet = new DatagramPacket(data, data.length, address, port);
    		socket.send(packet);			
    		
    	}catch (Exception e){ logger.error(e.getMessage(), e); }          
	}
	
}

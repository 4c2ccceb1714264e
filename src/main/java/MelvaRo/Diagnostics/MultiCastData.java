/*
 * Listens for control commands on a UDP multicast group and can send text datagrams to it. Every
 * constructor calls CreateMulticastSocket, which opens the socket and, unless the instance is
 * send-only, joins the group and starts this thread. The thread's run loop passes each datagram to
 * processDataReceived. The group address and port are static fields, so constructing an instance
 * with other values changes them for all instances.
 */
package MelvaRo.Diagnostics;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/*
 //=================================================
 //Multicast Data will listen for multicast data  and
// send multicast data to defined host
 */

public class MultiCastData extends Thread {
    static final Logger logger = Logger.getLogger(MultiCastData.class);
    /**
     * Default port and group address; the constructors assign these static fields, so the last
     * values given apply to every instance and log message.
     */
    static int portNumber = 20000;
    static String hostName = "225.225.225.225";

    MulticastSocket socket;
    InetAddress group;
    boolean socketAlive;
    boolean sendOnly = false;


    void CreateMulticastSocket() {
        try {
            // socketAlive stays false if resolving the group or opening the socket fails; the
            // exception is only logged, so the constructor still returns.
            socketAlive = false;
            group = InetAddress.getByName(hostName);
            socket = new MulticastSocket(portNumber);
            socketAlive = true;
            if (!sendOnly) {
                socket.joinGroup(group);
                start();
            }
            logger.error("Multicast UDP Server Started. host = " + hostName + ", port = " + portNumber);

        } catch (Exception e) {
            logger.error("Multicast Socket error: " + e.toString(), e);
        }

    }

    public String toXmlString() {
        StringBuffer sb = new StringBuffer();
        sb.append("<MulticastData>");
        sb.append("<hostName>" + hostName + "</hostName>");
        sb.append("<port>" + portNumber + "</port>");
        sb.append("</MulticastData>");
        return sb.toString();
    }

    public MultiCastData(String hostName, int portNumber) {
        this.portNumber = portNumber;
        this.hostName = hostName;
        CreateMulticastSocket();

    }


    MultiCastData(int portNumber) {
        this.portNumber = portNumber;
        CreateMulticastSocket();
    }

    MultiCastData() {
        CreateMulticastSocket();
    }


    MultiCastData(boolean sendOnly) {
        this.sendOnly = sendOnly;
        CreateMulticastSocket();
    }

    //==========================================
    //  < Routines to receive multicast messages
    //==========================================
    void processDataReceived(DatagramPacket packet) {
        String dStr = new String(packet.getData(), 0, packet.getLength());
        logger.debug(" Data from: " + packet.getAddress() + ": " + dStr);
        // RELOAD_LDAP is the only recognised command and asks DiagServer.parent to reload its LDAP
        // functions; any other text is logged at fatal level.
        if (dStr.equals("RELOAD_LDAP")) {
            logger.info("reloading LDAP functions...");
            DiagServer.parent.getLdapTqFunctions();
        } else {
            logger.fatal("Unknown command received by Multicast Server: " + dStr);

        }
    }

    public void run() {
        // For example, a thread named Thread-3 becomes MelvaRo.Diagnostics.MultiCastData-3.
        setName(getName().replace("Thread", this.getClass().getName()));
        // Datagrams longer than 2048 bytes are truncated to this buffer.
        byte[] data = new byte[2048];
        boolean joined = true; // joined by CreateMulticastSocket

        // After any receive or processing error, the finally block leaves the group, and the outer
        // loop rejoins it and resumes listening; the loop never ends.
        while (true) {
            try {
                logger.info(" Multicast UDP client to: " + hostName + ":" + portNumber);
                if (!joined)
                    socket.joinGroup(group);
                joined = true;

                DatagramPacket packet = new DatagramPacket(data, data.length);

                while (true) {
                    // force length in packet to equal buffer size
                    packet.setLength(data.length);
                    socket.receive(packet);
                    processDataReceived(packet);
                }
            } catch (Exception e) {
                logger.error(e.toString(), e);

            } finally {
                joined = false;
                try {
                    socket.leaveGroup(group);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    //==========================================
    //  < Routines to send multicast messages
    //==========================================
    public void sendData(String dataStr) {

        // Bytes use the platform default charset; on failure socketAlive is set to false and the
        // error is only logged.
        byte[] data = dataStr.getBytes();
        try {
            logger.debug("Sending: " + dataStr);
            DatagramPacket packet = new DatagramPacket(data, dataStr.length(), group, portNumber);
            socket.send(packet);
        } catch (Exception e) {
            socketAlive = false;
            logger.error("Multicast Socket error: " + e.toString(), e);
        }

    }


    /**
     * Manual test where args are the group address and port. The instance is not send-only, so it
     * also joins the group and starts the receiving thread, which keeps the process running after
     * the three sends.
     */
    public static void main(String[] args) {
        // < logger>
        PropertyConfigurator.configure("logConfigfile.lcf");
        MultiCastData MultiCastData1 = new MultiCastData(args[0], Integer.parseInt(args[1]));
        MultiCastData1.sendData("this is a test");
        MultiCastData1.sendData("this test");
        MultiCastData1.sendData("this is a test");


    }   // end main
}

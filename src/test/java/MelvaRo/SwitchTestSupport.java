package MelvaRo;

import MelvaRo.Diagnostics.DiagTrxThread;
import MelvaRo.InterfaceClient.InterfaceClientServer;
import MelvaRo.Test.EchoTestServer;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/** Starts the back-end stand-in and the switch in this JVM, and talks the switch's framings. */
public class SwitchTestSupport {

	public static void startEcho(final String... args) throws Exception {
		Thread echo = new Thread(() -> {
			try {
				EchoTestServer.main(args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// As a daemon thread, the echo server never keeps the JVM alive after the tests.
		echo.setDaemon(true);
		echo.start();
		// No readiness check is made; this pause is the only wait for the echo server to bind its
		// port.
		Thread.sleep(300);
	}

	public static void startSwitch(String config) throws Exception {
		InterfaceClientServer.main(new String[] { config });
		// main returns after starting the switch; this pause lets its listeners bind.
		Thread.sleep(500);
	}

	/** Writes a request under the 9-digit length header. */
	public static void write(Socket socket, String request) throws Exception {
		OutputStream out = socket.getOutputStream();
		// ISO-8859-1 writes one byte per char, unmappable ones as '?', so the header always equals
		// the byte count.
		out.write((String.format("%09d", request.length()) + request).getBytes("ISO-8859-1"));
		out.flush();
	}

	/** Reads one 9-digit framed answer without its header (EOFException when the switch closed the connection). */
	public static String readFrame(Socket socket) throws Exception {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] header = new byte[9];
		in.readFully(header);
		// The header must be nine ASCII digits; anything else throws NumberFormatException.
		byte[] body = new byte[Integer.parseInt(new String(header, "ISO-8859-1"))];
		in.readFully(body);
		return new String(body, "ISO-8859-1");
	}

	/** Sends a request under the 9-digit length header and returns the reply without its 9-digit header. */
	public static String send(Socket socket, String request) throws Exception {
		write(socket, request);
		return readFrame(socket);
	}

	/** Sends a command to a diag port with the project's client, DiagTrxThread, and returns the answer (null when the switch closed the connection). */
	public static String diag(int port, String command) throws Exception {
		DiagTrxThread diag = new DiagTrxThread("127.0.0.1", port, 10000, command);
		// The join waits at most 10 s; if the client has not finished by then, result may still be
		// unset.
		diag.thread.join(10000);
		return diag.result;
	}

	public static String tag(String xml, String tag) {
		int start = xml.indexOf("<" + tag + ">");
		int end = xml.indexOf("</" + tag + ">");
		// Uses the first start tag and the first end tag. It gives null if either is missing and
		// "" for an empty element, and misses a start tag that has attributes.
		return start < 0 || end < 0 ? null : xml.substring(start + tag.length() + 2, end);
	}

	/** SNMP v2c GET of one OID from the agent of config/generic.xml (UDP 9161). */
	public static String snmpGet(String oid) throws Exception {
		Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
		snmp.listen();
		CommunityTarget<org.snmp4j.smi.Address> target = new CommunityTarget<>(GenericAddress.parse("udp:127.0.0.1/9161"), new OctetString("public"));
		target.setVersion(SnmpConstants.version2c);
		target.setTimeout(3000);
		PDU pdu = new PDU();
		pdu.add(new VariableBinding(new OID(oid)));
		// With no answer within the 3 s timeout, getResponse is null and this line throws.
		String value = snmp.send(pdu, target).getResponse().get(0).getVariable().toString();
		snmp.close();
		return value;
	}
}

/*
 * Opens a remote EJB session through JNDI over CORBA naming, with server and port as the ORB host
 * and port. It looks up TrafficController and starts this thread as a keep-alive that pings the
 * bean. doHP_XML_RPC passes the request bytes as a string to the bean's execute and returns the
 * reply as bytes. A failed ping or a failed request clears isOpen through closeUp, which ends the
 * keep-alive thread.
 */
package MelvaRo.TcpPool.Connectors.Ejb;

import MelvaRo.InterfaceClient.InterfaceClientServer;
import MelvaRo.TcpPool.TCPIPClient;
import MelvaRo.TcpPool.TCPIPException;

import com.mhgad.za.serviceInterface.EjbServiceControllerRemote;

import java.util.List;
import java.util.Properties;

import javax.naming.InitialContext;

import org.apache.log4j.Logger;

public class EjbConnector extends TCPIPClient {

	static final Logger logger = Logger.getLogger(EjbConnector.class);

	static int counter = 0;

	
	EjbServiceControllerRemote ejb = null;

	public EjbConnector() {
	}

	/**
	 * Sets the inherited fields directly; the implicit super() is TCPIPClient's no-argument
	 * constructor.
	 */
	public EjbConnector(String serverName, Integer port, Long connectionTimeout, List<String> additionalArguments) throws Exception {
		server = serverName;
		this.port = port;
		this.transactionTimeout = connectionTimeout;
		this.additionalArguments = additionalArguments;
		try

		{
			logger.debug("----- EJB -------- Creating RemoteBean Instance");
			long time1 = System.currentTimeMillis();
			
			// These are the JVM-wide system properties, so the naming settings and the ORB host
			// and port stay set for every later lookup in the process.
			Properties props = System.getProperties();
			
			props.setProperty("java.naming.factory.initial", "com.sun.enterprise.naming.SerialInitContextFactory");
			props.setProperty("java.naming.factory.url.pkgs", "com.sun.enterprise.naming");
			props.setProperty("java.naming.factory.state", "com.sun.corba.ee.impl.presentation.rmi.JNDIStateFactoryImpl");
			
			props.setProperty("org.omg.CORBA.ORBInitialHost", server);
			props.setProperty("org.omg.CORBA.ORBInitialPort", this.port + "");
			
			
			InitialContext ctx = new InitialContext(props);
			
			ejb = (EjbServiceControllerRemote) ctx.lookup("TrafficController");
			long time2 = System.currentTimeMillis();
			logger.debug("----- EJB -------- Bean creation Time : " + (time2 - time1) + "");
			start();
			isOpen = true;
		} catch (Exception e) {
			logger.fatal("EJB Exception:"+"\n" + InterfaceClientServer.exceptionDetails(e),e);
			throw new TCPIPException(e.toString(),e);
		}

	}

	// Keep-alive loop: pings the bean every 30 seconds until closed or a ping fails
	public void run() {
		// A default name such as Thread-3 becomes MelvaRo.TcpPool.Connectors.Ejb.EjbConnector-3.
		setName(getName().replace("Thread", getClass().getName()));
		while (isOpen) {
			try {
				ejb.echo("PING");
				Thread.sleep(30000);
			} catch (Exception e) {
				closeUp();
			}
		}
		logger.debug("Closing ejb keepalive thread...");
	}

	public void closeUp() {
        // Only clears the flag, and the run loop sees it within one 30-second sleep and exits.
        isOpen = false;
	}

	public byte[] doHP_XML_RPC(byte[] bCommand) throws Exception {

		try {

			lastTimeAccessed = System.currentTimeMillis();

			// Both this conversion and getBytes below use the platform default charset.
			String result = ejb.execute(new String(bCommand));
			long time2 = System.currentTimeMillis();
			logger.debug("Bean Time : " + (time2 - lastTimeAccessed) + "");
			return result.getBytes();
		} catch (Exception e) {

			closeUp();
			logger.error(e);
			throw new TCPIPException(e.toString(), e);
		}

	}
}

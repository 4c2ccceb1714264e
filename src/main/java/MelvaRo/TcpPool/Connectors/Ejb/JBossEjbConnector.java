package MelvaRo.TcpPool.Connectors.Ejb;

import MelvaRo.InterfaceClient.InterfaceClientServer;
import MelvaRo.TcpPool.TCPIPClient;
import MelvaRo.TcpPool.TCPIPException;

import com.mhgad.za.serviceInterface.EjbServiceControllerRemote;

import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.log4j.Logger;

public class JBossEjbConnector extends TCPIPClient {

	/**
	 * Logs under the EjbConnector category, so this class's output shares that logger.
	 */
	static final Logger logger = Logger.getLogger(EjbConnector.class);

	static int counter = 0;

	
	EjbServiceControllerRemote ejb = null;

	public JBossEjbConnector() {
	}

	public JBossEjbConnector(String serverName, Integer port, Long connectionTimeout, List<String> additionalArguments) throws Exception {
		server = serverName;
		this.port = port;
		transactionTimeout = connectionTimeout;
		this.additionalArguments = additionalArguments;
		try {
			logger.debug("----- EJB -------- Creating RemoteBean Instance");
			long time1 = System.currentTimeMillis();

			// A fresh Properties object, so these naming settings apply only to this context and
			// not to the whole JVM.
			Properties props = new Properties();
			props.setProperty("java.naming.factory.initial", "org.jnp.interfaces.NamingContextFactory");
			props.setProperty("java.naming.factory.url.pkgs", "org.jboss.naming:org.jnp.interfaces");
			props.setProperty("java.naming.provider.url", "jnp://" + server + ":" + this.port);
			props.setProperty("jnp.disableDiscovery", "true");
			
			Context ctx = new InitialContext(props);
			
			ejb = (EjbServiceControllerRemote) ctx.lookup("EjbServiceController/remote");
			
			long time2 = System.currentTimeMillis();
			logger.debug("----- EJB -------- Bean creation Time : " + (time2 - time1) + "");
			// isOpen is set before start so the run loop enters its ping cycle.
			isOpen = true;
			start();
		} catch (Exception e) {
			logger.error("EJB Exception:"+"\n" + InterfaceClientServer.exceptionDetails(e),e);
			throw new TCPIPException(e.toString(),e);
		}

	}

	// Keep-alive loop: pings the bean every 30 seconds until closed or a ping fails
	public void run() {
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
        isOpen = false;
	}

	public byte[] doHP_XML_RPC(byte[] bCommand) throws Exception {

		try {
			lastTimeAccessed = System.currentTimeMillis();

			// Request and reply use the platform default charset, and a null reply fails in
			// getBytes and takes the catch path.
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

	public static void main(String[] p) {
		try {

			// main writes to the JVM system properties rather than to a private Properties object.
			Properties props = System.getProperties();

			props.setProperty("java.naming.factory.initial", "org.jnp.interfaces.NamingContextFactory");
			props.setProperty("java.naming.factory.url.pkgs", "org.jboss.naming:org.jnp.interfaces");
			props.setProperty("java.naming.provider.url", "jnp://naming-host.example:1099");

			Context ctx = new InitialContext(props);
			EjbServiceControllerRemote trf = (EjbServiceControllerRemote) ctx.lookup("EjbServiceController/remote");

			System.out.println("Response:===> " + trf.execute("AMED    <DOC><TQ-FUNCTION>PING</TQ-FUNCTION><V-ACTION>4</V-ACTION><V-APP>W</V-APP><V-TYPE>1</V-TYPE><V-USERID>1000001</V-USERID><V-PIN-I>1234</V-PIN-I></DOC>"));
		} catch (Exception e1) {

			e1.printStackTrace();
		}

	}
}

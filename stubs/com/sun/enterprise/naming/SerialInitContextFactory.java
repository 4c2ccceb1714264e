package com.sun.enterprise.naming;

import com.mhgad.za.serviceInterface.EjbServiceControllerRemote;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/**
 * Stands in for the GlassFish naming service that Ejb.EjbConnector names (the application server is not rebuilt).
 * lookup("TrafficController") gives an EjbServiceControllerRemote whose execute sends the request under a 9-digit
 * length header to org.omg.CORBA.ORBInitialHost:ORBInitialPort (the connector's host and port, e.g. EchoTestServer)
 * and returns the framed answer; echo returns its argument.
 */
public class SerialInitContextFactory implements InitialContextFactory {

	public Context getInitialContext(Hashtable<?, ?> env) {
		return context((String) env.get("org.omg.CORBA.ORBInitialHost"),
				Integer.parseInt((String) env.get("org.omg.CORBA.ORBInitialPort")), "TrafficController");
	}

	/** A naming context that knows only beanName, bound to the service controller on host:port. */
	public static Context context(final String host, final int port, final String beanName) {
		final EjbServiceControllerRemote bean = new EjbServiceControllerRemote() {
			public String execute(String request) {
				try (Socket socket = new Socket(host, port)) {
					byte[] data = request.getBytes("ISO-8859-1");
					OutputStream out = socket.getOutputStream();
					out.write(String.format("%09d", data.length).getBytes("ISO-8859-1"));
					out.write(data);
					out.flush();
					DataInputStream in = new DataInputStream(socket.getInputStream());
					byte[] header = new byte[9];
					in.readFully(header);
					byte[] answer = new byte[Integer.parseInt(new String(header, "ISO-8859-1"))];
					in.readFully(answer);
					return new String(answer, "ISO-8859-1");
				} catch (Exception e) {
					throw new IllegalStateException("EJB call to " + host + ":" + port + " failed: " + e, e);
				}
			}

			public String echo(String text) {
				return text;
			}
		};
		return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
				(proxy, method, args) -> {
					if (method.getName().equals("lookup") && beanName.equals(String.valueOf(args[0])))
						return bean;
					if (method.getName().equals("lookup"))
						throw new NameNotFoundException(String.valueOf(args[0]));
					if (method.getName().equals("close"))
						return null;
					throw new OperationNotSupportedException(method.getName());
				});
	}
}

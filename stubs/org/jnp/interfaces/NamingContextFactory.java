package org.jnp.interfaces;

import com.sun.enterprise.naming.SerialInitContextFactory;

import java.net.URI;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

/**
 * Stands in for the JBoss naming service that Ejb.JBossEjbConnector names (the application server is not rebuilt).
 * lookup("EjbServiceController/remote") gives the same stand-in bean as SerialInitContextFactory, sending to the
 * host and port of java.naming.provider.url (jnp://host:port).
 */
public class NamingContextFactory implements InitialContextFactory {

	public Context getInitialContext(Hashtable<?, ?> env) {
		URI url = URI.create((String) env.get(Context.PROVIDER_URL));
		return SerialInitContextFactory.context(url.getHost(), url.getPort(), "EjbServiceController/remote");
	}
}

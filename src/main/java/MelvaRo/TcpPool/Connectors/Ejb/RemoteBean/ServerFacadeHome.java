/*
 * EJB 2 home interface whose create returns a ServerFacadeRemote and may throw RemoteException or
 * CreateException.
 */
package MelvaRo.TcpPool.Connectors.Ejb.RemoteBean;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ServerFacadeHome extends EJBHome {
	public ServerFacadeRemote create() throws RemoteException, CreateException;
}

/*
 * EJB 2 remote interface with two calls: ping takes and returns a byte array, and getTransactions
 * returns a long.
 */
package MelvaRo.TcpPool.Connectors.Ejb.RemoteBean;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ServerFacadeRemote extends EJBObject{
	public byte[] ping(byte[] xml) throws RemoteException;
	public long getTransactions() throws RemoteException;
}

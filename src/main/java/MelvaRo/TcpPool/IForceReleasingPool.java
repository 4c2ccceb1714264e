/*
 * Contract a pool gives to the release monitor: its name, a forced release and its connection
 * counts.
 */
package MelvaRo.TcpPool;

interface IForceReleasingPool {
    public String getName();
    public int releasePool();
    
    public int getMaxNrConnections();
    public int getAvailableConnections();
    public int getUsedConnections();

}

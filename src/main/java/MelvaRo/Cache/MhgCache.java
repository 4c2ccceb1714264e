package MelvaRo.Cache;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.BinaryConnectionFactory;
import net.spy.memcached.MemcachedClient;

import org.apache.log4j.Logger;

/**
 * Process-wide memcached access point. One instance and one static set of client connections are
 * shared by every caller.
 */
public class MhgCache 
{
	public static final Logger logger = Logger.getLogger(MhgCache.class);
    
	private String namespace="";
   
	private static MhgCache instance=null;
   
	// The memcached clients
	private static MemcachedClient clients[] = null;

    private String ipAddress;
    private String port;

    /**
     * Private constructor to create the mhg cache
     * @param ipAddress
     * @param port
     */
    private MhgCache(String ipAddress,String port) 
    {
    	try
    	{
    		// Every slot connects to the same address, and getCache spreads calls across these
    		// connections. If opening one fails, the error is only logged and the remaining slots
    		// stay null.
    		clients = new MemcachedClient[11];
    		for(int i = 0;i<clients.length;i++)
    		{
    			MemcachedClient c = new MemcachedClient(new BinaryConnectionFactory(), AddrUtil.getAddresses(ipAddress+":"+port));
    			clients[i]=c;
    		}
    	}
    	catch(Exception e)
    	{
    		logger.error(e.getMessage(), e);
    	}    	
    }
    
    /**
     * Returns an instance of the class
     * @param ipAddress Ip address of cache
     * @param port Port of cache
     * @return an instance of the class
     * @throws Exception
     */
    public static synchronized MhgCache getInstance(String ipAddress,String port) throws Exception
    {
    	logger.debug("Instance: "+instance);
    	
        // Both values must be non-null on every call, even after the instance exists.
        if (ipAddress!=null && port!=null)
        {        
        	// Only the first successful call's address and port are used. Later calls get the same
        	// instance whatever they pass.
        	if (instance == null)
        	{
        		logger.debug("Creating a new instance");
        		instance = new MhgCache(ipAddress,port);
        	}
            return instance;
        }
        else
        {
        	throw new Exception("Cache IP or port has not been set");
        }
    }

////////////////////////////////////////// Getters and Setters ///////////////////////////////////////////////
	/**
	 * Returns the namespace
	 * @return
	 */
	public String getNamespace()
	{
		return namespace;
	}
	
	/**
	 * Sets the namespace for the cache instance
	 * @param namespace
	 */
	public void setNamespace(String namespace) 
	{
		this.namespace = namespace;
	}
	/**
	 * Returns the Ip Address of the cache
	 * @return
	 */
	public String getIpAddress() 
	{
		return ipAddress;
	}
	/**
	 * Sets the Ip Address of the cache
	 * @param ipAddress
	 */
	public void setIpAddress(String ipAddress) 
	{
		this.ipAddress = ipAddress;
	}
	
	/**
	 * Gets the port of the cache
	 * @return
	 */
	public String getPort() 
	{
		return port;
	}

	/**
	 * Sets the port of the cache
	 * @param port
	 */
	public void setPort(String port) 
	{
		this.port = port;
	}	
////////////////////////////////////////// End of Getters and Setters ///////////////////////////////////

    /**
     * Sets an item in the cache
     *@param key request info hash code
     *@param ttl  time to live
     *@param o response data
     */
    public void set(String key, int ttl, Object o) 
    {
        // Every key is prefixed with the namespace, and get and delete use the same prefix.
        // Changing the namespace hides items stored under the old one.
        getCache().set(getNamespace() + key, ttl,o);
    }
    /**
     *Gets the respone from cache, which matches the request hashcode
     *@param key request info hashcode
     *@return Object response 
     */
    public Object get(java.lang.String key) 
    {
    	Object o = getCache().get(getNamespace() + key);	
    	if (o==null)
    		logger.debug("Cache MISS for KEY: "+getNamespace()+key);
    	else
    		logger.debug("Cache HIT for KEY: "+getNamespace()+key);    		
        return o;
    }
    /**
     * Deletes an item from the cache
     */
    public Object delete(java.lang.String key) 
    {
        return getCache().delete(getNamespace() + key);
    }
    /**
     *Checks whether cache is alive or not
     *@return true when cache is alive,otherwise false
     */
    public boolean isCacheAlive()
    {
       try
       {
    	   // Any exception counts as not alive, including one caused by a null client from
    	   // getCache. The value stored under "a" is ignored.
    	   getCache().get("a");
           return true;
       }
       catch(Exception e)
       {
           return false;
       }
    }    
    /**
     * Returns a randomly chosen Memcached client instance
     * @return
     */
    public MemcachedClient getCache()
    {
    	MemcachedClient c = null;
    	try
    	{
    		// Picks an index from 0 to 9 with equal chance.
    		int i = (int)(Math.random()*10);
    	    c = clients[i];
    	}
    	catch(Exception e)
    	{
    		logger.error(e.getMessage(),e);
    	}
    	return c;
    }    
}

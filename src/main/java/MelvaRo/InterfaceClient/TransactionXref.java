/*
 * Public fields linking a trading partner's function to its number and ping flag.
 */
package MelvaRo.InterfaceClient;

public class TransactionXref
{
	public String tradingPartner;
	
	public String mhgFunction;
	
	public String description;
	
	public long functionNo;
	
	public boolean isPingOrHandshake;
}

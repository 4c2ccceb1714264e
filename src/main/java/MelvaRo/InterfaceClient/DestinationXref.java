/*
 * Plain public-field record of a trading partner's environment, description and function mask.
 */
package MelvaRo.InterfaceClient;

public class DestinationXref
{
	public String tradingPartner;
	
	public String mhgEnv;
	
	public String description;
	
	public long functionMask;
}

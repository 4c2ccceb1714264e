/*
 * A checked exception that carries only a message; validEnvironment declares it.
 */
package MelvaRo.InterfaceClient;

public class HeaderException extends Exception
{
	private static final long serialVersionUID = 1L;

	public HeaderException(String message)
	{
		super(message);
	}
}

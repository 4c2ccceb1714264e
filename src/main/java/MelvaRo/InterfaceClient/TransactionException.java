/*
 * Checked exception for rejected transactions, carrying only a message.
 */
package MelvaRo.InterfaceClient;

public class TransactionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public TransactionException(String message)
	{
		super(message);
	}
}

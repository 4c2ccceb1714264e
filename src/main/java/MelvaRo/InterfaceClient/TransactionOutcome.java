/*
 * Holds a transaction's result code, where a backup flag adds one to success or failure.
 */
package MelvaRo.InterfaceClient;

public class TransactionOutcome
{
	public static final Integer DEFAULT = 202; // Not set
	public static final Integer SUCCESS = 200; // Successful transaction
	public static final Integer FAILURE = 500; // Failed transaction

	private int result = DEFAULT;
	private boolean backup = false;
	
	@Override
	public boolean equals(Object other)
	{
		return other != null && getClass().equals(other.getClass()) && toString().equals(other.toString());
	}

	@Override
	public int hashCode()
	{
		return toString().hashCode();
	}

	@Override
	public String toString()
	{
		// Example: success with backup gives 201, and failure without it gives 500; an unset
		// result gives 202 whatever the backup flag. equals and hashCode compare this text.
		if (result == SUCCESS)
			return "" + (result + (backup ? 1 : 0));
		else if (result == FAILURE)
			return "" + (result + (backup ? 1 : 0));
		else
			return "" + DEFAULT;
	}

	public void setBackup()
	{
		backup = true;
	}

	public void setSuccessful()
	{
		result = SUCCESS.intValue();
	}

	public void setFailed()
	{
		result = FAILURE.intValue();
	}
}

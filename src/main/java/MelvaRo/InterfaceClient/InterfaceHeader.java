/*
 * Holds the state shared by request headers: the expected lengths, the parsed data length, the
 * environment and the transaction type. Subclasses parse the input and format the output.
 */
package MelvaRo.InterfaceClient;

/**
 * Base of the header classes: reads the input header of a request and
 * builds the output header of the reply.
 */
public abstract class InterfaceHeader
{
	/**
	 * Protected and not final, so a subclass can set its own header sizes; getInputHeaderLength
	 * reports whatever value is current.
	 */
	protected int IN_HEADER_LENGTH = 17;
	protected int OUT_HEADER_LENGTH = 9;
	protected String inputHeaderString = null;
	protected int dataLength = 0;
	protected String envString = "DEFAULT";
	protected String transActionType = null;

	abstract public void setInputHeader(String inputHeaderString) throws Exception;

	abstract public String getOutputHeaderString();

	abstract public void validEnvironment() throws HeaderException;

	/**
	 * Does nothing unless a subclass overrides it.
	 */
	public void setOutputHeader(String headerString) throws Exception
	{
	}

	public int getInputHeaderLength()
	{
		return IN_HEADER_LENGTH;
	}

	public String getInputHeaderString()
	{
		return inputHeaderString;
	}

	public int getDataLength()
	{
		return dataLength;
	}

	public void setDataLength(int dataLength)
	{
		this.dataLength = dataLength;
	}

	public String getEnvString()
	{
		return envString;
	}

	public void setEnvString(String envString)
	{
		// Normalises the value, so " test " becomes "TEST"; a null argument throws
		// NullPointerException.
		this.envString = envString.trim().toUpperCase();
	}

	public String getTransActionType()
	{
		return transActionType;
	}

	public void setTransActionType(String transActionType)
	{
		this.transActionType = transActionType;
	}
}

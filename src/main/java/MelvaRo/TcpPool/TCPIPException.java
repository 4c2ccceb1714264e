/*
 * Checked exception the client throws for a closed connection, a short read or a length prefix too
 * long for the header.
 */
package MelvaRo.TcpPool;

public class TCPIPException extends Exception
{
	  private static final long serialVersionUID = 1L;

	public TCPIPException(String message, Throwable t)
  {
    super(message, t);
  }
  public TCPIPException(String message)
  {
    super(message);
  }
}

/*
 * Checked exception for failed socket reads and wrapped exchange errors.
 */
package MelvaRo.Mediscor;

public class TCPIPException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public TCPIPException(String message) {
		//create exception message
		super(message);
	}
}

/*
 * Checked exception that carries only a message string.
 */
package MelvaRo.TcpPool;

public class PoolException extends Exception {
    private static final long serialVersionUID = 1L;

    public PoolException(String message) {
        super(message);
    }
}

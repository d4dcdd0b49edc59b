/*
 * Unchecked exception that carries a message together with its underlying cause.
 */
package ch.pelvovia;

public class PelvoviaException extends RuntimeException
{
	private static final long serialVersionUID = -2637628920744838072L;

	public PelvoviaException(String msg, Throwable th) {
        super(msg, th);
    }

}

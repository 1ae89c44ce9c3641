/*
 * Checked exception that carries only a message and no other state.
 */
package sk.meldalia.api.exceptions;

public class UnknownException extends Exception {
	public UnknownException(String message) {
		super(message);
	}
}

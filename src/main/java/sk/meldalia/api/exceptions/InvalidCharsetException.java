/*
 * Checked exception that carries only a message and no other state.
 */
package sk.meldalia.api.exceptions;

public class InvalidCharsetException extends Exception {
	public InvalidCharsetException(String message) {
		super(message);
	}
}

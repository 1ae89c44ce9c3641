/*
 * Checked exception holding a message; the desktop app catches it when the server can't be
 * reached.
 */
package sk.meldalia.api.exceptions;

public class NetworkErrorException extends Exception {
	public NetworkErrorException(String message) {
		super(message);
	}
}

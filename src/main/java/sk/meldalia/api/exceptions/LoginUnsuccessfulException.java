/*
 * Checked exception holding a message; the desktop app catches it when a login is refused.
 */
package sk.meldalia.api.exceptions;

public class LoginUnsuccessfulException extends Exception {
	public LoginUnsuccessfulException(String message) {
		super(message);
	}
}

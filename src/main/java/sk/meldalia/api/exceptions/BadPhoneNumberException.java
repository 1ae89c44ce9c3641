package sk.meldalia.api.exceptions;

/**
 * Thrown when a recipient phone number or the recipients list is refused.
 */
public class BadPhoneNumberException extends Exception {
	/**
	 * The refused phone number, empty when the whole list is refused
	 */
	private String number;

	/**
	 * The message reaches getMessage; the refused number stays in this exception.
	 */
	public BadPhoneNumberException(String number, String message) {
		super(message);
		this.number=number;
	}
}

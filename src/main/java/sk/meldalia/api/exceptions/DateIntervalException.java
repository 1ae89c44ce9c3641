/*
 * Checked exception that carries only a message and no other state.
 */
package sk.meldalia.api.exceptions;

public class DateIntervalException extends Exception {
	public DateIntervalException(String message) {
		super(message);
	}
}

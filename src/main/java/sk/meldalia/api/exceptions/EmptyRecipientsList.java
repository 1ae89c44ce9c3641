/*
 * Checked exception that carries only a message and no other state.
 */
package sk.meldalia.api.exceptions;

public class EmptyRecipientsList extends Exception {
	public EmptyRecipientsList(String message) {
		super(message);
	}
}

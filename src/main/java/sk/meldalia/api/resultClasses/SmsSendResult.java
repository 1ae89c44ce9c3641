package sk.meldalia.api.resultClasses;

/**
 * Result of sendSms. A scheduled message carries the server's note.
 */
public class SmsSendResult {
	private String note;

	/**
	 * A message sent at once has no note, so note stays null.
	 */
	public SmsSendResult() {
	}

	public SmsSendResult(String note) {
		this.note=note;
	}
}

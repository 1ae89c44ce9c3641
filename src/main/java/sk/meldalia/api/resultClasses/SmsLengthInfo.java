package sk.meldalia.api.resultClasses;

/**
 * Result of getMessageLength: number of SMS, units used in the last SMS and units left in it.
 */
public class SmsLengthInfo {
	private int smsCount;
	private int used;
	private int left;

	public SmsLengthInfo(int smsCount, int used, int left) {
		this.smsCount=smsCount;
		this.used=used;
		this.left=left;
	}

	public int getSmsCount() {
		return smsCount;
	}

	/**
	 * Returns the units still free in the last SMS, not a total across all of the SMS.
	 */
	public int getCharsLeft() {
		return left;
	}
}

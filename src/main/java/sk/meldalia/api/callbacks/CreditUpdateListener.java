package sk.meldalia.api.callbacks;

/**
 * Listener registered by MeldaLiaApi.registerCreditUpdateListener, called with each new credit value.
 */
public interface CreditUpdateListener {
	/**
	 * MeldaLiaDesktopApp shows this value in its credit label, rounded to two decimals.
	 */
	public void creditUpdate(double credit);
}

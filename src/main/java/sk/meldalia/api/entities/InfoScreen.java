package sk.meldalia.api.entities;

/**
 * Notice to display, as returned by getInfoScreen and getUserInfoScreen
 */
public class InfoScreen {
	/**
	 * 0 info, 1 confirm, 2 incompatibility
	 */
	private int type;
	private String id;
	private String message;

	/**
	 * The type is stored as given; a value outside 0 to 2 is not rejected.
	 */
	public InfoScreen(int type, String id, String message) {
		this.type=type;
		this.id=id;
		this.message=message;
	}

	public int getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public String getMessage() {
		return message;
	}
}

package sk.meldalia.api.entities;

/**
 * One entry of the user Phonebook sent by importAddressbook
 */
public class PhonebookContact {
	private String name;
	private String phoneNumber;

	/**
	 * Both values are stored as given, with no check of the number's format.
	 */
	public PhonebookContact(String name, String phoneNumber) {
		this.name=name;
		this.phoneNumber=phoneNumber;
	}

	public String getName() {
		return name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}
}

/*
 * Holds a sender number's id, number and name, set once in the constructor; toString gives "number
 * (name)", which a combo box shows as the entry's text.
 */
package sk.meldalia.api.entities;

/**
 * Sender phone number, as returned by listSenderNumbers
 */
public class SenderNumber {
	private int id;
	private String number;
	private String name;

	public SenderNumber(int id, String number, String name) {
		this.id=id;
		this.number=number;
		this.name=name;
	}

	public int getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return number+" ("+name+")";
	}
}

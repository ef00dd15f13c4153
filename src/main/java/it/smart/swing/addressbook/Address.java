/*
 * An address book entry with a name and an email; when the name is empty or null it prints as the
 * email alone.
 */
package it.smart.swing.addressbook;

/**
 * An entry of the address book.
 */
public class Address {

	private String name;
	private String email;

	public Address(String name, String email) {
		this.name = name;
		this.email = email;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public String toString() {
		return name == null || name.length() == 0 ? email : name + " <" + email + ">";
	}
}

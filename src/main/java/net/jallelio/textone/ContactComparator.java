/*
 * Orders contact digests alphabetically by username, ignoring case, for sorting the contact list.
 */
package net.jallelio.textone;

import java.util.Comparator;

import net.jallelio.textone.model.ContactDigest;

public class ContactComparator implements Comparator<ContactDigest> {

	@Override
	public int compare(ContactDigest c, ContactDigest c2) {
		return c.getUsername().compareToIgnoreCase(c2.getUsername());
	}

}

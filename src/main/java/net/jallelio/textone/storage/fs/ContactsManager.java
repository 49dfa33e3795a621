/*
 * Keeps contacts in a Hashtable keyed by JID and converts it to and from an indexed preferences
 * layout: a "size" count plus name<i>, username<i> and uid<i> for each entry. read merges stored
 * entries into the table, and write dumps the whole table. insert requires a JID to be absent,
 * while update and removeContact require it to be present.
 */
package net.jallelio.textone.storage.fs;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.jallelio.textone.model.Contact;
import net.jallelio.textone.model.JID;
import net.jallelio.textone.model.JIDParseException;
import net.jallelio.textone.platform.Log;
import net.jallelio.textone.platform.SharedPreferences;
import net.jallelio.textone.storage.AlreadyExistsException;
import net.jallelio.textone.storage.StorageException;

/** In-memory contact store, keyed by JID, that can be read from and written to preferences. */

class ContactsManager {
	/* key is the contact's JID */
	private final Hashtable contacts = new Hashtable();
	private final Log log;
	
	public ContactsManager(Log log) {
		this.log = log;
	}
	
	public void cleanup() {
		contacts.clear();
	}
	
	/**
	 * Entries without a name or with an unparsable name are logged and skipped, and domainless
	 * JIDs get a default domain. When a JID appears twice, the first entry wins because existing
	 * keys are never overwritten.
	 */
	void read(SharedPreferences dr) throws IOException {
		int size = dr.getInt("size",0);
		for (int i=0; i<size; i++) { /* read the contacts */
			String name = dr.getString("name"+i,null);
			String username = dr.getString("username"+i,null);
			String uid = dr.getString("uid"+i,null);
			if (name==null) {
				log.warn("Found a bad username");
				continue;
			}
			try {
				JID jid=JID.parse(name);
				if (jid.getUsername().indexOf("\\40")>=0 && jid.getDomain() == null) {
					jid = new JID(jid.getUsername(), "mail.chatserver.example");
				}
				if (jid.getDomain() == null) {
					jid = new JID(jid.getUsername(), "chatserver.example");
				}
				
				if (!contacts.containsKey(jid)) {
					Contact c = new Contact(jid, username, uid);
					contacts.put(jid, c);
				}
			} catch (JIDParseException ex) {
				log.warn(name+" read from file can't be parse to a JID.",ex);
			}
		}
	}
	
	/**
	 * Indices restart at 0 and follow Hashtable enumeration order, which is unspecified. Keys
	 * above the new size left by an earlier, larger write stay in place, but read ignores them
	 * because it stops at size.
	 */
	void write(SharedPreferences dw) throws IOException {
		Enumeration e = contacts.elements();
		int size = contacts.size();
		dw.putInt("size",size);
		for (int i=0; e.hasMoreElements(); i++) {
			Contact c=(Contact)e.nextElement();
			dw.putString("name"+i,c.getJID().toString());
			dw.putString("username"+i,c.getRealName());
			dw.putString("uid"+i,c.getSystemId());
		}
	}
	
	
	/** Returns the contact with the given JID, or null if there is none. */
	public Contact getContact(JID jid) {
		return (Contact)contacts.get(jid);
	}
	
	/**
	 * Throws AlreadyExistsException when the JID is already present.
	 */
	public void insert(Contact contact) throws StorageException {
		if (contacts.containsKey(contact.getJID())) {
			throw new AlreadyExistsException("Contact " + contact.getJID()
			+ " already exists");
		}
		contacts.put(contact.getJID(), contact);
	}
	
	/**
	 * Returns a new Vector, so callers can change the list without touching the table, though the
	 * Contact objects are the same references.
	 */
	public Vector getContacts() {
		Vector r = new Vector();
		Enumeration e = contacts.elements();
		
		while (e.hasMoreElements()) {
			r.addElement(e.nextElement());
		}
		return r;
	}
	
	public void removeContact(JID jid) throws StorageException {
		if (!contacts.containsKey(jid)) {
			throw new StorageException("Contact "
			+ jid + " doesn't exist");
		}
		
		contacts.remove(jid);
	}
	
	public void update(Contact contact) throws StorageException {
		if (!contacts.containsKey(contact.getJID())) {
			throw new StorageException("Contact "
			+ contact.getJID() + " doesn't exist");
		}
		
		contacts.put(contact.getJID(), contact);
	}
}

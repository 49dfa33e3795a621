/*
 * Keeps account settings, contacts and conversations in memory and saves them to platform storage,
 * guarded by one read-write lock that favors writers. Callers bracket every access with
 * startTransaction and endTransaction, passing the returned transaction into each getter and
 * setter. Setters change the in-memory managers at once and flag which of the three areas are
 * dirty. On a successful write commit, endTransaction saves only the flagged areas. A rollback or
 * failed save clears all three and reloads them from disk through load, which the constructor also
 * runs once.
 */
package net.jallelio.textone.storage.fs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import EDU.oswego.cs.dl.util.concurrent.ReentrantWriterPreferenceReadWriteLock;
import net.jallelio.textone.model.CID;
import net.jallelio.textone.model.Contact;
import net.jallelio.textone.model.ConversationMessage;
import net.jallelio.textone.model.JID;
import net.jallelio.textone.platform.Log;
import net.jallelio.textone.platform.Platform;
import net.jallelio.textone.platform.SharedPreferences;
import net.jallelio.textone.storage.Storage;
import net.jallelio.textone.storage.StorageException;

public class FilesystemStorage implements Storage {
	
	private static final String CONTACTS_PREFS_NAME ="UserContactsPref";
	private static final String USER_PREFS_NAME ="UserSettingsPref";
	private static final String CONVERSATIONS_BIN_NAME = "conversations.bin";
	private static final String CONVERSATIONS_XML_NAME = "conversations.xml";
	
	/**
	 * Shared by all transactions: read transactions take the read lock and may run together, while
	 * write transactions take the exclusive write lock.
	 */
	private final ReentrantWriterPreferenceReadWriteLock lock = new ReentrantWriterPreferenceReadWriteLock();
	private final Platform platform;
	private final Log log;
	private final String domain;
	private final UserSettings settings;
	private final ContactsManager contacts;
	private final ConversationsManager conversations;

	/**
	 * The managers are created empty and then filled by load, so the object is ready for reads as
	 * soon as construction returns.
	 */
	public FilesystemStorage(String domain, Platform platform, Log log) {
		this.platform = platform;
		this.log = log;
		this.domain = domain;
		this.settings = new UserSettings();
		this.contacts = new ContactsManager(log);
		this.conversations = new ConversationsManager(platform, log);
		
		load();
	}

	/**
	 * Clears the in-memory managers when the object is garbage collected; nothing is written to
	 * disk here.
	 */
	protected void finalize() throws Throwable {
		settings.cleanup();
		contacts.cleanup();
		conversations.cleanup();
	}

	/**
	 * Returns null if the thread is interrupted while waiting for the lock, so callers must check
	 * before use; no lock is held in that case and the thread's interrupt status is set again.
	 */
	public Storage.Transaction startTransaction(boolean readonly) {
		FilesystemTransaction ft = null;
		try {
			log.debug("Starting " + (readonly?"read":"write")
					+ " transaction for thread: "
					+ Thread.currentThread());

			// The lock is taken before the transaction object is built, so a non-null return
			// always means the matching lock is held.
			if (readonly)
				lock.readLock().acquire();
			else
				lock.writeLock().acquire();

			ft = new FilesystemTransaction(readonly);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return ft;
	}

	/**
	 * Must be called once for each non-null transaction from startTransaction, because it releases
	 * the lock that startTransaction acquired.
	 */
	public void endTransaction(Transaction t) {
		FilesystemTransaction ft = (FilesystemTransaction) t;
		log.debug("Finishing " +
				(ft.readOnly?"read":"write (" + (ft.success? "commit" : "rollback") + ")") +
				" transaction. Thread: " + Thread.currentThread());

		// Dirty flags and the success flag are consulted only for write transactions; a read
		// transaction just releases its lock.
		if (!ft.readOnly) {
			if (ft.success) {
				log.info("Committing transaction...");
				try {
					// Saves run in a fixed order: settings, then contacts, then conversations. An
					// area that was never flagged is not written at all.
					if (ft.dirtySettings) {
						storeSettings();
					}
					if (ft.dirtyContacts) {
						storeContacts();
					}
					if (ft.dirtyConversations) {
						storeConversations();
					}
					log.info("Transaction committed successfully");
				} catch (StorageException e) {
					// A failed store clears and reloads from disk, so the in-memory state matches what
					// was last saved, though earlier stores in this commit may already be written.
					log.warn("Unable to store data. Reverting",e);
					settings.cleanup();
					contacts.cleanup();
					conversations.cleanup();
					load();
				}
			}
			else {
				// Undoing uncommitted changes means discarding all in-memory state and reloading
				// from disk, whichever areas were flagged.
				log.info("Rolling back transaction...");
				settings.cleanup();
				contacts.cleanup();
				conversations.cleanup();
				load();
				log.info("Transaction successfully rolled back");
			}
			// Released after the save or reload, so no other transaction sees a half-reverted
			// state.
			lock.writeLock().release();
		}
		else
			lock.readLock().release();
	}

	/**
	 * Settings are read first because the stored username decides whose conversations are loaded.
	 */
	private void load() {
			log.info("Loading application data...");
			try {
			loadSettings();
			// Contacts and conversations are loaded only when both credentials are present. If
			// either is missing, everything is cleared, including a username or password that was
			// read alone.
			if (settings.getUsername() != null && settings.getPassword() != null) 
			{
				loadContacts();
				// The conversation owner is the stored username paired with the domain from the
				// constructor.
				JID owner = new JID(settings.getUsername(),domain);
				loadConversations(owner);
			}
			else {
				settings.cleanup();
				contacts.cleanup();
				conversations.cleanup();
			}
			log.info("Application data loaded successfully");
			} catch (StorageException e) {
				log.warn("Unable to load files. Cleaning up data",e);
				settings.cleanup();
				contacts.cleanup();
				conversations.cleanup();		
			}
	}

	/**
	 * Empties memory and flags all three areas, so a successful commit overwrites the stored files
	 * with empty data. UserSettings.cleanup keeps the installation ID, so that value survives.
	 */
	public void deleteAccount(Storage.Transaction t) throws StorageException {
		settings.cleanup();
		contacts.cleanup();
		conversations.cleanup();
		FilesystemTransaction ft = (FilesystemTransaction) t;
		ft.dirtyContacts = true;
		ft.dirtyConversations = true;
		ft.dirtySettings = true;
	}

	/**
	 * The transaction argument is not consulted by the getters; consistency depends on the caller
	 * holding the lock taken by startTransaction.
	 */
	public String getPassword(Transaction t) throws StorageException {
		return settings.getPassword();
	}

	public String getUsername(Transaction t) throws StorageException {
		return settings.getUsername();
	}

	public void setPassword(Transaction t, String password)
			throws StorageException {
		settings.setPassword(password);
		((FilesystemTransaction) t).dirtySettings = true;
	}

	public void setUsername(Transaction t, String username)
			throws StorageException {
		settings.setUsername(username);
		((FilesystemTransaction) t).dirtySettings = true;
	}

	public Contact getContact(Transaction t, JID contactJID) throws StorageException {
		return contacts.getContact(contactJID);
	}

	public void insert(Transaction t, Contact c) throws StorageException {
		contacts.insert(c);
		((FilesystemTransaction) t).dirtyContacts = true;
	}

	public Vector getContacts(Transaction t) throws StorageException {
		return contacts.getContacts();
	}

	public void deleteContact(Transaction t, JID jid) throws StorageException {
		contacts.removeContact(jid);
		((FilesystemTransaction) t).dirtyContacts = true;
	}

	public void update(Transaction t, Contact c) throws StorageException {
		contacts.update(c);
		((FilesystemTransaction) t).dirtyContacts = true;
	}

	
	public void insert(Transaction t, ConversationMessage cm)
			throws StorageException {
		conversations.insert(cm);
		((FilesystemTransaction) t).dirtyConversations = true;
	}

	public void update(Transaction t, ConversationMessage cm)
			throws StorageException {
		conversations.update(cm);
		((FilesystemTransaction) t).dirtyConversations = true;
	}

	public CID[] getConversations(Transaction t) throws StorageException {
		return conversations.getConversations();
	}

	public void deleteConversation(Transaction t, CID cid)
			throws StorageException {
		conversations.delete(cid);
		((FilesystemTransaction) t).dirtyConversations = true;
	}

	public int countMessages(Transaction t, CID cid)
			throws StorageException {
		return conversations.countMessages(cid);
	}

	public ConversationMessage getConversationLastMessage(Transaction t, CID cid) throws StorageException {
		return conversations.getConversationLastMessage(cid);
	}

	public int countUnreadMessages(Transaction t, CID cid) throws StorageException
	{
		return conversations.countUnreadMessages(cid);
	}

	public int countTotalUnreadMessages(Transaction t) throws StorageException
	{
		return conversations.countUnreadMessages();
	}
	
	public Vector getUnsentMessages(Transaction t, int maxResults) throws StorageException
	{
		return conversations.getUnsentMessages(maxResults);
	}

	public ConversationMessage getMessage(Transaction t, String id) throws StorageException
	{
		return conversations.getMessage(id);
	}
	
	public Vector getMessages(Transaction t, CID cid, int limit)
	throws StorageException {
		return conversations.getMessages(cid, limit);
	}

	public void markConversationRead(Transaction t, CID cid)
			throws StorageException {
		conversations.markConversationRead(cid);
		((FilesystemTransaction) t).dirtyConversations = true;
	}
	

	/**
	 * Carries the lock mode, the three dirty flags and the commit decision from startTransaction
	 * through the storage calls to endTransaction.
	 */
	class FilesystemTransaction extends Transaction {

		boolean readOnly = true;
		boolean dirtySettings = false;
		boolean dirtyConversations = false;
		boolean dirtyContacts = false;
		/**
		 * Starts false, so a write transaction ended without a call to success() is rolled back.
		 */
		boolean success = false;
		
		FilesystemTransaction(boolean readOnly) {
			this.readOnly = readOnly;
		}
		
		@Override
		public void success() {
			success = true;	
			}

		}

	private void loadContacts() throws StorageException {
		log.info("Loading contacts...");
		SharedPreferences contactSp = null;
		try {
			
			contactSp = platform.open(CONTACTS_PREFS_NAME);

			// A null preferences handle is treated as "no saved contacts" and leaves the contacts
			// manager as it was.
			if (contactSp!=null)
				contacts.read(contactSp);
			log.info("Contacts successfully loaded");
		}
		catch (IOException e) {
			log.warn("Couldn't load contacts",e);
			throw new StorageException("Can't load contacts", e);
		}
		finally {
			if (contactSp != null)
				contactSp.close();
		}
	}

	private void storeContacts() throws StorageException {
		log.info("Storing contacts...");
		SharedPreferences contactSp = null;
		try {
			// The same preferences name is used for reading and writing, so a save replaces what
			// loadContacts reads back.
			contactSp = platform.open(CONTACTS_PREFS_NAME);
			contacts.write(contactSp);
			log.info("Contacts successfully stored");

		} catch (IOException e) {
			log.warn("Couldn't store contacts", e);
			throw new StorageException("Can't storecontacts", e);
		}
		finally {
			if (contactSp != null)
				contactSp.close();
		}
	}

	private void loadSettings() throws StorageException {
		log.info("Loading user settings...");
		SharedPreferences userSettingsSp = null;
		try {
			userSettingsSp = platform.open(USER_PREFS_NAME);
			settings.read(userSettingsSp);
			log.info("User settings successfully loaded");
			// The password itself is never logged; only "****" or null is shown, to indicate
			// whether one is set.
			log.debug("username:password are " + settings.getUsername() + ":" + (settings.getPassword() != null ? "****" : null));
		} catch (IOException e) {
			log.warn("Couldn't load settings",e);
			throw new StorageException("Can't storecontacts", e);
		} finally {
			if (userSettingsSp != null)
				userSettingsSp.close();
		}
	}

	/**
	 * Like the other stores, a failure here is logged and thrown, so the commit reloads from disk.
	 */
	private void storeSettings() throws StorageException {
		log.info("Storing settings...");
		SharedPreferences userSettingsSp = null;
		try {
			userSettingsSp = platform.open(USER_PREFS_NAME);
			settings.write(userSettingsSp);
			log.info("Successfully stored settings");
		} catch (IOException e) {
			log.warn(
					"Couldn't store settings",e);
			throw new StorageException("Can't store settings", e);
		} finally {
			if (userSettingsSp != null)
				userSettingsSp.close();
		}
	}

	/**
	 * Any IOException from the binary file, including a missing file, triggers the XML attempt. If
	 * that also fails, the method returns normally and the load continues with whatever the
	 * conversations manager holds.
	 */
	private void loadConversations(JID owner) throws StorageException {
		log.info("Loading conversations...");
		InputStream in = null;
		try {
			in = platform.openFileInput(CONVERSATIONS_BIN_NAME);
			conversations.loadFromBinary(in, owner);
			log.info("Loaded conversations successfully");
		} catch (IOException e) {
			// Fall back to the XML file when the binary one can't be read
			InputStream xml = null;
			try {
				xml = platform.openFileInput(CONVERSATIONS_XML_NAME);
				conversations.loadFromXML(xml, owner);
				log.info("Loaded conversations successfully");
			} catch (IOException e2) {
				// No exception is thrown here, so a failed conversation load does not make load
				// clear the settings and contacts.
				log.warn(
						"Couldn't load conversations. Proceeding without data",e2);
			} finally {
				if (xml != null)
					try {
						xml.close();
					} catch (IOException e3) {}
			}
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (Exception e) {}
		}
	}


	/**
	 * Only the binary file is written, so after a save the XML file is used only if the binary one
	 * later cannot be read.
	 */
	private void storeConversations() throws StorageException {
		log.info("Storing conversations...");
		OutputStream os = null;
		try {
			os = platform.openFileOutput(CONVERSATIONS_BIN_NAME);
			conversations.store(os);
			log.info("Stored conversations successfully");
		} catch (IOException e) {
			log.warn("Couldn't store conversations",e);
			throw new StorageException("Can't store conversations", e);
		}
		finally {
			if (os!=null) try { os.close(); } catch (Exception e) {}
		}
	}

	public Vector getConversationDigests(Transaction t) throws StorageException {
		return conversations.getConversationDigests();
	}

	public Vector getPhotos(Transaction t, CID cid) throws StorageException {
		return conversations.getMessagesWithPhoto(cid);
	}

	public String getInstallationID(Transaction t) {
	    return settings.getInstallationID();
	}
	
	public void setInstallationID(Transaction t, String value) {
		settings.setInstallationID(value);
		((FilesystemTransaction) t).dirtySettings = true;
	}

	@Override
	public String getEmail(Transaction t) throws StorageException {
		return settings.getEmail();
	}

	/**
	 * Marks settings dirty, so the email is saved when the transaction commits.
	 */
	@Override
	public void setEmail(Transaction t, String email) throws StorageException {
		settings.setEmail(email);	
		((FilesystemTransaction) t).dirtySettings = true;
	}
	
	/**
	 * Like setEmail, this flags settings, so the confirmation is saved when the transaction commits.
	 */
	@Override
	public void setConfirmEmail(Transaction t, boolean isConfirmed)	throws StorageException {
		settings.setConfirmEmail(isConfirmed);
		((FilesystemTransaction) t).dirtySettings = true;
	}
	
	@Override
	public boolean isEmailConfirmed(Transaction t) throws StorageException {
		return settings.isEmailConfirmed();
	}

}

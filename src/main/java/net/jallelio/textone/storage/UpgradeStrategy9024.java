/*
 * Creates the setting, contact and message tables with their indexes, then copies legacy data into
 * them. User settings come from the UserSettingsPref preferences. Only when a username is found
 * there are contacts copied from UserContactsPref and messages from conversations.bin, or from
 * conversations.xml when the binary file fails. Each source is copied in its own transaction, and
 * the four legacy files are deleted at the end whether or not their data was read. The upgrade
 * method is empty, so all of this work happens in create.
 */
package net.jallelio.textone.storage;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.io.InputStream;

import net.jallelio.textone.model.ConversationMessage;
import net.jallelio.textone.model.JID;
import net.jallelio.textone.model.JIDParseException;
import net.jallelio.textone.platform.Log;
import net.jallelio.textone.platform.Platform;
import net.jallelio.textone.platform.SharedPreferences;
import net.jallelio.textone.storage.fs.ConversationsBinaryStorage;
import net.jallelio.textone.storage.fs.ConversationsXmlStorage;

import org.xmlpull.v1.XmlPullParserException;

public class UpgradeStrategy9024 implements Compatibility.UpgradeStrategy {
	/**
	 * These names must match the tables built by the CREATE TABLE statements in create.
	 */
	private static final String TABLE_SETTING = "setting";
	private static final String TABLE_CONTACT = "contact";
	private static final String TABLE_MESSAGE = "message";
	
	@Override
	public void create(int oldVersion, SQLiteDatabase db, Platform platform,
			Log log) throws Exception {
		db.execSQL("CREATE TABLE setting (name TEXT PRIMARY KEY NOT NULL, value TEXT)");
		db.execSQL("CREATE TABLE contact (jid TEXT PRIMARY KEY NOT NULL, realname TEXT, uid TEXT)");
		db.execSQL("CREATE TABLE message (message_id TEXT PRIMARY KEY NOT NULL, cid TEXT, sender TEXT NOT NULL, date INTEGER, message TEXT, pink INTEGER, state INTEGER, attachment INTEGER)");
		
		db.execSQL("CREATE INDEX message_cid_date_message_id_idx ON message(cid, date, message_id)");
		db.execSQL("CREATE INDEX message_cid_state_idx ON message(cid, state)");
		db.execSQL("CREATE INDEX message_state_idx ON message(state)");
		db.execSQL("CREATE INDEX conversation_id_idx ON message(cid)");
		
		SharedPreferences prefs = null;
		// An IOException from opening the preferences leaves prefs null, which skips the settings
		// copy.
		try { prefs = platform.open("UserSettingsPref"); } catch (IOException ex) {}
		if (prefs != null) {
			db.beginTransaction();
			try {
				upgradeUserSettings(prefs, db);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				prefs.close();
			}
		}
		
		// Reopens the settings and keeps the stored username; the contact and message migration
		// below runs only when it is non-null.
		try { prefs = platform.open("UserSettingsPref"); } catch (IOException ex) { prefs = null; }
		String username = null;
		if (prefs != null) {
			db.beginTransaction();
			try {
				username = prefs.getString("username", null);
				upgradeUserSettings(prefs, db);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				prefs.close();
			}
		}
		
		if (username != null) {
			// The owner is the stored username at the fixed chat domain. It keeps the user's own
			// entry out of the contact table and is passed to the conversation loaders; the binary
			// loader adds it to each conversation's participants.
			JID owner = new JID(username, "chatserver.example");
			try { prefs = platform.open("UserContactsPref"); } catch (IOException ex) { prefs = null; }
			if (prefs != null) {
				db.beginTransaction();
				try {
					upgradeContacts(prefs, db, owner);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
					prefs.close();
				}
			
			}
			
			// One transaction covers both the binary and the XML attempt. An IOException from the
			// binary path, including a wrapped JID parse error, switches to the XML file. If that
			// also fails, the transaction is never marked successful, so endTransaction rolls back
			// every row inserted here.
			db.beginTransaction();
			InputStream bin = null;
			try {
				bin = platform.openFileInput("conversations.bin");
				upgradeConversationsFromBinary(bin, owner, db, platform);
				db.setTransactionSuccessful();
			} catch (IOException ex) {
				InputStream xml = null;
				try {
					xml = platform.openFileInput("conversations.xml");
					upgradeConversationsFromXML(xml, owner, db, platform, log);
					db.setTransactionSuccessful();
				} catch (IOException ex2) {
				} finally {
					if (xml != null)
						try { xml.close(); } catch (IOException ex2) {}
				}
			} finally {
				if (bin != null)
					try { bin.close(); } catch (Exception ex) { }
			}
			
			db.endTransaction();
		}
		
		// The legacy files are removed unconditionally, so their data cannot be read again after
		// this point.
		try { platform.deleteFile("UserSettingsPref"); } catch (IOException ex) {}
		try { platform.deleteFile("UserContactsPref"); } catch (IOException ex) {}
		try { platform.deleteFile("conversations.bin"); } catch (IOException ex) {}
		try { platform.deleteFile("conversations.xml"); } catch (IOException ex) {}
	}

	@Override
	public void upgrade(int oldVersion, SQLiteDatabase db, Platform platform,
			Log log) throws Exception {
	}
	
	/**
	 * Each key is upserted by updating the row with that name and inserting only when the update
	 * changed zero rows. For example, on an empty table update returns 0 and the username row is
	 * inserted; a second call then replaces its value instead of colliding on the name primary
	 * key. A missing preference is stored as a NULL value.
	 */
	private static void upgradeUserSettings(SharedPreferences prefs, SQLiteDatabase db) {
		String username = prefs.getString("username", null);
		String password = prefs.getString("password", null);
		
		ContentValues values = new ContentValues();
		values.put("value", username);
		int i = db.update(TABLE_SETTING, values, "name = ?", new String[] { "username" });
		if (i == 0) {
			ContentValues values2 = new ContentValues();
			values2.put("name", "username");
			values2.put("value", username);
			db.insert(TABLE_SETTING, null, values2);
		}
		
		
		ContentValues values1 = new ContentValues();
		values1.put("value", password);
		i = db.update(TABLE_SETTING, values1, "name = ?", new String[] { "password" });
		if (i == 0) {
			ContentValues values2 = new ContentValues();
			values2.put("name", "password");
			values2.put("value", password);
			db.insert(TABLE_SETTING, null, values2);
		}
	}
	
	/**
	 * Reads the indexed layout: "size" gives the count, and entry i is stored under name<i>,
	 * username<i> and uid<i>, with username becoming realname. Entries with no name or an
	 * unparsable name are skipped, and the owner's own JID is never inserted.
	 */
	private static void upgradeContacts(SharedPreferences prefs, SQLiteDatabase db, JID owner) {
		int size = prefs.getInt("size",0);
		for (int i=0; i<size; i++) { /* read the contacts */
			String name = prefs.getString("name"+i,null);
			String username = prefs.getString("username"+i,null);
			String uid = prefs.getString("uid"+i,null);
			if (name==null) {
				continue;
			}
			try {
				JID jid = JID.parse(name);
				// A domainless JID whose username contains \40 gets mail.chatserver.example, and
				// any other domainless JID gets chatserver.example; once the first test has set a
				// domain, the second no longer matches.
				if (jid.getUsername().indexOf("\\40")>=0 && jid.getDomain() == null) {
					jid = new JID(jid.getUsername(), "mail.chatserver.example");
				}
				if (jid.getDomain() == null) {
					jid = new JID(jid.getUsername(), "chatserver.example");
				}
				
				if (!jid.equals(owner)) {
					ContentValues cv = new ContentValues();
					cv.put("jid", jid.toString());
					cv.put("realname", username);
					cv.put("uid", uid);
					db.insert(TABLE_CONTACT, null, cv);
				}
			} catch (JIDParseException ex) {
				/* ignore */
			}
		}
	}
	
	/**
	 * XmlPullParserException and JIDParseException are rethrown as IOException, so one IOException
	 * handler in create covers every load failure. Each message becomes one message row whose cid
	 * is the message's recipient.
	 */
	private static void upgradeConversationsFromXML(InputStream is, JID owner, final SQLiteDatabase db, Platform platform, Log log) throws IOException {
		try {
			ConversationsXmlStorage.load(platform, log, new ConversationsXmlStorage.AddCallback() {
				@Override
				public void add(ConversationMessage cm) {
					ContentValues values = new ContentValues();
					values.put("message_id", cm.getId());
					values.put("cid", cm.getTo().toString());
					values.put("sender", cm.getFrom().toString());
					values.put("date", cm.getDate().getTime());
					values.put("message", cm.getMessage());
					values.put("pink", cm.isPink());
					values.put("state", cm.getState());
					values.put("attachment", cm.hasAttachment());
					db.insert(TABLE_MESSAGE, null, values);
				}
			}, is, owner);
		} catch (XmlPullParserException ex) {
			throw new IOException(ex.getMessage());
		} catch (JIDParseException ex) {
			throw new IOException(ex.getMessage());
		}
	}
	
	/**
	 * Uses the same row mapping as the XML path; a JID parse error becomes an IOException, which
	 * in create triggers the XML fallback.
	 */
	private static void upgradeConversationsFromBinary(InputStream bin, JID owner, final SQLiteDatabase db, Platform platform) throws IOException {
		try {
			ConversationsBinaryStorage.load(platform, bin, new ConversationsBinaryStorage.AddCallback() {
				@Override
				public void add(ConversationMessage cm) {
					ContentValues values = new ContentValues();
					values.put("message_id", cm.getId());
					values.put("cid", cm.getTo().toString());
					values.put("sender", cm.getFrom().toString());
					values.put("date", cm.getDate().getTime());
					values.put("message", cm.getMessage());
					values.put("pink", cm.isPink());
					values.put("state", cm.getState());
					values.put("attachment", cm.hasAttachment());
					db.insert(TABLE_MESSAGE, null, values);
				}
			}, owner);
		} catch (JIDParseException ex) {
			throw new IOException(ex.getMessage());
		}
	}
}

/*
 * Keeps the app's messages, contacts and account settings in one SQLite database and serves them
 * through the Storage interface. The Android helper opens the file and creates or upgrades the
 * schema through Compatibility. Every read and write then goes through the same writable handle.
 * Callers wrap their work between startTransaction and endTransaction and pass the returned
 * Transaction to each call; a write transaction commits only if success() was called on it before
 * it ends. Query methods build their SQL with SQLiteQueryBuilder, log its plan when debug logging
 * is on, map cursor rows to model objects and turn any failure into a StorageException.
 */
package net.jallelio.textone.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import net.jallelio.textone.model.CID;
import net.jallelio.textone.model.Contact;
import net.jallelio.textone.model.ConversationDigest;
import net.jallelio.textone.model.ConversationMessage;
import net.jallelio.textone.model.JID;
import net.jallelio.textone.model.JIDParseException;
import net.jallelio.textone.platform.Log;
import net.jallelio.textone.platform.Platform;

public class SQLiteStorage extends SQLiteOpenHelper implements Storage {

  private static final String TEXTONE_DB = "textone.db";

  /**
   * Columns of this table, as written by mapMessage: message_id, cid, sender, date in epoch
   * milliseconds, message, pink, state, image_preview and image.
   */
  private static final String TABLE_MESSAGE = "message";

  private static final String TABLE_CONTACT = "contact";

  /**
   * Key-value table: each row has a name (username, password, email, confirmed or installation
   * here) and a value, read and written one name at a time.
   */
  private static final String TABLE_SETTING = "setting";

  private final Platform platform;

  private final Log log;

  /**
   * Schema version given to the helper, equal to the package's versionCode; kept so onCreate can
   * pass it to Compatibility.create.
   */
  private final int newVersion;

  public SQLiteStorage (Context context, Platform platform, Log log) throws PackageManager.NameNotFoundException {
    // The package versionCode is the database version, so the helper compares it with the version
    // stored in the file when the file is first opened. Installing a build with a higher
    // versionCode therefore runs onUpgrade on that open.
    super (context, TEXTONE_DB, null, context.getPackageManager()
        .getPackageInfo(context.getPackageName(), 0).versionCode);
    newVersion = context.getPackageManager()
        .getPackageInfo(context.getPackageName(), 0).versionCode;
    this.platform = platform;
    this.log = log;
  }

  @Override
  public Transaction startTransaction (boolean readonly) {
    log.debug (String.format ("Started %s transaction",
        readonly ? "read" : "write"));
    // getWritableDatabase opens the file on first use, and that is when onCreate or onUpgrade
    // runs. Read-only transactions use this same writable handle and begin a real database
    // transaction too.
    SQLiteDatabase db = getWritableDatabase ();
    db.beginTransaction ();
    // The returned object holds only the commit flag. The database transaction belongs to the
    // calling thread, so endTransaction must run on that thread, once for each start.
    return new SQLiteTransaction (readonly);
  }

  @Override
  public void endTransaction (Transaction t) {
    SQLiteTransaction tx = (SQLiteTransaction) t;
    log.debug (String.format ("%s transaction",
        tx.isSuccess () ? "Committing" : "Rollingback"));
    SQLiteDatabase db = getWritableDatabase ();
    // Without setTransactionSuccessful, endTransaction rolls back everything done since
    // beginTransaction. For example, a write transaction whose caller never called success() loses
    // all its inserts.
    if (tx.isSuccess ()) {
      db.setTransactionSuccessful ();
    }
    db.endTransaction ();
  }

  @Override
  public void onCreate (SQLiteDatabase db) {
    log.info ("Creating database...");
    try {
      // Exceptions here are logged and rethrown, so the helper rolls the creation back, records no
      // version and creates the database again at the next open.
      Compatibility.create (9023, newVersion, db, platform, log);
      log.info ("Database created");
    } catch (Exception e) {
      log.error ("Unable to create database", e);
      throw new IllegalStateException ("Unable to create database", e);
    }
  }

  @Override
  public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion) {
    log.info (String
        .format ("Upgrading database from version %d to version %d...",
            oldVersion, newVersion));
    try {
      // Like onCreate, a failed step is logged and rethrown, so the whole upgrade is rolled back,
      // the stored version stays oldVersion and the upgrade runs again at the next open.
      Compatibility.upgrade (oldVersion, newVersion, db, platform, log);
      log.info ("Database successfully upgraded");
    } catch (Exception e) {
      log.error ("Unable to upgrade database", e);
      throw new IllegalStateException ("Unable to upgrade database", e);
    }
  }

  /**
   * Runs EXPLAIN QUERY PLAN only when debug logging is on, so normal runs pay nothing. The second
   * and third columns are order and from on older SQLite and parent and notused on newer; detail is
   * named alike in both.
   */
  private void debugQueryPlan (String q) throws StorageException {

    if (log.isDebugEnabled ()) {
      Cursor c = null;
      try {
        c = getWritableDatabase ().rawQuery ("explain query plan " + q, null);
        StringBuilder b = new StringBuilder ("Query Plan:\n");
        while (c.moveToNext ()) {
          int order = c.getInt (1);
          int from = c.getInt (2);
          String detail = c.getString (c.getColumnIndex ("detail"));
          b.append (order).append ('|').append (from).append ('|')
              .append (detail)
              .append ("\n");
        }
        log.debug (b.toString ());
      } catch (Exception e) {
        // Any failure, including a plan query that SQLite rejects, becomes a StorageException.
        // With debug logging on, this happens before the real query would run.
        throw new StorageException ("Unexpected db exception", e);
      } finally {
        if (c != null) {
          c.close ();
        }
      }
    }

  }

  /**
   * Flattens a message into the message table's columns. date is stored as epoch milliseconds and
   * pink as a boolean, which mapMessage(Cursor) reads back by comparing it with 1. Both insert and
   * update use this map, so an update rewrites every column, including both images.
   */
  private ContentValues mapMessage (ConversationMessage cm) {
    ContentValues values = new ContentValues ();
    values.put ("message_id", cm.getId ());
    values.put ("cid", cm.getTo ().toString ());
    values.put ("sender", cm.getFrom ().toString ());
    values.put ("date", cm.getDate ().getTime ());
    values.put ("message", cm.getMessage ());
    values.put ("pink", cm.isPink ());
    values.put ("state", cm.getState ());
    values.put ("image_preview", cm.getImagePreview ());
    values.put ("image", cm.getAttachment ());
    return values;
  }

  /**
   * Rebuilds a message from a cursor row. The image column is optional: projections that leave it
   * out, as getMessages and getPhotos do, give a message with a null attachment. image_preview has
   * no such check, so every projection passed here must include it. The attachment is always typed
   * image/jpeg and the preview image/png.
   */
  private ConversationMessage mapMessage (Cursor c) throws JIDParseException {
    String id = c.getString (c.getColumnIndex ("message_id"));
    int imageIndex = c.getColumnIndex ("image");
    ConversationMessage message = new ConversationMessage (id,
        c.getString (c.getColumnIndex ("message")), c.getInt
            (c.getColumnIndex ("pink")) == 1,
        c.getInt (c.getColumnIndex ("state")), new Date (c.getLong (c
            .getColumnIndex ("date"))),
        CID.parse (c.getString (c.getColumnIndex ("cid"))),
        JID.parse (c.getString (c.getColumnIndex ("sender"))), 
        imageIndex >=0 ? c.getBlob(imageIndex) : null,
        "image/jpeg");
    message.setImagePreview (c.getBlob(c.getColumnIndex("image_preview")), "image/png");

    return message;
  }

  /**
   * Reads one joined row from getConversationDigests. The row's message columns become the last
   * message, that message's conversation id identifies the digest, and the extra unread column
   * gives the count of received messages. The remaining digest arguments are left null.
   */
  private ConversationDigest mapConversationDigest (Cursor c) throws
      JIDParseException {
    ConversationMessage cm = mapMessage (c);
    return new ConversationDigest (cm.getTo (),
        null,
        cm, c.getInt
        (c.getColumnIndex ("unread")), null);
  }

  /**
   * Maps a contact row; uid holds the contact's system id, as written by mapContact(Contact).
   */
  private Contact mapContact (Cursor c) throws JIDParseException {
    return new Contact (JID.parse (c
        .getString (c
            .getColumnIndex ("jid"))),
        c.getString (c
            .getColumnIndex ("realname")),
        c.getString (c
            .getColumnIndex ("uid")));
  }

  private ContentValues mapContact (Contact contact) {
    ContentValues values = new ContentValues ();
    values.put ("jid", contact.getJID ().toString ());
    values.put ("realname", contact.getRealName ());
    values.put ("uid", contact.getSystemId ());
    return values;
  }

  @Override
  public void insert (Transaction t, ConversationMessage cm) throws
      StorageException {
    log.debug ("Inserting message");
    // insertOrThrow raises SQLiteConstraintException when the row breaks a table constraint, such
    // as a repeated key, and this is reported as AlreadyExistsException without the cause. Any
    // other error becomes a StorageException.
    try {
      getWritableDatabase ().insertOrThrow (TABLE_MESSAGE, null,
          mapMessage (cm));
    } catch (SQLiteConstraintException e) {
      throw new AlreadyExistsException ("Unable to insert duplicate messages");
    } catch (Exception e) {
      throw new StorageException ("Unexpected db exception", e);
    }
  }

  @Override
  public void deleteAccount (Transaction t) throws StorageException {
    log.debug ("Deleting account");
    try {
      // Empties the contact, message and setting tables but keeps the schema. Inside a write
      // transaction, the three deletes commit or roll back together.
      SQLiteDatabase db = getWritableDatabase ();
      db.delete (TABLE_CONTACT, null, null);
      db.delete (TABLE_MESSAGE, null, null);
      db.delete (TABLE_SETTING, null, null);
    } catch (Exception e) {
      throw new StorageException ("Unexpected db exception", e);
    }
  }

  @Override
  public Contact getContact (Transaction t, JID jid) throws StorageException {
    log.debug ("Obtaining contact");
    Cursor c = null;
    try {
      String query = SQLiteQueryBuilder.buildQueryString (false, TABLE_CONTACT,
          new String[]{"jid", "realname", "uid"}, "jid = ?", null, null, null,
          null);
      // The plan is logged before the real query runs. With debug logging on, a failing plan query
      // aborts the whole call.
      debugQueryPlan (query);
      c = getWritableDatabase ()
          .rawQuery (query, new String[]{jid.toString ()});
      // Returns null when no contact has this jid; if several rows match, the first one is used.
      return c.moveToFirst () ? mapContact (c) : null;
    } catch (Exception e) {
      throw new StorageException ("Unexpected db exception", e);
    } finally {
      if (c != null) {
        c.close ();
      }
    }
  }

  @Override
  public void insert (Transaction t, Contact contact) throws StorageException {
    log.debug ("Inserting contact");
    try {
      getWritableDatabase ()
          .insertOrThrow (TABLE_CONTACT, null, mapContact (contact));
    } catch (SQLiteConstraintException e) {
      throw new AlreadyExistsException ("Unable to insert duplicate contacts");
    } catch (Exception e) {
      throw new StorageException ("Unexpected db exception", e);
    }
  }

  @Override
  public Vector<Contact> getContacts (Transaction t) throws StorageException {
    log.debug ("Obtaining contacts");
    Cursor c = null;
    try {
      String query = SQLiteQueryBuilder
          .buildQueryString (false, TABLE_CONTACT,
              new String[]{"jid", "realname", "uid"},
              null, null, null, null,
              null);
      debugQueryPlan (query);
      c = getWritableDatabase ().rawQuery (query, null);
      // An empty contact table gives an empty vector, not null.
      Vector<Contact> contacts = new Vector<Contact> ();
      if (c.moveToFirst ()) {
        while (!c.isAfterLast ()) {
          contacts.add (mapContact (c));
          c.moveToNext ();
        }
      }
      return contacts;
    } catch (Exception e) {
      throw new StorageException ("Unexpected db exception", e);
    } finally {
      if (c != null) {
        c.close ();
      }
    }

  }

  @Override
  public ConversationMessage getMessage (Transaction t, String id) throws
      StorageException {
    log.debug ("Obtaining message");
    Cursor c = null;
    try {
      String query = SQLiteQueryBuilder
          .buildQueryString (false, TABLE_MESSAGE,
              new String[]{"message_id", "cid", "sender", "date", "message",
                  "pink", "state", "image", "image_preview"},
              "message_id = ?", null,
              null, null, null);
      debugQueryPlan (query);
      c = getWritableDatabase ().rawQuery (query, new String[]{id});
      // Returns null when no message has this id.
      return c.moveToFirst () ? mapMessage (c) : null;
    } catch (Exception e) {
      throw new StorageException ("Unexpected db exception", e);
    } finally {
      if (c != null) {
        c.close ();
      }
    }
  }

  @Override
  public void deleteConversation (Transaction t, CID cid) throws
      StorageException {
    log.debug ("Deleting conversation");
    try {
      String id = cid.toString ();
      SQLiteDatabase db = getWritableDatabase ();
      // Removes every message of the conversation and leaves contacts alone. Conversations exist
      // only as the cid values of messages, so this one also drops out of getConversations and the
      // digests.
      db.delete (TABLE_MESSAGE, "cid = ?", new String[]{id});
    } catch (Exception e) {
      throw new StorageException ("Unexpected db exception", e);
    }
  }

  @Override
  public Vector<ConversationMessage>
  getUnsentMessages (Transaction
                         t, int limit) throws StorageException {
    log.debug ("Obtaining unsent messages");
    Cursor c = null;
    try {
      // Selects messages still in the SENDING state, at most limit of them. With no ORDER BY,
      // SQLite decides which rows come back when more than limit are waiting. In SQLite, a limit
      // of 0 returns no rows and a negative limit means no bound.
      String query = SQLiteQueryBuilder
          .buildQueryString (false, TABLE_MESSAGE,
              new String[]{"message_id", "cid", "sender", "date", "message",
                  "pink", "state", "image", "image_preview"},
              "state = ?", null,
              null, null,
              String.valueOf (limit));
      debugQueryPlan (query);
      c = getWritableDatabase ().rawQuery (query, new String[]{String
          .valueOf (ConversationMessage.SENDING)});
      Vector<ConversationMessage> unsent = new Vector<ConversationMessage> ();
      if (c.moveToFirst ()) {
        while (!c.isAfterLast ()) {
          ConversationMessage cm = mapMessage (c);
          unsent.add (cm);
          c.moveToNext ();
        }
      }
      return unsent;
    } catch (Exception e) {
      throw new StorageException ("Unexpected db exception", e);
    } finally {
      if (c != null) {
        c.close ();
      }
    }
  }

  @Override
  public int countMessages (Transaction t,
                            CID cid) throws StorageException {
    log.debug ("Counting messages");
    Cursor c = null;
    try {
      String query = SQLiteQueryBuilder.buildQueryString (false, TABLE_MESSAGE,
          new String[]{"count(1)"}, "cid = ?", null, null, null, null);
      debugQueryPlan (query);
      c = getWritableDatabase ()
          .rawQuery (query, new String[]{cid.toString ()});
      // count(1) always yields exactly one row, so the 0 fallback only covers an empty cursor.
      return c.moveToFirst () ? c.getInt (0) : 0;
    } catch (Exception e) {
      throw new StorageException ("Unexpected db exception", e);
    } finally {
      if (c != null) {
        c.close ();
      }
    }
  }

  @Override
  public ConversationMessage
  getConversationLastMessage (Transaction
                                  t, CID cid) throws StorageException {
    log.debug ("Obtaining conversation's last message");
    Cursor c = null;
    try {
      // Sorting by date descending and keeping one row picks the newest message; when two messages
      // share a date, SQLite chooses. Returns null when the conversation has no messages.
      String query = SQLiteQueryBuilder
          .buildQueryString (false, TABLE_MESSAGE,
              new String[]{"message_id", "cid", "sender", "date", "message",
                  "pink", "state", "image", "image_preview"},
              "cid = ?", null,
              null, "date DESC", "1");
      debugQueryPlan (query);
      c = getWritableDatabase ()
          .rawQuery (query, new String[]{cid.toString ()});
      return c.moveToFirst () ? mapMessage (c) : null;
    } catch (Exception e) {
      throw new StorageException ("Unexpected db exception", e);
    } finally {
      if (c != null) {
        c.close ();
      }
    }
  }

  @Override
  public int countUnreadMessages (Transaction t, CID cid) throws
      StorageException {
    log.debug ("Counting unread messages");
    Cursor c = null;
    try {
      // Unread means state RECEIVE. markConversationRead moves such rows to READ, which brings
      // this count to 0.
      String query = SQLiteQueryBuilder
          .buildQueryString (false, TABLE_MESSAGE,
              new String[]{"count(1)"}, "cid = ? AND state = ?", null,
              null, null, null);
      debugQueryPlan (query);
      c = getWritableDatabase ().rawQuery (
          query, new String[]{cid.toString (), String
              .valueOf (ConversationMessage.RECEIVE)});
      return c.moveToFirst () ? c.getInt (0) : 0;
    } catch (Exception e) {
      throw new StorageException ("Unexpected db exception", e);
    } finally {
      if (c != null) {
        c.close ();
      }
    }
  }

  @Override
  public int countTotalUnreadMessages (Transaction t) throws StorageException {
    log.debug ("Counting total unread messages");
    Cursor c = null;
    try {
      // Same count as countUnreadMessages, but across all conversations at once.
      String query = SQLiteQueryBuilder.buildQueryString (false, TABLE_MESSAGE,
          new String[]{"count(1)"}, "state = ?", null, null, null, null);
      debugQueryPlan (query);
      c = getWritableDatabase ().rawQuery (
          query, new String[]{String
              .valueOf (ConversationMessage.RECEIVE)});
      return c.moveToFirst () ? c.getInt (0) : 0;
    } catch (Exception e) {
      throw new StorageException ("Unexpected db exception", e);
    } finally {
      if (c != null) {
        c.close ();
      }
    }
  }

  @Override
  public CID[] getConversations (Transaction t) throws StorageException {
    log.debug ("Obtaning conversations");
    Cursor c = null;
    try {
      // distinct=true makes this SELECT DISTINCT cid, so each conversation appears once, in no set
      // order. A cid that fails to parse aborts the whole call with a StorageException.
      String query = SQLiteQueryBuilder.buildQueryString (true, TABLE_MESSAGE,
          new String[]{"cid"}, null, null, null, null, null);
      debugQueryPlan (query);
      c = getWritableDatabase ().rawQuery (query, null);
      List<CID> cids = new ArrayList<CID> ();
      if (c.moveToFirst ()) {
        while (!c.isAfterLast ()) {
          cids.add (CID.parse (c.getString (c.getColumnIndex ("cid"))));
          c.moveToNext ();
        }
      }
      return cids.toArray (new CID[cids.size ()]);
    } catch (Exception e) {
      throw new StorageException ("Unexpected db exception", e);
    } finally {
      if (c != null) {
        c.close ();
      }
    }
  }

  @Override
  public Vector<ConversationMessage> getMessages (Transaction t, CID cid,
                                                  int limit) throws
      StorageException {
    log.debug ("Obtaining messages by conversation");
    Cursor c = null;
    try {
      // Takes the newest limit messages of the conversation, then walks the cursor from its last
      // row back to its first, so the result runs oldest first. Example: with 50 messages and
      // limit 20, the 20 newest come back, from the 20th newest to the newest. The image column is
      // not selected, so attachments come back null.
      String query = SQLiteQueryBuilder
          .buildQueryString (false, TABLE_MESSAGE,
              new String[]{"cid", "message_id", "sender", "date", "message",
                  "pink", "state", "image_preview"},
              "cid = ?", null,
              null, "date DESC",
              String.valueOf (limit));
      debugQueryPlan (query);
      c = getWritableDatabase ().rawQuery (query, new String[]{cid.toString ()});
      // An empty conversation returns null rather than an empty vector, so callers must check for
      // null.
      if (!c.moveToLast ()) {
        return null;
      }
      Vector<ConversationMessage> messages = new Vector<ConversationMessage> ();
      do {
        ConversationMessage cm = mapMessage (c);
        messages.add (cm);
        // The loop stops once moveToPrevious moves past the first row, so each row from last to
        // first is mapped exactly once.
        c.moveToPrevious ();
      } while (!c.isBeforeFirst ());
      return messages;
    } catch (Exception e) {
      throw new StorageException ("Unexpected db exception", e);
    } finally {
      if (c != null) {
        c.close ();
      }
    }
  }

  @Override
  public String getUsername (Transaction t) throws StorageException {
    log.debug ("Obtaining username");
    Cursor c = null;
    try {
      // Looks up the one setting row named username and returns its value; returns null when the
      // username was never stored.
      String query = SQLiteQueryBuilder
          .buildQueryString (false, TABLE_SETTING,
              new String[]{"name", "value"}, "name = ?", null, null, null, null);
      debugQueryPlan (query);
      c = getWritableDatabase ()
          .rawQuery (query, new String[]{"username"});
      return c.moveToFirst () ? c.getString (c.getColumnIndex ("value")) : null;
    } catch (Exception e) {
      throw new StorageException ("Unexpected db exception", e);
    } finally {
      if (c != null) {
        c.close ();
      }
    }
  }


  /**
   * Unlike the other setting getters, this one logs any failure as a warning and returns null
   * instead of throwing. A read error and a missing installation row therefore give the same
   * result.
   */
  @Override
  public String getInstallationID (Transaction t) {
    log.debug ("Obtaining installation ID");
    Cursor c = null;
    try {
      String query = SQLiteQueryBuilder
          .buildQueryString (false, TABLE_SETTING,
              new String[]{"name", "value"}, "name = ?", null, null, null, null);
      debugQueryPlan (query);
      c = getWritableDatabase ()
          .rawQuery (query, new String[]{"installation"});
      return c.moveToFirst () ? c.getString (c.getColumnIndex ("value")) : null;
    } catch (Exception e) {
      log.warn ("Unable to obtain installation ID", e);
    } finally {
      if (c != null) {
        c.close ();
      }
    }
    return null;
  }

  @Override
  public void setUsername (Transaction t,
                           String username) throws StorageException {
    log.debug ("Storing username");
    // Two-step upsert: update the username row and, if no row matched, insert one. This keeps one
    // row for the name as long as every write goes through these setters.
    try {
      ContentValues values = new ContentValues ();
      values.put ("value", username);
      int i = getWritableDatabase ().update (TABLE_SETTING, values, "name = ?",
          new String[]{"username"});
      if (i == 0) {
        ContentValues values2 = new ContentValues ();
        values2.put ("name", "username");
        values2.put ("value", username);
        getWritableDatabase ().insert (TABLE_SETTING, null, values2);
      }
    } catch (Exception e) {
      throw new StorageException ("Unexpected db exception", e);
    }
  }

  @Override
  public String getPassword (Transaction t) throws StorageException {
    log.debug ("Obtaining password");
    Cursor c = null;
    try {
      String query = SQLiteQueryBuilder
          .buildQueryString (false, TABLE_SETTING,
              new String[]{"name", "value"}, "name = ?", null, null, null, null);
      debugQueryPlan (query);
      c = getWritableDatabase ()
          .rawQuery (query, new String[]{"password"});
      return c.moveToFirst () ? c.getString (c.getColumnIndex ("value")) : null;
    } catch (Exception e) {
      throw new StorageException ("Unexpected db exception", e);
    } finally {
      if (c != null) {
        c.close ();
      }
    }
  }


  @Override
  public void setPassword (Transaction t,
                           String password) throws StorageException {
    log.debug ("Storing password");
    try {
      ContentValues values = new ContentValues ();
      values.put ("value", password);
      // Same two-step upsert as setUsername, here for the password row.
      int i = getWritableDatabase ().update (TABLE_SETTING, values, "name = ?",
          new String[]{"password"});
      if (i == 0) {
        ContentValues values2 = new ContentValues ();
        values2.put ("name", "password");
        values2.put ("value", password);
        getWritableDatabase ().insert (TABLE_SETTING, null, values2);
      }
    } catch (Exception e) {
      throw new StorageException ("Unexpected db exception", e);
    }
  }

  @Override
  public void update (Transaction t, ConversationMessage cm) throws
      StorageException {
    log.debug ("Updating message");
    try {
      // Rewrites all columns of the row whose message_id matches. If no row matches, nothing
      // changes and no error is raised.
      getWritableDatabase ().update (TABLE_MESSAGE, mapMessage (cm),
          "message_id = ?", new String[]{cm.getId ()});
    } catch (Exception e) {
      throw new StorageException ("Unexpected db exception", e);
    }
  }

  @Override
  public void update (Transaction t, Contact contact) throws StorageException {
    log.debug ("Updating contact");
    try {
      // The contact's jid is both the key searched for and part of the new values, so the jid
      // itself never changes here.
      ContentValues values = mapContact (contact);
      getWritableDatabase ().update (TABLE_CONTACT, values, "jid = ?",
          new String[]{contact.getJID ().toString ()});
    } catch (Exception e) {
      throw new StorageException ("Unexpected db exception", e);
    }
  }

  @Override
  public void deleteContact (Transaction t, JID jid) throws StorageException {
    log.debug ("Deleting contact");
    try {
      getWritableDatabase ()
          .delete (TABLE_CONTACT, "jid = ?", new String[]{jid.toString ()});
    } catch (Exception e) {
      throw new StorageException ("Unexpected db exception", e);
    }
  }

  @Override
  public void markConversationRead (Transaction t,
                                    CID cid) throws StorageException {
    log.debug ("Marking conversation read");
    try {
      ContentValues values = new ContentValues ();
      // Moves only this conversation's RECEIVE messages to READ. Sent and sending messages keep
      // their state, and the unread counts for this cid drop to 0.
      values.put ("state", ConversationMessage.READ);
      getWritableDatabase ().update (TABLE_MESSAGE, values,
          "cid = ? and state = ?", new String[]{cid.toString (),
              String.valueOf (ConversationMessage.RECEIVE)});
    } catch (Exception e) {
      throw new StorageException ("Unexpected db exception", e);
    }
  }

  @Override
  public Vector<ConversationDigest>
  getConversationDigests (Transaction
                              t) throws StorageException {
    log.debug ("Obtaining all conversations with the last message of each.");
    Vector<ConversationDigest> lcd = new Vector<ConversationDigest> ();
    Cursor c = null;
    try {
      // Builds one row per conversation. last_message picks, for each cid, the message_id of the
      // row with the greatest date, because SQLite fills a bare column from the row that holds
      // max(). cid_unread counts RECEIVE messages per cid, and the LEFT JOIN keeps conversations
      // with none, whose unread is NULL. Joining back to message on cid and message_id fetches the
      // full last message. Example: a cid with messages dated 10 and 30, one of them RECEIVE,
      // gives the message dated 30 with unread 1.
      String query = "SELECT m.*, unread from " +
          "((select cid, message_id, max(date) from message group by cid) as " +
          "last_message LEFT JOIN " +
          "(select cid, count(1) as unread from message where state=" + String
          .valueOf (ConversationMessage.RECEIVE) + " group by cid) as cid_unread" +
          " ON (last_message.cid = cid_unread.cid)) as lm, message m " +
          "WHERE m.cid = lm.cid " +
          "and m.message_id = lm.message_id";
      debugQueryPlan (query);
      c = getWritableDatabase ().rawQuery (query, null);
      // moveToNext starts from before the first row, so every row is visited; no rows gives an
      // empty vector.
      while (c.moveToNext ()) {
        lcd.add (mapConversationDigest (c));
      }
      return lcd;
    } catch (Exception e) {
      throw new StorageException ("Unexpected db exception", e);
    } finally {
      if (c != null) {
        c.close ();
      }
    }
  }

  @Override
  public Vector<ConversationMessage> getPhotos (Transaction t,
                                                CID cid) throws StorageException {
    log.debug ("Obtaining messages with photo by conversation");
    Cursor c = null;
    try {
      // Selects every message of the conversation that has both an image and a preview, with no
      // limit. The image itself is left out of the projection, so the returned messages carry only
      // the preview. As in getMessages, rows are walked from last to first so the result runs
      // oldest first, and null comes back when there are none.
      String query = SQLiteQueryBuilder
          .buildQueryString (false, TABLE_MESSAGE,
              new String[]{"cid", "message_id", "sender", "date", "message", "pink", "state",
                  "image_preview"},
              "cid = ? and image is not null and image_preview is not null", null,
              null, "date DESC", null);
      debugQueryPlan (query);
      c = getWritableDatabase ().rawQuery (query, new String[]{cid.toString ()});
      if (!c.moveToLast ()) {
        return null;
      }
      Vector<ConversationMessage> messages = new Vector<ConversationMessage> ();
      do {
        ConversationMessage cm = mapMessage (c);
        messages.add (cm);
        c.moveToPrevious ();
      } while (!c.isBeforeFirst ());
      return messages;
    } catch (Exception e) {
      throw new StorageException ("Unexpected db exception", e);
    } finally {
      if (c != null) {
        c.close ();
      }
    }
  }

  @Override
  public String getEmail (Transaction t) throws StorageException {
    log.debug ("Obtaining email");
    Cursor c = null;
    try {
      String query = SQLiteQueryBuilder
          .buildQueryString (false, TABLE_SETTING,
              new String[]{"name", "value"}, "name = ?", null, null, null, null);
      debugQueryPlan (query);
      c = getWritableDatabase ()
          .rawQuery (query, new String[]{"email"});
      // Returns null when no email has been stored.
      return c.moveToFirst () ? c.getString (c.getColumnIndex ("value")) : null;
    } catch (Exception e) {
      throw new StorageException ("Unexpected db exception", e);
    } finally {
      if (c != null) {
        c.close ();
      }
    }
  }

  @Override
  public void setEmail (Transaction t,
                        String email) throws StorageException {
    log.debug ("Storing email");
    try {
      ContentValues values = new ContentValues ();
      values.put ("value", email);
      // Same two-step upsert as setUsername, here for the email row.
      int i = getWritableDatabase ().update (TABLE_SETTING, values, "name = ?",
          new String[]{"email"});
      if (i == 0) {
        ContentValues values2 = new ContentValues ();
        values2.put ("name", "email");
        values2.put ("value", email);
        getWritableDatabase ().insert (TABLE_SETTING, null, values2);
      }
    } catch (Exception e) {
      throw new StorageException ("Unexpected db exception", e);
    }
  }
  
  /**
   * Only 1 reads as true; 0 and every other number read as false.
   */
  private static boolean intToBoolean(final int value) {
	    return value == 1;
	  }

	  private static int booleanToInt(final boolean value) {
	    return value ? 1 : 0;
	  }
  
  @Override
  public void setConfirmEmail (Transaction t,
		  boolean isConfirmed) throws StorageException {
    log.debug ("Storing confirm email");
    try {
      ContentValues values = new ContentValues ();
      // Stored as 1 or 0 in the value column, which isEmailConfirmed reads back with getInt and
      // intToBoolean.
      values.put ("value", booleanToInt(isConfirmed));
      int i = getWritableDatabase ().update (TABLE_SETTING, values, "name = ?",
          new String[]{"confirmed"});
      if (i == 0) {
        ContentValues values2 = new ContentValues ();
        values2.put ("name", "confirmed");
        values2.put ("value", booleanToInt(isConfirmed));
        getWritableDatabase ().insert (TABLE_SETTING, null, values2);
      }
    } catch (Exception e) {
      throw new StorageException ("Unexpected db exception", e);
    }
  }
  
  @Override
  public boolean isEmailConfirmed (Transaction t) throws StorageException {
    log.debug ("Obtaining confirmed email state");
    Cursor c = null;
    try {
      String query = SQLiteQueryBuilder
          .buildQueryString (false, TABLE_SETTING,
              new String[]{"name", "value"}, "name = ?", null, null, null, null);
      debugQueryPlan (query);
      c = getWritableDatabase ()
          .rawQuery (query, new String[]{"confirmed"});
      // A missing confirmed row reads as not confirmed.
      return c.moveToFirst () ? intToBoolean(c.getInt (c.getColumnIndex ("value"))) : false;
    } catch (Exception e) {
      throw new StorageException ("Unexpected db exception", e);
    } finally {
      if (c != null) {
        c.close ();
      }
    }
  }

  /**
   * Holds only the commit decision, which endTransaction reads through isSuccess to choose between
   * setTransactionSuccessful and a rollback.
   */
  final class SQLiteTransaction extends Transaction {

    private boolean success;

    // Read-only transactions start out as successful, so they are committed on end
    public SQLiteTransaction (boolean readOnly) {
      this.success = readOnly;
    }

    @Override
    public void success () {
      // The flag only ever goes from false to true, so once set it stays set and the transaction
      // commits when it ends.
      success = true;
    }

    public boolean isSuccess () {
      return success;
    }
  }
}

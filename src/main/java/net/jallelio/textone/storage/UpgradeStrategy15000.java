/*
 * Builds the version-15000 SQLite schema (setting, contact and message tables plus message
 * indexes) and moves older app data into it. On create, settings and contacts are copied from
 * platform preference stores, and conversations from a binary file or from an XML file if the
 * binary one cannot be read. Each of these steps runs in its own database transaction, and
 * deletion of all four old files is then attempted, with failures ignored. On upgrade from below
 * 15000, the message table is rebuilt so that image attachments kept as separate files become BLOB
 * columns. Contact and conversation imports run only when a username was found.
 */
package net.jallelio.textone.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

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

/**
 * Database upgrades for version 15000.
 */
public class UpgradeStrategy15000 implements Compatibility.UpgradeStrategy {
  /**
   * Protected so that UpgradeStrategy16000 can write its installation row into the same setting
   * table.
   */
  protected static final String TABLE_SETTING = "setting";
  protected static final String TABLE_CONTACT = "contact";
  protected static final String TABLE_MESSAGE = "message";

  /**
   * Size of the single read buffer in readFileAsByteArray: 60 * 1024 = 61440 bytes, so no image
   * copied from a file can be longer than that.
   */
  private static final int MAX_IMAGE_SIZE = 60 * 1024;

  @Override
  public void create(int version, SQLiteDatabase db, Platform platform, Log log)
      throws Exception {
    // Settings are name/value rows keyed by name, which upgradeUserSettings and the installation
    // id writer depend on.
    db.execSQL("CREATE TABLE " + TABLE_SETTING + " (name TEXT PRIMARY KEY NOT NULL, value TEXT)");

    db.execSQL("CREATE TABLE " + TABLE_CONTACT + " (jid TEXT PRIMARY KEY NOT NULL, realname TEXT, uid TEXT)");

    // message_id is the primary key, so a second row with the same id is rejected; the image
    // columns hold the picture bytes directly.
    db.execSQL("CREATE TABLE " + TABLE_MESSAGE
               + " (message_id TEXT PRIMARY KEY NOT NULL, cid TEXT, sender TEXT NOT NULL, date INTEGER"
               + ", message TEXT, pink INTEGER, state INTEGER, image BLOB, image_preview BLOB)");

    // These indexes cover lookups by conversation ordered by date, by conversation and state, by
    // state alone, and by conversation alone.
    db.execSQL("CREATE INDEX " + TABLE_MESSAGE
               + "_cid_date_message_id_idx ON " + TABLE_MESSAGE + "(cid, date, message_id)");

    db.execSQL("CREATE INDEX " + TABLE_MESSAGE
               + "_cid_state_idx ON " + TABLE_MESSAGE + "(cid, state)");

    db.execSQL("CREATE INDEX " + TABLE_MESSAGE
               + "_state_idx ON " + TABLE_MESSAGE + "(state)");

    db.execSQL("CREATE INDEX conversation_id_idx ON " + TABLE_MESSAGE + "(cid)");

    // A missing preference store shows up as IOException and leaves prefs null, which skips the
    // settings copy.
    SharedPreferences prefs = null;
    try {
      prefs = platform.open("UserSettingsPref");
    } catch (IOException e) {
      // Ignore the exception
    }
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

    // The store is opened a second time to read the username, which decides whether contacts and
    // conversations are imported at all; the settings are written again in this pass.
    String username = null;
    try {
      prefs = platform.open("UserSettingsPref");
    } catch (IOException e) {
      prefs = null;
    }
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
      // The owner JID pairs the old username with the default service domain; upgradeContacts uses
      // it to skip the user's own entry, and both conversation loaders receive it.
      final JID owner = new JID(username, "text-one.com");

      try {
        prefs = platform.open("UserContactsPref");
      } catch (IOException e) {
        prefs = null;
      }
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

      // The binary file is tried first; any IOException from opening or reading it, including a
      // wrapped JIDParseException, falls through to the XML file inside the same transaction.
      db.beginTransaction();
      InputStream bin = null;
      try {
        bin = platform.openFileInput("conversations.bin");
        upgradeConversationsFromBinary(bin, owner, db, platform);
        db.setTransactionSuccessful();
      } catch (IOException e) {
        InputStream xml = null;
        try {
          xml = platform.openFileInput("conversations.xml");
          upgradeConversationsFromXML(xml, owner, db, platform, log);
          db.setTransactionSuccessful();
        } catch (IOException e1) {
          // Nothing to import. This transaction is nested in the schema creation, so it must still
          // end clean, or the whole creation is rolled back.
          db.setTransactionSuccessful();
        } finally {
          if (xml != null) {
            try {
              xml.close();
            } catch (IOException e1) {
              // Ignore the exception
            }
          }
        }
      } finally {
        if (bin != null) {
          try {
            bin.close();
          } catch (Exception e) {
            // Ignore the exception
          }
        }
      }
      // Every path that reaches this line has already marked the transaction successful: the
      // binary import, the XML import, or the case where neither file could be read.
      db.endTransaction();
    }

    // Delete files used in the old database
    try {
      platform.deleteFile("UserSettingsPref");
    } catch (IOException e) {
      // Ignore the exception
    }
    try {
      platform.deleteFile("UserContactsPref");
    } catch (IOException e) {
      // Ignore the exception
    }
    try {
      platform.deleteFile("conversations.bin");
    } catch (IOException e) {
      // Ignore the exception
    }
    try {
      platform.deleteFile("conversations.xml");
    } catch (IOException e) {
      // Ignore the exception
    }
  }

  @Override
  public void upgrade(int oldVersion, SQLiteDatabase db, Platform platform, Log log)
      throws Exception {
    if (oldVersion < 15000) {
      db.execSQL("DROP INDEX IF EXISTS message." + TABLE_MESSAGE
                 + "_cid_date_message_id_idx");

      db.execSQL("DROP INDEX IF EXISTS message." + TABLE_MESSAGE
                 + "_cid_state_idx");

      db.execSQL("DROP INDEX IF EXISTS message." + TABLE_MESSAGE
                 + "_state_idx");

      db.execSQL("DROP INDEX IF EXISTS message.conversation_id_idx");

      // Renaming keeps the old rows readable as message_old while the new table takes over the
      // name message.
      db.execSQL("ALTER TABLE message RENAME TO message_old");

      db.execSQL("CREATE TABLE message (message_id TEXT PRIMARY KEY NOT NULL, cid TEXT, sender TEXT NOT NULL, date INTEGER"
                 + ", message TEXT, pink INTEGER, state INTEGER, image BLOB, image_preview BLOB)");

      String query = SQLiteQueryBuilder.buildQueryString(false,
                                                         "message_old",
                                                         new String[] { "message_id",
                                                             "cid",
                                                             "sender",
                                                             "date",
                                                             "message",
                                                             "pink",
                                                             "state",
                                                             "attachment" },
                                                         null,
                                                         null,
                                                         null,
                                                         null,
                                                         null);

      // Both loops below walk this one cursor, so it stays open until the file deletions finish.
      Cursor c = db.rawQuery(query, null);
      while (c.moveToNext()) {
        String message_id = c.getString(c.getColumnIndex("message_id"));
        String cid = c.getString(c.getColumnIndex("cid"));
        String sender = c.getString(c.getColumnIndex("sender"));
        long date = c.getLong(c.getColumnIndex("date"));
        String message = c.getString(c.getColumnIndex("message"));
        int pink = c.getInt(c.getColumnIndex("pink"));
        int state = c.getInt(c.getColumnIndex("state"));
        int attachment = c.getInt(c.getColumnIndex("attachment"));

        byte[] imageAttachment = null;
        byte[] imagePreviewAttachment = null;
        // attachment 1 means the image and preview live in files named after message_id; they are
        // read into memory here and deleted once every row has been copied.
        if (attachment == 1) {
          imageAttachment = readFileAsByteArray(platform, "textone-image-" + message_id);
          imagePreviewAttachment = readFileAsByteArray(platform, "textone-image-preview-"
                                                                 + message_id);
        }
        // A row is kept only if it has text or both image files could be read; e.g. a row with
        // empty text whose preview file is missing gets a null preview and is dropped, though its
        // files are still deleted below.
        if ((message != null && message.length() > 0)
            || (imageAttachment != null && imagePreviewAttachment != null)) {
          ContentValues values = new ContentValues();
          values.put("message_id", message_id);
          values.put("cid", cid);
          values.put("sender", sender);
          values.put("date", date);
          values.put("message", message);
          values.put("pink", pink);
          values.put("state", state);
          values.put("image", imageAttachment);
          values.put("image_preview", imagePreviewAttachment);
          // insertOrThrow makes a failed copy throw out of upgrade instead of quietly skipping the
          // row.
          db.insertOrThrow(TABLE_MESSAGE, null, values);
        }
      }

      // A copy that fails is rolled back and tried again at the next open, so the image files
      // stay until every row has been copied.
      c.moveToPosition(-1);
      while (c.moveToNext()) {
        if (c.getInt(c.getColumnIndex("attachment")) == 1) {
          String message_id = c.getString(c.getColumnIndex("message_id"));
          platform.deleteFile("textone-image-" + message_id);
          platform.deleteFile("textone-image-preview-" + message_id);
        }
      }
      c.close();

      // The old table is dropped only after the copy loop and the file deletions have finished.
      db.execSQL("DROP TABLE message_old");

      // Indexes are recreated on the new table under the same names that were dropped at the
      // start.
      db.execSQL("CREATE INDEX " + TABLE_MESSAGE
                 + "_cid_date_message_id_idx ON " + TABLE_MESSAGE + "(cid, date, message_id)");

      db.execSQL("CREATE INDEX " + TABLE_MESSAGE
                 + "_cid_state_idx ON " + TABLE_MESSAGE + "(cid, state)");

      db.execSQL("CREATE INDEX " + TABLE_MESSAGE
                 + "_state_idx ON " + TABLE_MESSAGE + "(state)");

      db.execSQL("CREATE INDEX conversation_id_idx ON " + TABLE_MESSAGE + "(cid)");
    }
  }

  /**
   * Copies username and password into setting rows. Each value is first applied with update, and a
   * new row is inserted only when update reports zero rows changed. A null preference value is
   * stored as SQL NULL.
   */
  private static void upgradeUserSettings(SharedPreferences prefs, SQLiteDatabase db) {
    String username = prefs.getString("username", null);
    String password = prefs.getString("password", null);

    {
      ContentValues values = new ContentValues();
      values.put("value", username);

      int i = db.update(TABLE_SETTING, values, "name = ?2", new String[] { "username" });
      if (i == 0) {
        ContentValues values2 = new ContentValues();
        values2.put("name", "username");
        values2.put("value", username);

        db.insert(TABLE_SETTING, null, values2);
      }
    }

    {
      ContentValues values = new ContentValues();
      values.put("value", password);

      int i = db.update(TABLE_SETTING, values, "name = ?2", new String[] { "password" });

      if (i == 0) {
        ContentValues values2 = new ContentValues();
        values2.put("name", "password");
        values2.put("value", password);

        db.insert(TABLE_SETTING, null, values2);
      }
    }
  }

  /**
   * Old contacts are stored as a count under size plus keys name0, username0, uid0, name1 and so
   * on; e.g. size 2 reads indexes 0 and 1, and an index without a name is skipped.
   */
  private static void upgradeContacts(SharedPreferences prefs, SQLiteDatabase db, JID owner) {
    int size = prefs.getInt("size", 0);

    for (int i = 0; i < size; i++) {
      String name = prefs.getString("name" + i, null);
      String username = prefs.getString("username" + i, null);
      String uid = prefs.getString("uid" + i, null);
      if (name != null) {
        JID jid;
        try {
          jid = JID.parse(name);

          // A username containing the text \40 and no domain gets the mail domain; any other bare
          // username gets the default domain, so the owner comparison below sees full JIDs.
          if (jid.getUsername().indexOf("\\40") >= 0 && jid.getDomain() == null) {
            jid = new JID(jid.getUsername(), "mail.text-one.com");
          }

          if (jid.getDomain() == null) {
            jid = new JID(jid.getUsername(), "text-one.com");
          }

          // The account's own entry is left out, and the old username value becomes realname.
          // db.insert signals a conflict by its return value, so for a repeated JID only the first
          // row is kept.
          if (!jid.equals(owner)) {

            ContentValues cv = new ContentValues();
            cv.put("jid", jid.toString());
            cv.put("realname", username);
            cv.put("uid", uid);

            db.insert(TABLE_CONTACT, null, cv);
          }
        } catch (JIDParseException e) {
          // Ignore the exception
        }
      }
    }
  }

  /**
   * Feeds each message the XML loader yields straight into the message table: the conversation id
   * comes from getTo, the sender from getFrom, and the date is stored as getDate().getTime()
   * milliseconds. Parser and JID errors are rethrown as IOException, which create treats like a
   * missing file.
   */
  private static void upgradeConversationsFromXML(InputStream is, JID owner,
                                                 final SQLiteDatabase db, Platform platform,
                                                 Log log)
      throws IOException {
    try {
      ConversationsXmlStorage.load(platform,
                                   log,
                                   new ConversationsXmlStorage.AddCallback() {
                                     public void add(ConversationMessage cm) {
                                       ContentValues values = new ContentValues();
                                       values.put("message_id", cm.getId());
                                       values.put("cid", cm.getTo().toString());
                                       values.put("sender", cm.getFrom().toString());
                                       values.put("date", cm.getDate().getTime());
                                       values.put("message", cm.getMessage());
                                       values.put("pink", cm.isPink());
                                       values.put("state", cm.getState());
                                       values.put("image", cm.getAttachment());
                                       values.put("image_preview", cm.getImagePreview());

                                       db.insert(TABLE_MESSAGE, null, values);
                                     }
                                   },
                                   is,
                                   owner);
    } catch (XmlPullParserException e) {
      throw new IOException(e.getMessage());
    } catch (JIDParseException e) {
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Uses the same row mapping as the XML import; a JIDParseException becomes IOException, so
   * create falls back to the XML file.
   */
  private static void upgradeConversationsFromBinary(InputStream bin, JID owner,
                                                     final SQLiteDatabase db, Platform platform)
      throws IOException {
    try {
      ConversationsBinaryStorage.load(platform,
                                      bin,
                                      new ConversationsBinaryStorage.AddCallback() {
                                        public void add(ConversationMessage cm) {
                                          ContentValues values = new ContentValues();
                                          values.put("message_id", cm.getId());
                                          values.put("cid", cm.getTo().toString());
                                          values.put("sender", cm.getFrom().toString());
                                          values.put("date", cm.getDate().getTime());
                                          values.put("message", cm.getMessage());
                                          values.put("pink", cm.isPink());
                                          values.put("state", cm.getState());
                                          values.put("image", cm.getAttachment());
                                          values.put("image_preview", cm.getImagePreview());

                                          db.insert(TABLE_MESSAGE, null, values);
                                        }
                                      },
                                      owner);
    } catch (JIDParseException e) {
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Reads a file with a single read call into the 61440-byte buffer and returns just the bytes
   * that call delivered. Any failure yields null: a missing file throws on open, and for an empty
   * file read returns -1, so new byte[-1] throws and is caught.
   */
  private static byte[] readFileAsByteArray(Platform platform, String filename) {
    InputStream file = null;
    byte[] result = null;
    try {
      file = platform.openFileInput(filename);

      byte[] temp = new byte[MAX_IMAGE_SIZE];

      int bytesRead = file.read(temp);

      result = new byte[bytesRead];
      System.arraycopy(temp, 0, result, 0, bytesRead);
    } catch (Exception e) {
      // Ignore the exception since at this point of time we are
      // only trying to conserve the messages. This method may
      // return null.
    } finally {
      if (file != null) {
        try {
          file.close();
        } catch (IOException e) {
          // Ignore this exception
        }
      }
    }
    return result;
  }
}

/*
 * Tests SQLiteStorage on Robolectric in four areas: ordinary reads and writes inside a
 * transaction, the first-start import of preference and file data, the schema upgrade that moves
 * image files into the database, and FilesystemStorage keeping email settings. The import and
 * upgrade tests first open through openFull, whose size cap must make the attempt throw, and then
 * open normally and check that everything arrived. This shows that a failed attempt leaves the
 * source data in place for the next one.
 */
package net.jallelio.textone.storage;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import net.jallelio.textone.R;
import net.jallelio.textone.model.CID;
import net.jallelio.textone.model.Contact;
import net.jallelio.textone.model.ConversationDigest;
import net.jallelio.textone.model.ConversationMessage;
import net.jallelio.textone.model.JID;
import net.jallelio.textone.platform.AndroidLog;
import net.jallelio.textone.platform.AndroidPlatform;
import net.jallelio.textone.storage.fs.ConversationsBinaryStorage;
import net.jallelio.textone.storage.fs.FilesystemStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SQLiteStorageTest {

    private static final JID ME = new JID("me", "textone.example");
    private static final JID BOB = new JID("bob", "textone.example");

    private SQLiteStorage open() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidLog log = new AndroidLog();
        return new SQLiteStorage(app, new AndroidPlatform(app, "http://localhost/", log), log);
    }

    /** A storage on a nearly full disk: its database can grow by two pages, a new table. */
    private SQLiteStorage openFull() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidLog log = new AndroidLog();
        return new SQLiteStorage(app, new AndroidPlatform(app, "http://localhost/", log), log) {
            public void onConfigure(SQLiteDatabase db) {
                // setMaximumSize(1) cannot go below the current size, so it returns the current
                // size. Adding two pages caps growth: with 4096-byte pages and an 8192-byte file,
                // the cap is 16384.
                db.setMaximumSize(db.setMaximumSize(1) + 2 * db.getPageSize());
            }
        };
    }

    /**
     * Every helper message belongs to the ME and BOB conversation and has the text "text "
     * followed by its id.
     */
    private static ConversationMessage message(String id, int state, JID from, long date) {
        return new ConversationMessage(id, "text " + id, false, state, new Date(date),
                new CID(new JID[] { ME, BOB }), from, null, null);
    }

    /** Files in the app's data, each holding its own name, as an old version left them. */
    private static void files(AndroidPlatform platform, String... names) throws Exception {
        // Each file's content is its own name, so tests compare loaded bytes to the name's bytes.
        for (String name : names) {
            OutputStream out = platform.openFileOutput(name);
            out.write(name.getBytes());
            out.close();
        }
    }

    @Test
    public void storesReadsCountsAndMarksRead() throws Exception {
        // Enables debug output for the TextOne tag while the test runs.
        ShadowLog.setLoggable("TextOne", android.util.Log.DEBUG);
        SQLiteStorage storage = open();
        Storage.Transaction t = storage.startTransaction(true);
        assertNotNull(storage.getInstallationID(t));
        storage.insert(t, new Contact(BOB, "Bob", "7"));
        storage.insert(t, message("m1", ConversationMessage.SENDING, ME, 1000));
        storage.insert(t, message("m2", ConversationMessage.RECEIVE, BOB, 2000));
        storage.insert(t, message("m3", ConversationMessage.RECEIVE, BOB, 3000));
        try {
            // A second m2 with a different date is refused with AlreadyExistsException.
            storage.insert(t, message("m2", ConversationMessage.RECEIVE, BOB, 4000));
            fail();
        } catch (AlreadyExistsException e) {
        }
        // Members are in reverse order from the stored CID, yet it matches the same conversation.
        CID cid = new CID(new JID[] { BOB, ME });
        assertEquals("Bob", storage.getContact(t, BOB).getRealName());
        // Only m2 and m3 are unread: both were received, while m1 is the user's own outgoing
        // message.
        assertEquals(2, storage.countUnreadMessages(t, cid));
        // m1 is the only message still being sent.
        assertEquals(1, storage.getUnsentMessages(t, 10).size());
        // With a limit of 2 out of three messages, m1 is left out and m2 and m3 come in date
        // order.
        Vector<ConversationMessage> messages = storage.getMessages(t, cid, 2);
        assertEquals("m2", messages.get(0).getId());
        assertEquals("m3", messages.get(1).getId());

        Vector<ConversationDigest> digests = storage.getConversationDigests(t);
        assertEquals(1, digests.size());
        assertEquals(2, digests.get(0).countUnreadMessages());
        assertEquals("m3", digests.get(0).getConversationLastMessage().getId());

        storage.markConversationRead(t, cid);
        assertEquals(0, storage.countTotalUnreadMessages(t));
        assertTrue(storage.getMessage(t, "m1").isIncoming() == false);
        // success must come before endTransaction for the changes to be kept.
        t.success();
        storage.endTransaction(t);
    }

    @Test
    public void firstStartImportsTheOldPreferenceAndConversationFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Credentials stored in the older preference format, to be imported on first start.
        app.getSharedPreferences("UserSettingsPref", 0).edit()
                .putString("username", "olduser").putString("password", "oldpass").commit();
        SharedPreferences contacts = app.getSharedPreferences("UserContactsPref", 0);
        // Two entries; the one named after the owner is not imported as a contact, so only carol
        // arrives.
        contacts.edit().putInt("size", 2).putString("name0", "carol").putString("username0", "Carol")
                .putString("name1", "olduser").commit();
        AndroidPlatform platform = new AndroidPlatform(app, "http://localhost/", new AndroidLog());
        final JID owner = new JID("olduser", "text-one.com");
        final JID carol = new JID("carol", "text-one.com");
        final CID withCarol = new CID(new JID[] { carol, owner });
        final CID withDave = new CID(new JID[] { new JID("dave", "text-one.com"), owner });
        OutputStream out = platform.openFileOutput("conversations.bin");
        ConversationsBinaryStorage.store(out, new ConversationsBinaryStorage.TraverseCallback() {
            public Vector getCIDs() {
                return new Vector<CID>(Arrays.asList(withCarol, withDave));
            }

            public Vector getMessages(CID cid) {
                // Compared by identity, which relies on store passing back the CID objects that
                // getCIDs returned.
                return new Vector<ConversationMessage>(cid == withCarol ? Arrays.asList(
                        new ConversationMessage("hi", "hi", false, ConversationMessage.READ, new Date(1), cid, carol, null, null),
                        new ConversationMessage("photo", "", false, ConversationMessage.SENT, new Date(2), cid, owner, null, null))
                        : Arrays.asList(new ConversationMessage("dave", "hi dave", false, ConversationMessage.SENT, new Date(3), cid, owner, null, null)));
            }
        });
        out.close();
        // Image and preview files for the message with id photo, which the import must load into
        // its row.
        files(platform, "textone-image-photo", "textone-image-preview-photo");
        try {
            // The capped database cannot hold the import, so opening throws; the next open must
            // still find the preferences and files.
            openFull().startTransaction(false);
            fail("database created on a full disk");
        } catch (RuntimeException e) {
        }

        SQLiteStorage storage = open();
        Storage.Transaction t = storage.startTransaction(false);
        assertEquals("olduser", storage.getUsername(t));
        assertEquals("oldpass", storage.getPassword(t));
        Vector<Contact> imported = storage.getContacts(t);
        assertEquals(1, imported.size());
        // The imported contact takes its domain from the app's domain string resource.
        assertEquals(new JID("carol", app.getString(R.string.domain)), imported.get(0).getJID());
        assertEquals("Carol", imported.get(0).getRealName());
        // One conversation with carol and one with dave.
        assertEquals(2, storage.getConversationDigests(t).size());
        assertEquals(2, storage.getMessages(t, withCarol, 10).size());
        assertEquals("hi dave", storage.getMessage(t, "dave").getMessage());
        ConversationMessage photo = storage.getMessage(t, "photo");
        assertTrue(Arrays.equals("textone-image-photo".getBytes(), photo.getAttachment()));
        assertTrue(Arrays.equals("textone-image-preview-photo".getBytes(), photo.getImagePreview()));
        storage.endTransaction(t);
    }

    @Test
    public void upgradeFromAnOldVersionMovesImagesIntoTheDatabase() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final AndroidLog log = new AndroidLog();
        final AndroidPlatform platform = new AndroidPlatform(app, "http://localhost/", log);
        // Builds a version 9024 database with Compatibility.create and inserts two messages, p1
        // and p2, into the old message table.
        SQLiteOpenHelper old = new SQLiteOpenHelper(app, "textone.db", null, 9024) {
            public void onCreate(SQLiteDatabase db) {
                try {
                    Compatibility.create(9023, 9024, db, platform, log);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                db.execSQL("INSERT INTO message VALUES ('p1', 'bob@textone.example me@textone.example',"
                        + " 'bob@textone.example', 5, '', 0, 0, 1)");
                db.execSQL("INSERT INTO message VALUES ('p2', 'bob@textone.example me@textone.example',"
                        + " 'bob@textone.example', 6, '', 0, 0, 1)");
            }

            // Left empty: the helper only creates the old database and never upgrades it.
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Opening the database runs onCreate; close releases it so SQLiteStorage can open the same
        // file.
        old.getWritableDatabase();
        old.close();
        // p1 has both files; p2 has only a preview file here, and its 30000-byte image is written
        // just below.
        files(platform, "textone-image-p1", "textone-image-preview-p1", "textone-image-preview-p2");
        byte[] image = new byte[30000];
        OutputStream out = platform.openFileOutput("textone-image-p2");
        out.write(image);
        out.close();
        try {
            // The capped open must fail during the upgrade, which leaves the image files for the
            // normal open that follows.
            openFull().startTransaction(false);
            fail("database upgraded on a full disk");
        } catch (RuntimeException e) {
        }

        SQLiteStorage storage = open();
        Storage.Transaction t = storage.startTransaction(false);
        ConversationMessage photo = storage.getMessage(t, "p1");
        assertTrue(Arrays.equals("textone-image-p1".getBytes(), photo.getAttachment()));
        assertTrue(Arrays.equals("textone-image-preview-p1".getBytes(), photo.getImagePreview()));
        assertTrue(Arrays.equals(image, storage.getMessage(t, "p2").getAttachment()));
        // An installation id must exist after the upgrade.
        assertNotNull(storage.getInstallationID(t));
        storage.endTransaction(t);
    }

    @Test
    public void filesystemStorageKeepsAnEmailSetAlone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidLog log = new AndroidLog();
        AndroidPlatform platform = new AndroidPlatform(app, "http://localhost/", log);
        // Credentials and email are written in separate transactions, so the email write runs
        // against already stored credentials.
        FilesystemStorage storage = new FilesystemStorage("text-one.com", platform, log);
        Storage.Transaction t = storage.startTransaction(false);
        storage.setUsername(t, "me");
        storage.setPassword(t, "secret");
        t.success();
        storage.endTransaction(t);
        t = storage.startTransaction(false);
        storage.setEmail(t, "me@mail.example");
        storage.setConfirmEmail(t, true);
        t.success();
        storage.endTransaction(t);

        // A new instance reads back from files, so the checks show the email and its confirmation
        // were persisted, not only held in memory.
        storage = new FilesystemStorage("text-one.com", platform, log);
        t = storage.startTransaction(true);
        assertEquals("me@mail.example", storage.getEmail(t));
        assertTrue(storage.isEmailConfirmed(t));
        storage.endTransaction(t);
    }
}

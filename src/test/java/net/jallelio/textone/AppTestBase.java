/*
 * Gives every test class one chat server on ports 5223 and 5280, started before its tests and
 * stopped after them. It also provides helpers that act through the app's Application and screens,
 * a polling await for effects that arrive from the network, an address-book content provider the
 * tests fill, and Peer, a second client account on the same server. One counter, NAMES, feeds both
 * usernames and peer message ids, so neither repeats within a run. Accounts persist for the whole
 * class, so tests rely on fresh names rather than on cleanup.
 */
package net.jallelio.textone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.EditText;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import net.jallelio.textone.connection.AsmackClientConnectionFactory;
import net.jallelio.textone.connection.ClientConnectionHandler;
import net.jallelio.textone.model.CID;
import net.jallelio.textone.server.ChatServer;
import net.jallelio.textone.utils.CIDUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app as its start does: the stand-in server on the ports of the app's settings, the
 * app's Application under Robolectric; other people are Peers, plain clients on the same server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Every JID the tests build is username@ this domain.
     */
    protected static final String DOMAIN = "text-one.com";
    /**
     * One counter serves both usernames and peer message ids, so none repeats while the JVM runs.
     * Being atomic, it stays unique when several threads draw from it.
     */
    private static final AtomicInteger NAMES = new AtomicInteger();
    /**
     * Shared by every test of a class, so accounts made by one test remain on the server for the
     * rest of the class.
     */
    private static ChatServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // 5223 accepts client connections (Peer connects there). 5280 serves the HTTP paths the
        // tests read, such as /recover/ and /confirm/.
        server = ChatServer.start(5223, 5280);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** A username not yet taken on the server. */
    protected static String name(String prefix) {
        // The prefix me gives me1, then me2. The number is unique across all prefixes, not per
        // prefix.
        return prefix + NAMES.incrementAndGet();
    }

    protected static TextOneApplication app() {
        // The cast fails if the Robolectric application is of another class.
        return (TextOneApplication) RuntimeEnvironment.getApplication();
    }

    /** An account for the app's user, made through the app; returns its username. */
    protected static String signUp(String prefix) throws Exception {
        String username = name(prefix);
        app().createAccount(username, username + "@mail.example");
        return username;
    }

    protected static CID cid(String... usernames) throws Exception {
        // Usernames are joined with single spaces: cid("a1", "b2") passes "a1 b2" to newCID.
        return app().newCID(String.join(" ", usernames));
    }

    /** The conversation screen of cid, as the list or a notification opens it. */
    protected static ConversationActivity open(CID cid) {
        Intent i = new Intent(app(), ConversationActivity.class);
        CIDUtils.put(i, cid);
        return Robolectric.buildActivity(ConversationActivity.class, i).setup().get();
    }

    /** Types text on the conversation screen and taps send. */
    protected static void say(ConversationActivity a, String text) {
        ((EditText) a.findViewById(R.id.ThreadTextEdit)).setText(text);
        // Sending starts on the click. Callers await any effect, because delivery runs over the
        // network.
        a.findViewById(R.id.ThreadSend).performClick();
    }

    /** Builds and shows the activity `from` started last, checking it is a `type`. */
    protected static <T extends Activity> T started(Activity from, Class<T> type) {
        // Takes one started intent. If none is pending, i is null and i.getComponent() throws
        // instead of the assertion failing.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(type, i).setup().get();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Runs up to 200 rounds of draining the main looper and then sleeping 50 ms, about 10 s in
        // all, so callbacks posted from network threads run between checks.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last drain and check after the loop, so a condition met during the final sleep still
        // passes. On failure the message names what was awaited.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("waited for " + what, condition.getAsBoolean());
    }

    /** The phone's address book, the host's: the people (id, name) listed, the IM rows the app writes. */
    public static class AddressBook extends ContentProvider {
        /**
         * Static so tests can fill and read them without holding the provider. The copy-on-write
         * lists let delete remove entries while iterating.
         */
        public static final List<Object[]> people = new CopyOnWriteArrayList<Object[]>();
        public static final List<ContentValues> im = new CopyOnWriteArrayList<ContentValues>();

        public boolean onCreate() {
            // Cleared whenever a provider is created, so each registration starts from an empty
            // book.
            people.clear();
            im.clear();
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query gets these two columns whatever its projection. Only the contacts URI
            // returns rows; any other URI gets an empty cursor.
            MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME });
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                for (Object[] p : people) {
                    c.addRow(p);
                }
            }
            return c; // no photos
        }

        public Uri insert(Uri uri, ContentValues values) {
            im.add(values);
            return uri;
        }

        public int delete(Uri uri, String selection, String[] args) {
            int n = 0;
            for (ContentValues v : im) {
                // args[0] must equal the row's raw contact id and args[2] its IM address; args[1]
                // is not compared. A row missing either value throws.
                if (v.getAsString(ContactsContract.Data.RAW_CONTACT_ID).equals(args[0])
                        && v.getAsString(ContactsContract.CommonDataKinds.Im.DATA).equals(args[2])) {
                    // Removing inside the loop is allowed because the copy-on-write iterator walks
                    // a snapshot taken when the loop began.
                    im.remove(v);
                    n++;
                }
            }
            return n;
        }

        /**
         * Type lookups answer null and updates change zero rows.
         */
        public String getType(Uri uri) { return null; }
        public int update(Uri uri, ContentValues v, String selection, String[] args) { return 0; }
    }

    /** Another person: an account on the server that sends and records messages. */
    protected static class Peer implements ClientConnectionHandler.Callback {
        public final String username;
        public final ClientConnectionHandler handler;
        /**
         * Filled by connection callbacks on whatever thread delivers them, hence the concurrent
         * lists.
         */
        public final List<String> bodies = new CopyOnWriteArrayList<String>();
        public final List<String> acks = new CopyOnWriteArrayList<String>();

        public Peer(String prefix) throws Exception {
            username = name(prefix);
            handler = new ClientConnectionHandler(new AsmackClientConnectionFactory(), this, "test",
                    "localhost", 5223, DOMAIN, null, null, null);
            // Each Peer registers a fresh account with the password secret, the same key the login
            // screens type.
            handler.createAccount(username, "secret", null);
        }

        public String jid() {
            return username + "@" + DOMAIN;
        }

        /** Sends text to the given usernames (one: a chat, more: through the multicast domain). */
        public String send(String text, String... to) throws Exception {
            // Ids take the form peer plus the shared counter, so two sends never share an id.
            String id = "peer" + NAMES.incrementAndGet();
            String[] tos = new String[to.length];
            for (int i = 0; i < to.length; i++) {
                tos[i] = to[i] + "@" + DOMAIN;
            }
            // With one recipient, the message goes to that JID with no recipient list. With more,
            // it goes to the multicast domain and carries every JID in tos.
            handler.send(id, to.length == 1 ? tos[0] : "multicast." + DOMAIN,
                    to.length == 1 ? null : tos, text, null, null, false);
            return id;
        }

        public void messageReceived(String id, String subject, String body, String from, Date date,
                String[] tos, boolean pink, byte[] attachment, String mimeType) {
            // Messages without a body are not recorded, so bodies holds only text.
            if (body != null) {
                bodies.add(body);
            }
        }

        /**
         * Holds the ids acknowledged by the server side, comparable with the ids send() returns.
         */
        public void ackReceived(String id) { acks.add(id); }
        public void carbonReceived(String id, String subject, String body, String from, Date date,
                String[] tos, boolean pink, byte[] attachment, String mimeType) { }
        public void connecting(String message) { }
        public void connected(String host, int port, String domain, String username, String resource) { }
        public void disconnecting(String message) { }
        public void disconnected() { }
        public void emailNotConfirmed(String id, String from) { }
        public void packetSent(String xml) { }
        public void packetReceived(String xml) { }
        public void errorReceived(String id) { }
        public void rosterChanged() { }
        public void warn(String message) { }
        public void info(String message) { }
        public void error(String message) { }
    }
}

/*
 * Runs TextOneCore end to end with one core per user. Each core gets its own SQLite database, its
 * own Recorder listener, and a connection to a ChatServer started before the test. Every core is
 * kept in a list so that stop destroys them all before stopping the server. The single test is one
 * ordered sequence across three cores covering direct and group messages, photos, refusal, offline
 * sending, contacts, password and email, recovery, account deletion and carbons, and later steps
 * rely on the state left by earlier ones. Listener events arrive on other threads, so Recorder
 * keeps copy-on-write lists and the test polls them through await.
 */
package net.jallelio.textone.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.jallelio.textone.connection.AsmackClientConnectionFactory;
import net.jallelio.textone.model.CID;
import net.jallelio.textone.model.ContactDigest;
import net.jallelio.textone.model.Conversation;
import net.jallelio.textone.model.ConversationDigest;
import net.jallelio.textone.model.ConversationMessage;
import net.jallelio.textone.model.GroupedMessages;
import net.jallelio.textone.model.JID;
import net.jallelio.textone.platform.AndroidLog;
import net.jallelio.textone.platform.AndroidPlatform;
import net.jallelio.textone.server.ChatServer;
import net.jallelio.textone.storage.SQLiteStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Drives cores over SQLiteStorage, AndroidPlatform and the real connection layer against the
 * in-process stand-in server, one user per core, each core with its own database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the core alone, not the app's own
public class TextOneCoreTest {

    private static final String DOMAIN = "text-one.com";

    private ChatServer server;
    /**
     * Holds every core made by core(); stop destroys them in order of creation and only then stops
     * the server.
     */
    private final List<TextOneCore> cores = new ArrayList<>();

    /** Everything a core tells its listeners. */
    private static final class Recorder extends TextOneCoreListener {
        /**
         * Each core reports messages in event order, so a list index identifies a message; send()
         * relies on this for enqueued and last() for received.
         */
        final List<ConversationMessage> enqueued = new CopyOnWriteArrayList<>(),
                received = new CopyOnWriteArrayList<>(), carbons = new CopyOnWriteArrayList<>();
        /**
         * sent and errors keep only message ids, checked with contains. notConfirmed gets one
         * marker per notice, and only whether it is empty matters.
         */
        final List<String> sent = new CopyOnWriteArrayList<>(),
                errors = new CopyOnWriteArrayList<>(), notConfirmed = new CopyOnWriteArrayList<>();
        final List<JID> added = new CopyOnWriteArrayList<>(),
                removed = new CopyOnWriteArrayList<>();

        public void messageEnqueued(ConversationMessage m) { enqueued.add(m); }
        public void messageSent(ConversationMessage m) { sent.add(m.getId()); }
        public void messageError(ConversationMessage m) { errors.add(m.getId()); }
        public void messageReceived(ConversationMessage m) { received.add(m); }
        public void messageSentByCarbon(ConversationMessage m) { carbons.add(m); }
        public void contactAdded(JID jid) { added.add(jid); }
        public void contactRemoved(JID jid) { removed.add(jid); }
        public void emailNotConfirmed() { notConfirmed.add("notice"); }
    }

    @Before
    public void startServer() throws Exception {
        server = ChatServer.start(0, 0);
    }

    @After
    public void stop() {
        for (TextOneCore core : cores) {
            core.destroy();
        }
        server.stop();
    }

    /** A core on its own database (SQLiteStorage always names its file textone.db). */
    private TextOneCore core(final String name, Recorder recorder) throws Exception {
        // Prefixes every database file with the core's name, so core("a") opens a-textone.db.
        // Three cores in one process therefore never share stored data.
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File getDatabasePath(String file) {
                return super.getDatabasePath(name + "-" + file);
            }
        };
        AndroidLog log = new AndroidLog();
        // Password recovery requests go to the server's HTTP port.
        AndroidPlatform platform = new AndroidPlatform(context,
                "http://localhost:" + server.httpPort() + "/recover/", log);
        TextOneCore core = new TextOneCore(new SQLiteStorage(context, platform, log), platform,
                log, new AsmackClientConnectionFactory(), "test", "localhost", server.xmppPort(),
                DOMAIN, "mail." + DOMAIN, "multicast." + DOMAIN, false);
        // The listener is attached before the core is returned, so events from createAccount and
        // later calls are not missed.
        core.addListener(recorder);
        cores.add(core);
        return core;
    }

    private static void await(String what, BooleanSupplier condition) throws Exception {
        // Waits up to 15 s, polling every 20 ms, then fails the test.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Sends and returns the id the core gave the message, checking it was enqueued as sending. */
    private static String send(TextOneCore core, Recorder r, CID cid, String text, byte[] photo)
            throws Exception {
        // Index the next enqueued message will take. get(before) is read right after sendMessage
        // with no wait, so the enqueue event must be reported during the call, or get throws.
        int before = r.enqueued.size();
        // A MIME type is given only when a photo is attached.
        core.sendMessage(cid, text, photo, photo == null ? null : "image/png");
        ConversationMessage m = r.enqueued.get(before);
        assertEquals(ConversationMessage.SENDING, m.getState());
        assertEquals(cid, m.getTo());
        return m.getId();
    }

    private static ConversationMessage last(Recorder r, int count) throws Exception {
        // Waits until count messages have arrived and returns the count-th one, counting from 1:
        // last(rb, 4) is B's fourth received message.
        await(count + " message(s)", () -> r.received.size() >= count);
        return r.received.get(count - 1);
    }

    @Test
    public void usersTalkAndManageTheirAccounts() throws Exception {
        Recorder ra = new Recorder(), rb = new Recorder(), rc = new Recorder();
        TextOneCore a = core("a", ra), b = core("b", rb), c = core("c", rc);
        // Only Alice gets an email, which decides the recovery checks near the end: hers succeeds
        // and Bob's is refused.
        a.createAccount("alice", "alice@example.com");
        b.createAccount("bob", null);
        c.createAccount("carol", null);
        assertTrue(a.hasCredential());
        // The password was generated by the core, and it must pass the core's own validity check.
        assertTrue(TextOneCore.isValidPassword(a.getPassword()));
        assertEquals("alice@example.com", a.getEmail());
        assertFalse(a.isEmailConfirmed());

        // Alice and Bob write to each other: sending then sent, unread until read.
        CID ab = a.newCID("bob");
        String hi = send(a, ra, ab, "Hello Bob", null);
        await("Alice's ack", () -> ra.sent.contains(hi));
        assertTrue(a.getConversationMessage(hi).isSent());
        ConversationMessage got = last(rb, 1);
        assertEquals(ab, got.getTo());
        assertEquals("Hello Bob", got.getMessage());
        assertEquals(1, b.countUnreadMessages());
        List<ConversationDigest> digests = b.getConversationDigests();
        assertEquals(1, digests.size());
        assertEquals("alice", digests.get(0).getRealname());
        assertEquals(1, digests.get(0).countUnreadMessages());
        b.markConversationRead(ab);
        assertEquals(0, b.countUnreadMessages());
        // Bob writes twice, once through a CID built from Alice's JID and once through ab. Alice
        // receives both, so she has two unread messages.
        send(b, rb, b.newCID(new JID("alice")), "Hi Alice", null);
        send(b, rb, ab, "How are you?", null);
        ConversationMessage reply = last(ra, 2);
        assertEquals(2, a.countUnreadMessages());
        a.markMessageRead(reply.getId());
        assertEquals(1, a.countUnreadMessages());
        Conversation conv = a.getConversation(ab, 10);
        // Three messages in all: Alice's one and Bob's two.
        assertEquals(3, conv.getTotalCount());
        assertEquals("bob", ((ContactDigest) conv.getParticipants().get(0)).getUsername());
        // Consecutive messages from one sender form a group. Alice's single message followed by
        // Bob's two gives two groups, the second holding two incoming messages.
        assertEquals(2, conv.getGroupedMessages().size());
        GroupedMessages bobs = (GroupedMessages) conv.getGroupedMessages().get(1);
        assertEquals(2, bobs.getMessageCount());
        assertTrue(bobs.isIncoming());
        // Alice's message was acked earlier, so it no longer shows as sending.
        assertFalse(((GroupedMessages) conv.getGroupedMessages().get(0)).isSending(0));

        // A group of three, each getting the other two's messages under the same CID.
        CID abc = a.newCID("bob carol");
        assertTrue(abc.isGroup());
        send(a, ra, abc, "Hello both", null);
        // This is B's second received message overall, the first being Alice's hello.
        assertEquals(abc, last(rb, 2).getTo());
        assertEquals(abc, last(rc, 1).getTo());
        send(c, rc, abc, "Hi all", null);
        assertEquals("Hi all", last(ra, 3).getMessage());
        assertEquals(abc, last(rb, 3).getTo());
        // From Alice's side, the group's contacts are the two other members.
        assertEquals(2, a.getContacts(abc).size());

        // A photo: both sides keep the attachment and a preview.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The text is empty, so the photo is the whole message; the core must still build a
        // preview on the sender's side.
        String photo = send(a, ra, ab, "", png.toByteArray());
        assertNotNull(a.getConversationMessage(photo).getImagePreview());
        ConversationMessage received = b.getConversationMessage(last(rb, 4).getId());
        // B's stored attachment must have the exact byte length of the PNG sent.
        assertEquals(png.size(), received.getAttachment().length);
        assertNotNull(received.getImagePreview());
        assertEquals(1, b.getPhotos(ab).size());

        // Nobody by that name: the server refuses and the message ends in error.
        String lost = send(a, ra, a.newCID("nobody"), "Anyone?", null);
        await("the refusal", () -> ra.errors.contains(lost));
        assertTrue(a.getConversationMessage(lost).isError());

        // Written offline, sent on reconnect.
        a.connectivityDown();
        String offline = send(a, ra, ab, "Back soon", null);
        assertEquals(ConversationMessage.SENDING, a.getConversationMessage(offline).getState());
        a.reconnect();
        await("the offline message's ack", () -> ra.sent.contains(offline));
        assertEquals("Back soon", last(rb, 5).getMessage());

        // Contacts.
        a.addContact(new JID("bob"));
        await("bob's addition", () -> !ra.added.isEmpty());
        assertEquals(new JID("bob", DOMAIN), ra.added.get(0));
        assertEquals("bob@" + DOMAIN, a.getContacts().get(0).getAccount());
        a.removeContact(new JID("bob"));
        await("bob's removal", () -> !ra.removed.isEmpty());
        assertEquals(new JID("bob", DOMAIN), ra.removed.get(0));
        assertEquals(0, a.getContacts().size());

        // Password and email; recovery for an account with an email and one without.
        a.changePassword("n3w-Secret");
        a.changeEmail("alice@example.org");
        assertEquals("alice@example.org", a.getEmail());
        assertFalse(a.isEmailConfirmed());
        // Alice has an email, so recovery goes through; Bob has none, so his request throws
        // TextOneCoreException.
        a.sendPasswordRecovery("alice");
        try {
            b.sendPasswordRecovery("bob");
            fail("Bob has no email to recover with");
        } catch (TextOneCoreException e) {
        }

        // Carol leaves; her core then logs in as Alice with the new password, is told the email
        // is unconfirmed, and gets the carbons of what Alice sends elsewhere.
        String carolsPassword = c.getPassword();
        c.deleteAccount();
        assertFalse(c.hasCredential());
        try {
            c.connect("carol", carolsPassword);
            fail("Carol's account is gone");
        } catch (TextOneCoreException e) {
        }
        // Carol's core now logs in with Alice's changed password and takes on her username and
        // email.
        c.connect("alice", "n3w-Secret");
        assertEquals("alice", c.getUsername());
        assertEquals("alice@example.org", c.getEmail());
        await("the unconfirmed email notice", () -> !rc.notConfirmed.isEmpty());
        assertFalse(c.isEmailConfirmed());
        // Sent from Alice's first core. The second session receives a carbon with the same id and
        // stores the message as sent.
        String copied = send(a, ra, ab, "Copy for my other phone", null);
        await("the carbon", () -> !rc.carbons.isEmpty());
        assertEquals(copied, rc.carbons.get(0).getId());
        assertTrue(c.getConversationMessage(copied).isSent());
    }
}

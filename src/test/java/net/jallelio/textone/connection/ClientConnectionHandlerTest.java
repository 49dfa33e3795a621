/*
 * Exercises ClientConnectionHandler end to end against a ChatServer that is started before each
 * test and stopped after it. Each handler reports through a Recorder, whose thread-safe
 * collections are filled by connection threads and polled by the test thread through await. The
 * main test is one ordered sequence, and later steps depend on earlier ones: accounts are created,
 * a message with an attachment is sent, the roster changes, the password changes and A logs in
 * again, the email changes, B's session drops and is rebound, and B's account is deleted. A second
 * test parses a sent-carbon element directly.
 */
package net.jallelio.textone.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import net.jallelio.textone.server.ChatServer;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.carbons.SentExtension;
import org.jivesoftware.smackx.carbons.SentExtensionProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Drives two ClientConnectionHandlers over the real connection layer (AsmackConnection on the
 * smack stand-in) against the in-process stand-in chat server, as the app's core does.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientConnectionHandlerTest {

    /**
     * Domain given to every handler; the JIDs the test builds and the sender address it expects
     * are all formed as user@DOMAIN.
     */
    private static final String DOMAIN = "text-one.com";

    private ChatServer server;

    /** Records what a handler reports. */
    private static final class Recorder implements ClientConnectionHandler.Callback {
        /**
         * Each entry holds id, body, sender, date, attachment and MIME type, in that order, so the
         * tests read them by index 0 to 5. The collections are concurrent because callbacks arrive
         * on connection threads while the test thread reads them.
         */
        final Queue<Object[]> messages = new ConcurrentLinkedQueue<Object[]>();
        final List<String> acks = new CopyOnWriteArrayList<String>();
        final List<String> sent = new CopyOnWriteArrayList<String>();
        final List<String> errors = new CopyOnWriteArrayList<String>();
        /**
         * Counts roster callbacks. The count only grows, so tests compare it against a value
         * captured earlier rather than against a fixed number.
         */
        final AtomicInteger rosterChanges = new AtomicInteger();

        public void messageReceived(String id, String subject, String body, String from, Date date, String[] tos, boolean pink, byte[] attachment, String mimeType) {
            if (body != null) { // acks and receipts come here too, without a body
                // Subject, recipients and the boolean flag are dropped; only the six fields the
                // tests check are kept.
                messages.add(new Object[] {id, body, from, date, attachment, mimeType});
            }
        }
        public void ackReceived(String id) { acks.add(id); }
        public void packetSent(String xml) { sent.add(xml); }
        public void error(String message) { errors.add(message); }
        public void rosterChanged() { rosterChanges.incrementAndGet(); }
        public void connecting(String message) { }
        public void connected(String host, int port, String domain, String username, String resource) { }
        public void disconnecting(String message) { }
        public void disconnected() { }
        public void carbonReceived(String id, String subject, String body, String from, Date date, String[] tos, boolean pink, byte[] attachment, String mimeType) { }
        public void emailNotConfirmed(String id, String from) { }
        public void packetReceived(String xml) { }
        public void errorReceived(String id) { }
        public void warn(String message) { }
        public void info(String message) { }
    }

    @Before
    public void startServer() throws Exception {
        // Runs before every test; handler() reads server.xmppPort(), so the server must exist
        // first.
        server = ChatServer.start(0, 0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private ClientConnectionHandler handler(Recorder recorder) {
        // Every handler targets localhost on the server's XMPP port with DOMAIN. It is not
        // connected yet: the caller does that through createAccount or connect.
        return new ClientConnectionHandler(new AsmackClientConnectionFactory(), recorder, "test",
                "localhost", server.xmppPort(), DOMAIN, null, null, null);
    }

    /**
     * Polls every 20 ms and fails the test after about 10 s. A condition that already holds
     * returns at once without sleeping.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    private static Object[] nextMessage(Recorder r) throws InterruptedException {
        await("a message", () -> !r.messages.isEmpty());
        // Removes the oldest message. Only the test thread polls, so the queue cannot empty
        // between the wait and the poll.
        return r.messages.poll();
    }

    @Test
    public void twoUsersTalkManageTheirAccountsAndRebind() throws Exception {
        // The base-36 nanosecond suffix gives this run user names that no earlier run registered.
        String suffix = Long.toString(System.nanoTime(), 36);
        String a = "alice" + suffix, b = "bob" + suffix;
        String bJid = b + "@" + DOMAIN;
        Recorder ra = new Recorder(), rb = new Recorder();
        ClientConnectionHandler ha = handler(ra), hb = handler(rb);
        ha.createAccount(a, "secretA", "phone");
        hb.createAccount(b, "secretB", "phone");

        // A message with a photo: B gets body, sender, bytes and type; A gets the server's ack.
        byte[] photo = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff};
        // The id is generated here so that both B's received message and A's ack can be matched to
        // it.
        String id = Message.nextID();
        // The body contains <, > and &, so the equality check below shows they survive being
        // escaped on the wire and unescaped on arrival.
        ha.send(id, bJid, null, "Hello <Bob> & co", photo, "image/png", false);
        Object[] got = nextMessage(rb);
        assertEquals(id, got[0]);
        assertEquals("Hello <Bob> & co", got[1]);
        // The sender is A's full JID, using the resource that was passed to createAccount.
        assertEquals(a + "@" + DOMAIN + "/phone", got[2]);
        assertArrayEquals(photo, (byte[]) got[4]);
        assertEquals("image/png", got[5]);
        await("A's ack", () -> ra.acks.contains(id));

        // A wrong password is an authentication failure.
        try {
            // A throwaway handler and Recorder are used, so the failed login leaves ha's
            // connection and records untouched.
            handler(new Recorder()).connect(a, "wrong", "tablet");
            fail("wrong password accepted");
        } catch (AuthenticationFailedException expected) {
            // expected
        }

        // Roster: add then remove B; the server's pushes update the roster.
        ha.addUser(bJid);
        await("B in A's roster", () -> users(ha).contains(bJid));
        await("A's roster change", () -> ra.rosterChanges.get() > 0);
        // Captured before the removal, so the next wait needs a further roster change and not one
        // already counted.
        int changes = ra.rosterChanges.get();
        ha.removeUser(bJid);
        await("B out of A's roster", () -> !users(ha).contains(bJid));
        await("A's second roster change", () -> ra.rosterChanges.get() > changes);

        // New password, then a login with it.
        ha.changePassword("newSecretA");
        // Disconnecting and logging in again shows that the server now accepts the new password.
        ha.disconnect();
        ha.connect(a, "newSecretA", "phone");

        // Email: set, fetch, replace (deletes the old one), fetch.
        ha.changeEmail(null, "alice@mail.example");
        assertEquals("alice@mail.example", ha.fetchEmail(a + "@" + DOMAIN));
        // The old address is passed together with the new one; the fetch must return only the new
        // one.
        ha.changeEmail("alice@mail.example", "alice2@mail.example");
        assertEquals("alice2@mail.example", ha.fetchEmail(a + "@" + DOMAIN));

        // B's socket drops; a message sent meanwhile arrives once B rebinds its session.
        hb.drop();
        Thread.sleep(300); // the server must see the socket close before it queues instead of sending
        String id2 = Message.nextID();
        ha.send(id2, bJid, null, "While you were away", null, null, false);
        // A still gets an ack while B is offline, because the server holds the message for B's
        // session.
        await("A's ack of the queued message", () -> ra.acks.contains(id2));
        // Marks how many packets B had sent so far, so the checks below look only at what
        // reconnect sent.
        int sentBefore = rb.sent.size();
        hb.reconnect();
        Object[] queued = nextMessage(rb);
        assertEquals("While you were away", queued[1]);
        // Index 3 is the date, which the held message must still carry.
        assertNotNull(queued[3]);
        List<String> sinceDrop = rb.sent.subList(sentBefore, rb.sent.size());
        // Reconnect must resume the session with a rebind request and must not send an auth query,
        // which would be a fresh login.
        assertTrue("rebind sent", sinceDrop.stream().anyMatch(x -> x.contains("p1:rebind")));
        assertTrue("no new login", sinceDrop.stream().noneMatch(x -> x.contains("jabber:iq:auth")));
        assertTrue(rb.errors.toString(), rb.errors.isEmpty());

        // B deletes its account: it can no longer log in.
        hb.deleteAccount();
        try {
            // A fresh handler, so the failure shows the account is gone rather than some state
            // left on hb.
            handler(new Recorder()).connect(b, "secretB", "phone");
            fail("deleted account still logs in");
        } catch (AuthenticationFailedException expected) {
            // expected
        }
        ha.disconnect();
    }

    @Test
    public void sentCarbonWithContentKeepsItsAddresses() throws Exception {
        // Parses without any connection. The parser must be namespace-aware and positioned on the
        // start tag by next() before parseExtension is called. The element holds only a newline,
        // which checks that from and to are kept when there is content.
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader("<sent xmlns='urn:xmpp:carbons:0' from='a@x/phone' to='b@x'>\n</sent>"));
        parser.next();
        SentExtension sent = (SentExtension) new SentExtensionProvider().parseExtension(parser);
        assertEquals("a@x/phone", sent.getFrom());
        assertEquals("b@x", sent.getTo());
    }

    /**
     * Lets await lambdas call getUsers, which they cannot do directly because it throws the
     * checked ClientConnectionException; that exception becomes an AssertionError, which fails the
     * test.
     */
    private static List<?> users(ClientConnectionHandler h) {
        try {
            return h.getUsers();
        } catch (ClientConnectionException e) {
            throw new AssertionError(e);
        }
    }
}

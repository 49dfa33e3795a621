package net.jallelio.textone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import net.jallelio.textone.connection.AsmackClientConnectionFactory;
import net.jallelio.textone.connection.ClientConnectionHandler;
import net.jallelio.textone.server.ChatServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app as its start does: the stand-in server on the ports of the app's settings, the
 * app's Application under Robolectric; other people are Peers, plain clients on the same server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String DOMAIN = "textone.example";
    private static final AtomicInteger NAMES = new AtomicInteger();
    private static ChatServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ChatServer.start(5223, 5280);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** A username not yet taken on the server. */
    protected static String name(String prefix) {
        return prefix + NAMES.incrementAndGet();
    }

    protected static TextOneApplication app() {
        return (TextOneApplication) RuntimeEnvironment.getApplication();
    }

    /** An account for the app's user, made through the app; returns its username. */
    protected static String signUp(String prefix) throws Exception {
        String username = name(prefix);
        app().createAccount(username, username + "@mail.example");
        return username;
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("waited for " + what, condition.getAsBoolean());
    }

    /** Another person: an account on the server that sends and records messages. */
    protected static class Peer implements ClientConnectionHandler.Callback {
        public final String username;
        public final ClientConnectionHandler handler;
        public final List<String> bodies = new CopyOnWriteArrayList<String>();
        public final List<String> acks = new CopyOnWriteArrayList<String>();

        public Peer(String prefix) throws Exception {
            username = name(prefix);
            handler = new ClientConnectionHandler(new AsmackClientConnectionFactory(), this, "test",
                    "localhost", 5223, DOMAIN, null, null, null);
            handler.createAccount(username, "secret", null);
        }

        public String jid() {
            return username + "@" + DOMAIN;
        }

        /** Sends text to the given usernames (one: a chat, more: through the multicast domain). */
        public String send(String text, String... to) throws Exception {
            String id = "peer" + NAMES.incrementAndGet();
            String[] tos = new String[to.length];
            for (int i = 0; i < to.length; i++) {
                tos[i] = to[i] + "@" + DOMAIN;
            }
            handler.send(id, to.length == 1 ? tos[0] : "multicast." + DOMAIN,
                    to.length == 1 ? null : tos, text, null, null, false);
            return id;
        }

        public void messageReceived(String id, String subject, String body, String from, Date date,
                String[] tos, boolean pink, byte[] attachment, String mimeType) {
            if (body != null) {
                bodies.add(body);
            }
        }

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

/*
 * Talks to ChatServer at the protocol level. One server is shared by the whole class, and two raw
 * clients open TLS sockets, write XMPP stream text and wait for expected substrings. Plain HTTP
 * GETs query the recovery path. The single test checks registration and login, a roster push,
 * delivery with a receipt back to the sender, an error for an unknown recipient, and how the
 * recovery answer changes as accounts and an email appear.
 */
package net.jallelio.textone.server;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.Socket;
import java.net.URL;
import java.security.cert.X509Certificate;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Drives the stand-in chat server over raw TLS sockets and HTTP, as two users. */
public class ChatServerTest {
    /**
     * Started once for the class, so the test's accounts stay registered for its whole run.
     */
    private static ChatServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ChatServer.start(0, 0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** A raw XMPP client: writes strings, reads until an expected string shows up. */
    private static final class Client {
        final Socket socket;
        final Reader in;
        /**
         * Text already read from the socket but not yet consumed by expect.
         */
        final StringBuilder seen = new StringBuilder();

        Client() throws Exception {
            X509TrustManager trustAll = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] c, String a) { }
                public void checkServerTrusted(X509Certificate[] c, String a) { }
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            };
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, new TrustManager[] {trustAll}, null);
            socket = tls.getSocketFactory().createSocket("localhost", server.xmppPort());
            // A five-second read timeout makes a missing reply throw instead of blocking forever.
            socket.setSoTimeout(5000);
            in = new InputStreamReader(socket.getInputStream(), UTF_8);
            // The constructor opens the stream and returns only after the server's features,
            // ending with the rebind feature, have been read.
            send("<?xml version='1.0'?><stream:stream to='text-one.com' xmlns='jabber:client'"
                    + " xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
            expect("<rebind xmlns='p1:rebind'/></stream:features>");
        }

        void send(String xml) throws IOException {
            // Writes UTF-8 and flushes at once, so the server sees each stanza before the client
            // waits for its reply.
            socket.getOutputStream().write(xml.getBytes(UTF_8));
            socket.getOutputStream().flush();
        }

        /** Reads until text appears (5 s at most) and returns what was read up to its end. */
        String expect(String text) throws IOException {
            char[] buf = new char[4096];
            // Reads in chunks of up to 4096 chars until the text appears anywhere in what has
            // accumulated.
            while (seen.indexOf(text) < 0) {
                int n = in.read(buf);
                // read returns -1 once the stream has ended, which fails here; a silent server
                // instead hits the socket timeout.
                assertTrue("stream ended before " + text + " in " + seen, n > 0);
                seen.append(buf, 0, n);
            }
            // Consumes up to and including the first occurrence of text and keeps the rest. With
            // seen "ab</iq>cd", expect("</iq>") returns "ab</iq>" and leaves "cd" for the next
            // call.
            int end = seen.indexOf(text) + text.length();
            String read = seen.substring(0, end);
            seen.delete(0, end);
            return read;
        }

        void login(String user) throws IOException {
            // Registers and then authenticates with the same password and the resource phone,
            // waiting for each result by its id.
            send("<iq id='reg' type='set' to='text-one.com'><query xmlns='jabber:iq:register'><username>" + user
                    + "</username><password>pw</password><check>x</check></query></iq>");
            expect("<iq type='result' id='reg'");
            send("<iq id='auth' type='set'><query xmlns='jabber:iq:auth'><username>" + user
                    + "</username><password>pw</password><resource>phone</resource></query></iq>");
            expect("<iq type='result' id='auth'");
        }
    }

    private static String get(String path) throws IOException {
        URL url = new URL("http://localhost:" + server.httpPort() + path);
        // Reads the whole body as UTF-8; the test compares it as one short string.
        return new String(url.openStream().readAllBytes(), UTF_8);
    }

    @Test
    public void twoUsersChatAndRecover() throws Exception {
        // The answer is forbidden before any account exists, 0 after login, and 1 once an email is
        // set.
        assertEquals("forbidden", get("/recover/alice@text-one.com"));
        Client a = new Client();
        Client b = new Client();
        a.login("alice");
        b.login("bob");
        assertEquals("0", get("/recover/alice@text-one.com"));

        a.send("<iq id='r1' type='set'><query xmlns='jabber:iq:roster'><item jid='bob@text-one.com' name='Bob'></item></query></iq>");
        // The roster push comes first, with subscription none, and the result for r1 is read by
        // the second expect.
        assertTrue(a.expect("</iq>").contains("<item jid='bob@text-one.com' name='Bob' subscription='none'/>"));
        a.expect("id='r1'");

        a.send("<message id='m1' to='bob@text-one.com' type='chat'><body>hi &amp; bye</body></message>");
        String got = b.expect("</message>");
        // The recipient sees the full sender JID, and the entity in the body stays escaped.
        assertTrue(got, got.contains("from='alice@text-one.com/phone'") && got.contains("<body>hi &amp; bye</body>"));
        // The sender gets a receipt from the server carrying the original message id.
        a.expect("<message id='m1' from='text-one.com' to='alice@text-one.com/phone'>"
                + "<on-sender-server xmlns='urn:xmpp:receipts' server='text-one.com'/></message>");

        a.send("<message id='m2' to='nobody@text-one.com' type='chat'><body>?</body></message>");
        got = a.expect("</message>");
        // An unknown recipient comes back as an error message with the same id and item-not-found.
        assertTrue(got, got.contains("<message id='m2' type='error'") && got.contains("<item-not-found"));

        // Setting an email changes the recovery answer checked just below.
        a.send("<iq id='e1' type='set' to='people.messaging.example'><query xmlns='p1:text-one:people' email='a@x.example'/></iq>");
        a.expect("<iq type='result' id='e1'");
        assertEquals("1", get("/recover/alice@text-one.com"));
        a.socket.close();
        b.socket.close();
    }
}

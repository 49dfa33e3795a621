/*
 * Binds a listener to TextOneService and checks that it hears an incoming message, its raw packet,
 * and outgoing messages from a chat, a group and a carbon sent from the user's second connection.
 * The service's binder is registered with the shadow application so bindService hands it to the
 * connection callback, which adds the listener. Idling the main looper delivers that callback
 * before any message is sent. Each listener call appends a tagged string to heard, which the test
 * waits on.
 */
package net.jallelio.textone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.jallelio.textone.android.ITextOneService;
import net.jallelio.textone.android.ITextOneServiceListener;
import net.jallelio.textone.android.TextOneService;
import net.jallelio.textone.connection.AsmackClientConnectionFactory;
import net.jallelio.textone.connection.ClientConnectionHandler;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A client bound to TextOneService hears the app's events. */
public class TextOneServiceTest extends AppTestBase {

    @Test
    public void boundClientReceivesIncomingAndOutgoingMessagesAndPackets() throws Exception {
        String me = signUp("me");
        Intent intent = new Intent(app(), TextOneService.class);
        // The binder taken from onBind is registered for this intent, so bindService below passes
        // it to onServiceConnected.
        IBinder binder = Robolectric.buildService(TextOneService.class, intent).create().get().onBind(intent);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), TextOneService.class), binder);

        final List<String> heard = new CopyOnWriteArrayList<String>();
        final ITextOneServiceListener listener = new ITextOneServiceListener.Stub() {
            // Entries are "in <from> <body>", "out <to> <body>" and "packet <xml>", which is what
            // the waits and asserts below match.
            public void incomingMessage(String from, String body) { heard.add("in " + from + " " + body); }
            public void outgoingMessage(String to, String body) { heard.add("out " + to + " " + body); }
            public void incomingPacket(String xml) { heard.add("packet " + xml); }
            // Outgoing packets and log messages are ignored, so heard holds only in, out and
            // incoming packet entries.
            public void outgoingPacket(String xml) { }
            public void info(String message) { }
            public void warn(String message) { }
            public void error(String message) { }
        };
        app().bindService(intent, new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    // A RemoteException is turned into an AssertionError so a failed registration
                    // fails the test.
                    ITextOneService.Stub.asInterface(service).addListener(listener);
                } catch (android.os.RemoteException e) {
                    throw new AssertionError(e);
                }
            }
            public void onServiceDisconnected(ComponentName name) { }
        }, Context.BIND_AUTO_CREATE);

        Peer peer = new Peer("friend");
        Peer other = new Peer("grace");
        shadowOf(Looper.getMainLooper()).idle(); // the connection reaches the client
        peer.send("hi service", me);
        String from = peer.jid();
        await("the incoming message", () -> heard.stream().anyMatch(h -> h.startsWith("in " + from)));
        assertTrue(heard.contains("in " + from + " hi service"));
        // The raw incoming packet is heard as well as the parsed message, and holds the body text.
        assertTrue(heard.stream().anyMatch(h -> h.startsWith("packet <message") && h.contains("hi service")));

        // What the user sends names its recipients: the other person of a chat, each other one of
        // a group; a copy sent from the user's other phone comes as a carbon.
        say(open(cid(peer.username)), "Reply one");
        say(open(cid(peer.username, other.username)), "Reply all");
        // A second connection logged in as the same user on port 5223 with resource phone; what it
        // sends to the peer reaches the app as a carbon, which the listener hears as outgoing with
        // a "CC: " prefix.
        ClientConnectionHandler phone = new ClientConnectionHandler(new AsmackClientConnectionFactory(),
                other, "phone", "localhost", 5223, DOMAIN, null, null, null);
        phone.connect(me, app().getPassword(), "phone");
        phone.send("cc1", peer.jid(), null, "From my phone", null, null, false);
        await("the chat's recipient", () -> heard.contains("out " + peer.jid() + " Reply one"));
        await("the group's recipients", () -> heard.contains("out " + peer.jid() + " " + other.jid() + " Reply all"));
        await("the carbon's recipient", () -> heard.contains("out " + peer.jid() + " CC: From my phone"));
    }
}

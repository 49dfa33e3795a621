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

import org.junit.Test;
import org.robolectric.Robolectric;

/** A client bound to TextOneService hears the app's events. */
public class TextOneServiceTest extends AppTestBase {

    @Test
    public void boundClientReceivesIncomingMessagesAndPackets() throws Exception {
        String me = signUp("me");
        Intent intent = new Intent(app(), TextOneService.class);
        IBinder binder = Robolectric.buildService(TextOneService.class, intent).create().get().onBind(intent);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), TextOneService.class), binder);

        final List<String> heard = new CopyOnWriteArrayList<String>();
        final ITextOneServiceListener listener = new ITextOneServiceListener.Stub() {
            public void incomingMessage(String from, String body) { heard.add("in " + from + " " + body); }
            public void outgoingMessage(String to, String body) { }
            public void incomingPacket(String xml) { heard.add("packet " + xml); }
            public void outgoingPacket(String xml) { }
            public void info(String message) { }
            public void warn(String message) { }
            public void error(String message) { }
        };
        app().bindService(intent, new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    ITextOneService.Stub.asInterface(service).addListener(listener);
                } catch (android.os.RemoteException e) {
                    throw new AssertionError(e);
                }
            }
            public void onServiceDisconnected(ComponentName name) { }
        }, Context.BIND_AUTO_CREATE);

        Peer peer = new Peer("friend");
        shadowOf(Looper.getMainLooper()).idle(); // the connection reaches the client
        peer.send("hi service", me);
        String from = peer.jid();
        await("the incoming message", () -> heard.stream().anyMatch(h -> h.startsWith("in " + from)));
        assertTrue(heard.contains("in " + from + " hi service"));
        assertTrue(heard.stream().anyMatch(h -> h.startsWith("packet <message") && h.contains("hi service")));
    }
}

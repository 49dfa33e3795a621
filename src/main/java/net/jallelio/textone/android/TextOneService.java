/*
 * Relays events from the application's core to remote clients bound over IPC. onCreate registers a
 * core listener with the application, and each of its callbacks broadcasts a plain-string form of
 * the event to every client in a RemoteCallbackList. Clients join or leave that list through the
 * binder returned by onBind, which also offers a text dump of all thread stacks. The list is the
 * state shared between binder threads and core callbacks, and its locking is left to
 * RemoteCallbackList. onDestroy undoes onCreate, detaching from the core before killing the list.
 */
package net.jallelio.textone.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.util.Map;

import net.jallelio.textone.TextOneApplication;
import net.jallelio.textone.core.TextOneCoreListener;
import net.jallelio.textone.model.CID;
import net.jallelio.textone.model.ConversationMessage;
import net.jallelio.textone.model.JID;

public class TextOneService extends Service {

    /**
     * Set in onCreate and used again in onDestroy to detach the same core listener.
     */
    private TextOneApplication app = null;

    /**
     * Every binding client gets this same stub instance from onBind.
     */
    private final IBinder mBinder = new ITextOneService.Stub() {

        @Override
        public void removeListener(ITextOneServiceListener listener) throws RemoteException {
            // A null listener is ignored rather than passed to RemoteCallbackList.
            if (listener != null) {
                Log.i("TextOne", "Deregistering external service listener");
                externals.unregister(listener);
            }
        }

        @Override
        public void addListener(ITextOneServiceListener listener) throws RemoteException {
            // Entries are keyed by the listener's binder, so registering the same client twice
            // leaves one entry, and a client whose process dies is dropped by RemoteCallbackList
            // itself.
            if (listener != null) {
                Log.i("TextOne", "Registering external service listener");
                externals.register(listener);
            }
        }

        @Override
        public String dumpThreads() throws RemoteException {
            StringBuilder b = new StringBuilder();
            // A snapshot of the live threads at call time; the map gives no defined thread order.
            Map<Thread, StackTraceElement[]> stackTraces = Thread.getAllStackTraces();
            for (Map.Entry<Thread, StackTraceElement[]> stackTrace : stackTraces.entrySet()) {
                Thread thread = stackTrace.getKey();
                b.append(thread.getName());
                b.append(": ");
                b.append(thread.getState().toString());
                b.append('\n');

                for (StackTraceElement e : stackTrace.getValue()) {
                    b.append(e.getClassName());
                    b.append('#');
                    b.append(e.getMethodName());
                    b.append('(');
                    // A frame with no source file prints "null", and native frames print a
                    // negative line number.
                    b.append(e.getFileName());
                    b.append(':');
                    b.append(e.getLineNumber());
                    b.append(')');
                    b.append('\n');
                }
                // With the newline ending the last frame, these two leave one blank line before
                // the next thread.
                b.append('\n');
                b.append('\n');
            }
            return b.toString();
        }

    };

    /**
     * Declared after mBinder yet still safe, because the stub only reads this field inside methods
     * that run after construction.
     */
    private final RemoteCallbackList<ITextOneServiceListener> externals = new RemoteCallbackList<ITextOneServiceListener>();

    @Override
    public void onCreate() {
        super.onCreate();
        // The manifest must name TextOneApplication as the application class, or this cast throws.
        this.app = (TextOneApplication) getApplication();
        // From here on, core events reach coreListener and so the bound clients.
        this.app.addListener(coreListener);
    }

    @Override
    public void onDestroy() {
        // The core listener is removed before the list is killed so no core event starts a
        // broadcast on a killed list; after kill() the list is empty and refuses new
        // registrations.
        this.app.removeListener(coreListener);
        this.externals.kill();
        super.onDestroy();
    }

    /**
     * Returns this instance itself, not the IPC binder.
     */
    public TextOneService getService() {
        return this;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called when new clients bind later.
        Log.i("TextOne", "Unbinding: " + intent.toString());
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The same stub goes to every client, so all of them share one listener list.
        Log.i("TextOne", "Binding: " + intent.toString());
        return mBinder;
    }

    /**
     * Every callback below follows one pattern: beginBroadcast takes a snapshot of the clients,
     * each is called in turn, a client whose call throws RemoteException is unregistered, and
     * finishBroadcast ends the snapshot.
     */
    private final TextOneCoreListener coreListener = new TextOneCoreListener() {

        @Override
        public void contactAdded(JID jid) {
            // The count comes from the snapshot; with two clients registered the loop runs for i =
            // 0 and 1.
            int numOfClients = externals.beginBroadcast();
            Log.d("TextOne", String.format("Found %d TextOne Service listeners", numOfClients));
            for (int i = 0; i < numOfClients; i++) {
                try {
                    externals.getBroadcastItem(i).info("Contact added: " + jid.toString());
                } catch (RemoteException e) {
                    // Unregistering during the broadcast leaves the snapshot unchanged, so later
                    // indices still refer to the same clients.
                    externals.unregister(externals.getBroadcastItem(i));
                }
            }
            // Each beginBroadcast must be paired with this call; RemoteCallbackList rejects a new
            // beginBroadcast while one is still open.
            externals.finishBroadcast();
        }

        @Override
        public void contactRemoved(JID jid) {
            int numOfClients = externals.beginBroadcast();
            Log.d("TextOne", String.format("Found %d TextOne Service listeners", numOfClients));
            for (int i = 0; i < numOfClients; i++) {
                try {
                    externals.getBroadcastItem(i).info("Contact removed: " + jid.toString());
                } catch (RemoteException e) {
                    externals.unregister(externals.getBroadcastItem(i));
                }
            }
            externals.finishBroadcast();
        }

        @Override
        public void conversationRemoved(CID cid) {
            int numOfClients = externals.beginBroadcast();
            Log.d("TextOne", String.format("Found %d TextOne Service listeners", numOfClients));
            for (int i = 0; i < numOfClients; i++) {
                try {
                    externals.getBroadcastItem(i).info("Conversation removed: " + cid.toString());
                } catch (RemoteException e) {
                    externals.unregister(externals.getBroadcastItem(i));
                }
            }
            externals.finishBroadcast();
        }

        // Queued messages are not relayed; clients hear of an outgoing message only through
        // messageSent.
        @Override
        public void messageEnqueued(ConversationMessage message) {
        }

        // Relays the message body unchanged as outgoing text, addressed to the recipients other
        // than the sender.
        @Override
        public void messageSent(ConversationMessage message) {
            // The recipients are the conversation's other participants, space-separated as in a CID.
            String to = TextUtils.join(" ", message.getTo().filter(message.getFrom())), body = message.getMessage();
            int numOfClients = externals.beginBroadcast();
            Log.d("TextOne", String.format("Found %d TextOne Service listeners", numOfClients));
            for (int i = 0; i < numOfClients; i++) {
                try {
                    externals.getBroadcastItem(i).outgoingMessage(to, body);
                } catch (RemoteException e) {
                    externals.unregister(externals.getBroadcastItem(i));
                }
            }
            externals.finishBroadcast();
        }

        @Override
        public void messageError(ConversationMessage message) {
            int numOfClients = externals.beginBroadcast();
            Log.d("TextOne", String.format("Found %d TextOne Service listeners", numOfClients));
            for (int i = 0; i < numOfClients; i++) {
                try {
                    // Clients get only the message id, sent at warning level, not its body.
                    externals.getBroadcastItem(i).warn("Message in error: " + message.getId());
                } catch (RemoteException e) {
                    externals.unregister(externals.getBroadcastItem(i));
                }
            }
            externals.finishBroadcast();
        }

        @Override
        public void messageReceived(ConversationMessage message) {
            // The sender is sent in its string form, with the body unchanged.
            String from = message.getFrom().toString(), body = message.getMessage();
            int numOfClients = externals.beginBroadcast();
            Log.d("TextOne", String.format("Found %d TextOne Service listeners", numOfClients));
            for (int i = 0; i < numOfClients; i++) {
                try {
                    externals.getBroadcastItem(i).incomingMessage(from, body);
                } catch (RemoteException e) {
                    externals.unregister(externals.getBroadcastItem(i));
                }
            }
            externals.finishBroadcast();
        }

        @Override
        public void messageSentByCarbon(ConversationMessage message) {
            // Same recipient list as in messageSent, but the body gets a "CC: " prefix, so a
            // carbon of "hi" reaches clients as "CC: hi".
            String to = TextUtils.join(" ", message.getTo().filter(message.getFrom())), body = message.getMessage();
            int numOfClients = externals.beginBroadcast();
            Log.d("TextOne", String.format("Found %d TextOne Service listeners", numOfClients));
            for (int i = 0; i < numOfClients; i++) {
                try {
                    externals.getBroadcastItem(i).outgoingMessage(to, "CC: " + body);
                } catch (RemoteException e) {
                    externals.unregister(externals.getBroadcastItem(i));
                }
            }
            externals.finishBroadcast();
        }

        @Override
        public void messageReceivedByCarbon(ConversationMessage message) {
            // Like messageReceived, but body "hi" arrives at clients as "CC: hi" so carbons can be
            // told apart.
            String from = message.getFrom().toString(), body = message.getMessage();
            int numOfClients = externals.beginBroadcast();
            Log.d("TextOne", String.format("Found %d TextOne Service listeners", numOfClients));
            for (int i = 0; i < numOfClients; i++) {
                try {
                    externals.getBroadcastItem(i).incomingMessage(from, "CC: " + body);
                } catch (RemoteException e) {
                    externals.unregister(externals.getBroadcastItem(i));
                }
            }
            externals.finishBroadcast();
        }

        @Override
        public void packetReceived(String xml) {
            int numOfClients = externals.beginBroadcast();
            Log.d("TextOne", String.format("Found %d TextOne Service listeners", numOfClients));
            for (int i = 0; i < numOfClients; i++) {
                try {
                    externals.getBroadcastItem(i).incomingPacket(xml);
                } catch (RemoteException e) {
                    externals.unregister(externals.getBroadcastItem(i));
                }
            }
            externals.finishBroadcast();
        }

        @Override
        public void packetSent(String xml) {
            // Outgoing packet XML goes to clients' outgoingPacket as the same string the core
            // gave.
            int numOfClients = externals.beginBroadcast();
            Log.d("TextOne", String.format("Found %d TextOne Service listeners", numOfClients));
            for (int i = 0; i < numOfClients; i++) {
                try {
                    externals.getBroadcastItem(i).outgoingPacket(xml);
                } catch (RemoteException e) {
                    externals.unregister(externals.getBroadcastItem(i));
                }
            }
            externals.finishBroadcast();
        }

        @Override
        public void info(String message) {
            int numOfClients = externals.beginBroadcast();
            Log.d("TextOne", String.format("Found %d TextOne Service listeners", numOfClients));
            for (int i = 0; i < numOfClients; i++) {
                try {
                    externals.getBroadcastItem(i).info(message);
                } catch (RemoteException e) {
                    externals.unregister(externals.getBroadcastItem(i));
                }
            }
            externals.finishBroadcast();
        }

        @Override
        public void error(String message) {
            int numOfClients = externals.beginBroadcast();
            Log.d("TextOne", String.format("Found %d TextOne Service listeners", numOfClients));
            for (int i = 0; i < numOfClients; i++) {
                try {
                    externals.getBroadcastItem(i).error(message);
                } catch (RemoteException e) {
                    externals.unregister(externals.getBroadcastItem(i));
                }
            }
            externals.finishBroadcast();
        }

        @Override
        public void warn(String message) {
            int numOfClients = externals.beginBroadcast();
            Log.d("TextOne", String.format("Found %d TextOne Service listeners", numOfClients));
            for (int i = 0; i < numOfClients; i++) {
                try {
                    externals.getBroadcastItem(i).warn(message);
                } catch (RemoteException e) {
                    externals.unregister(externals.getBroadcastItem(i));
                }
            }
            externals.finishBroadcast();
        }

    };
}

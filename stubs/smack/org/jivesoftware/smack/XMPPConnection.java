// Part of the stand-in for the patched XMPP client library (smack), which no registry serves.
package org.jivesoftware.smack;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.debugger.SmackDebugger;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.fastreconnect.FastReconnect;
import org.jivesoftware.smackx.fastreconnect.RebindSession;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * One XMPP stream over the configured socket factory. A reader thread parses incoming stanzas,
 * fills the packet collectors at once and hands each packet, in order, to the packet listeners on
 * one listener thread (so a listener may block without stalling the stream). One instance serves
 * one connect/disconnect cycle.
 */
public class XMPPConnection extends Connection {

    private static final String STREAM_NS = "http://etherx.jabber.org/streams";
    private static final String REBIND_NS = "p1:rebind";

    private final List<PacketListener> listeners = new CopyOnWriteArrayList<PacketListener>();
    private final List<PacketListener> sendingListeners = new CopyOnWriteArrayList<PacketListener>();
    private final List<PacketCollector> collectors = new CopyOnWriteArrayList<PacketCollector>();
    private final Object writeLock = new Object();
    private final CountDownLatch features = new CountDownLatch(1);

    private Socket socket;
    private Writer writer;
    private Thread readerThread;
    private ExecutorService listenerThread;
    private SmackDebugger debugger;
    private RosterStorage rosterStorage;
    private Roster roster;
    private volatile RebindCallBack rebindCallBack;
    private volatile String connectionID;
    private volatile String user;
    private volatile boolean connected;
    private volatile boolean authenticated;
    private volatile boolean rebindOffered;
    /** Set once the client ends the stream itself, so the reader stops quietly. */
    private volatile boolean done;

    public XMPPConnection(ConnectionConfiguration config) { super(config); }

    /** Opens the socket, sends the stream header and waits for the server's stream features. */
    public synchronized void connect() throws XMPPException {
        try {
            socket = config.socketFactory.createSocket(config.host, config.port);
            Reader reader = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
            writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            if (DEBUG_ENABLED) {
                debugger = (SmackDebugger) Class.forName(System.getProperty("smack.debuggerClass"))
                        .getConstructor(Connection.class, Writer.class, Reader.class)
                        .newInstance(this, writer, reader);
                reader = debugger.getReader();
                writer = debugger.getWriter();
                listeners.add(debugger.getReaderListener());
            }
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            final XmlPullParser parser = factory.newPullParser();
            parser.setInput(reader);
            listenerThread = Executors.newSingleThreadExecutor(r -> daemon(r, "XMPP listeners"));
            connected = true;
            readerThread = daemon(() -> readStream(parser), "XMPP reader");
            readerThread.start();
            write("<?xml version='1.0'?><stream:stream to='" + StringUtils.escapeForXML(getServiceName())
                    + "' xmlns='jabber:client' xmlns:stream='" + STREAM_NS + "' version='1.0'>");
            if (!features.await(SmackConfiguration.getPacketReplyTimeout(), TimeUnit.MILLISECONDS) || !connected) {
                throw new IOException("No stream features from the server");
            }
        } catch (Exception e) {
            shutdown();
            throw new XMPPException("Unable to connect to " + config.host + ":" + config.port, e);
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** Non-SASL authentication (jabber:iq:auth); a refusal carries the server's error. */
    public synchronized void login(String username, String password, String resource) throws XMPPException {
        request(iq(IQ.Type.SET, null, "<query xmlns=\"jabber:iq:auth\">" + credentials(username, password)
                + "<resource>" + StringUtils.escapeForXML(resource) + "</resource></query>"));
        authenticated(username + "@" + getServiceName() + "/" + resource);
    }

    /**
     * Takes over the detached session that had stream id sessionID, instead of logging in; the
     * reader thread answers the RebindCallBack when the server accepts or refuses.
     */
    public void rebind(String username, String password, String resource, String sessionID) throws XMPPException {
        String jid = username + "@" + getServiceName() + "/" + resource;
        RebindCallBack callBack = new RebindCallBack();
        rebindCallBack = callBack;
        sendPacket(new RebindSession(jid, sessionID));
        XMPPException failure;
        try {
            failure = callBack.joinOnResult();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new XMPPException("Interrupted while rebinding", e);
        }
        if (failure != null) { throw failure; }
        authenticated(jid);
    }

    /** After login or rebind: loads the roster and sends FastReconnect when fast connection is on. */
    private void authenticated(String jid) throws XMPPException {
        user = jid;
        authenticated = true;
        roster = new Roster(this, rosterStorage);
        roster.load();
        if (config.fastConnectionEnabled) { sendPacket(new FastReconnect(config.keepalive, config.session)); }
        if (debugger != null) { debugger.userHasLogged(jid); }
    }

    /** Sends the packet's toXML(), then tells the sending listeners. */
    public void sendPacket(Packet packet) {
        if (!connected) { throw new IllegalStateException("Not connected to server."); }
        try {
            write(packet.toXML());
        } catch (IOException e) {
            throw new IllegalStateException("Unable to send", e);
        }
        for (PacketListener l : sendingListeners) { l.processPacket(packet); }
    }

    private void write(String xml) throws IOException {
        synchronized (writeLock) {
            writer.write(xml);
            writer.flush();
        }
    }

    /** Sends an IQ and waits for its answer; an error answer or none at all throws. */
    IQ request(IQ iq) throws XMPPException {
        PacketCollector collector = createPacketCollector(
                new AndFilter(new PacketIDFilter(iq.getPacketID()), new PacketTypeFilter(IQ.class)));
        try {
            sendPacket(iq);
            IQ answer = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
            if (answer == null) { throw new XMPPException("No response from server."); }
            if (answer.getType() == IQ.Type.ERROR) {
                throw new XMPPException(answer.getError());
            }
            return answer;
        } catch (IllegalStateException e) {
            throw new XMPPException("Not connected", e);
        } finally {
            collector.cancel();
        }
    }

    /** An IQ with a fixed child element (or none). */
    static IQ iq(IQ.Type type, String to, final String childXML) {
        IQ iq = new IQ() {
            @Override
            public String getChildElementXML() { return childXML; }
        };
        iq.setType(type);
        iq.setTo(to);
        return iq;
    }

    /** The username and password children of jabber:iq:auth and jabber:iq:register. */
    static String credentials(String username, String password) {
        return "<username>" + StringUtils.escapeForXML(username) + "</username><password>"
                + StringUtils.escapeForXML(password) + "</password>";
    }

    /** Ends the stream and closes the socket; the app passes no presence. */
    public void disconnect(Presence presence) {
        // The presence argument is never sent, unlike Smack, which sends it before ending the
        // stream.
        if (!connected) { return; }
        done = true;
        try {
            write("</stream:stream>");
            // Lets the server answer with its own end of stream before the socket goes.
            readerThread.join(1000);
        } catch (Exception ignored) {
            // closing anyway
        }
        shutdown();
        for (ConnectionListener l : connectionListeners) { l.connectionClosed(); }
    }

    /** Closes the socket without ending the stream, so the server keeps the session detached. */
    public void killConnection() { shutdown(); }

    private void shutdown() {
        done = true;
        connected = false;
        authenticated = false;
        try {
            if (socket != null) { socket.close(); }
        } catch (IOException ignored) {
            // already closed
        }
        if (listenerThread != null) { listenerThread.shutdown(); }
    }

    // ---- reading ----

    private void readStream(XmlPullParser parser) {
        Exception failure = null;
        try {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.END_TAG && parser.getDepth() == 1) {
                    break; // </stream:stream>
                }
                if (event != XmlPullParser.START_TAG) { continue; }
                if (parser.getDepth() == 1) {
                    connectionID = parser.getAttributeValue(null, "id");
                    continue;
                }
                String name = parser.getName();
                if ("features".equals(name) && STREAM_NS.equals(parser.getNamespace())) {
                    while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == 2)) {
                        if (parser.getEventType() == XmlPullParser.START_TAG && "rebind".equals(parser.getName())
                                && REBIND_NS.equals(parser.getNamespace())) {
                            rebindOffered = true;
                        }
                    }
                    features.countDown();
                } else if (REBIND_NS.equals(parser.getNamespace())) {
                    answerRebind("rebind".equals(name) ? null : new XMPPException("Rebind refused by the server"));
                    skipTo(parser, 2);
                } else {
                    process(parsePacket(parser)); // message or iq: the server sends no presence
                }
            }
        } catch (Exception e) {
            failure = e;
        }
        boolean expected = done;
        shutdown();
        features.countDown();
        answerRebind(new XMPPException("Connection closed", failure));
        if (!expected) {
            Exception e = failure != null ? failure : new XMPPException("Stream closed by the server");
            for (ConnectionListener l : connectionListeners) { l.connectionClosedOnError(e); }
        }
    }

    private void answerRebind(XMPPException failure) {
        RebindCallBack callBack = rebindCallBack;
        rebindCallBack = null;
        if (callBack != null) {
            if (failure == null) {
                callBack.succeeded();
            } else {
                callBack.failed(failure);
            }
        }
    }

    private void process(final Packet packet) {
        // A roster push is applied before any later answer is seen, so a roster change that got its
        // result is already in the roster.
        if (packet instanceof RosterPacket && roster != null) { roster.push((RosterPacket) packet); }
        for (PacketCollector c : collectors) { c.offer(packet); }
        listenerThread.execute(() -> {
            for (PacketListener l : listeners) { l.processPacket(packet); }
        });
    }

    /** Moves on to the end tag at that depth. */
    private static void skipTo(XmlPullParser parser, int depth) throws Exception {
        while (!(parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            parser.next();
        }
    }

    /**
     * Parses a message or an iq (whose one child, if any, is its query or its error); the parser
     * ends on the stanza's end tag.
     */
    private static Packet parsePacket(XmlPullParser parser) throws Exception {
        String id = parser.getAttributeValue(null, "id");
        String to = parser.getAttributeValue(null, "to");
        String from = parser.getAttributeValue(null, "from");
        String type = parser.getAttributeValue(null, "type");
        ProviderManager providers = ProviderManager.getInstance();
        Message message = "message".equals(parser.getName())
                ? new Message(null, type == null ? Message.Type.normal : Message.Type.valueOf(type)) : null;
        Packet packet = message;
        XMPPError error = null;
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == 2)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            int depth = parser.getDepth();
            String name = parser.getName();
            String ns = parser.getNamespace();
            if ("error".equals(name)) {
                error = parseError(parser);
            } else if (message == null) {
                // The roster query is the only iq child the server sends that no provider reads.
                IQProvider provider = providers.getIQProvider(name, ns);
                packet = provider != null ? provider.parseIQ(parser) : parseRoster(parser);
            } else if ("body".equals(name)) {
                message.setBody(parser.nextText());
            } else {
                PacketExtensionProvider provider = providers.getExtensionProvider(name, ns);
                if (provider != null) { message.addExtension(provider.parseExtension(parser)); }
            }
            skipTo(parser, depth);
        }
        if (message == null) {
            if (packet == null) { packet = new IQ(); } // an iq with no child
            ((IQ) packet).setType(IQ.Type.valueOf(type.toUpperCase(Locale.ROOT)));
        }
        packet.setPacketID(id);
        packet.setTo(to);
        packet.setFrom(from);
        packet.setError(error);
        return packet;
    }

    private static RosterPacket parseRoster(XmlPullParser parser) throws Exception {
        RosterPacket roster = new RosterPacket();
        int depth = parser.getDepth();
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (parser.getEventType() == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                roster.addItem(new RosterPacket.Item(parser.getAttributeValue(null, "jid"),
                        parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "subscription")));
            }
        }
        return roster;
    }

    /** code attribute, and the name of the first child as the condition. */
    private static XMPPError parseError(XmlPullParser parser) throws Exception {
        int code = Integer.parseInt(parser.getAttributeValue(null, "code"));
        String condition = null;
        int depth = parser.getDepth();
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (parser.getEventType() == XmlPullParser.START_TAG && condition == null) {
                condition = parser.getName();
            }
        }
        return new XMPPError(code, condition);
    }

    // ---- state and registrations ----

    public String getConnectionID() { return connectionID; }

    /** The full JID once authenticated, else null. */
    public String getUser() { return user; }

    public boolean isConnected() { return connected; }

    public boolean isAuthenticated() { return authenticated; }

    /** Enabled in the configuration AND offered by the server (p1:rebind stream feature). */
    public boolean isFastConnectionEnabled() { return config.fastConnectionEnabled && rebindOffered; }

    public void setRosterStorage(RosterStorage storage) { rosterStorage = storage; }

    /** The roster once authenticated, else null. */
    public Roster getRoster() { return roster; }

    /**
     * A new manager on every call, unlike Smack, which keeps one per connection.
     */
    public AccountManager getAccountManager() { return new AccountManager(this); }

    /** The app adds its listeners without a filter: each gets every incoming packet. */
    public void addPacketListener(PacketListener listener, PacketFilter filter) { listeners.add(listener); }

    public void removePacketListener(PacketListener listener) { listeners.remove(listener); }

    /** The app adds its listeners without a filter: each gets every packet sent. */
    public void addPacketSendingListener(PacketListener listener, PacketFilter filter) { sendingListeners.add(listener); }

    public void removePacketSendingListener(PacketListener listener) { sendingListeners.remove(listener); }

    public PacketCollector createPacketCollector(PacketFilter filter) {
        PacketCollector collector = new PacketCollector(this, filter);
        collectors.add(collector);
        return collector;
    }

    void removeCollector(PacketCollector collector) { collectors.remove(collector); }
}

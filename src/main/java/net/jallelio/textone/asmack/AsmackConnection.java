/*
 * Wraps one Smack XMPP connection for a messaging client and reports everything it sees through a
 * caller-supplied Callback. A static block registers the packet-extension and IQ parsers and
 * global Smack settings once. An instance block builds the listeners, and the constructor
 * registers them on a configured XMPPConnection. Callers then use connect, rebind or createAccount
 * before messaging, roster, account and email operations, which turn every failure into
 * AsmackConnectionException or one of its named variants. Incoming packets go through one listener
 * that decodes receipts, carbons, multicast, attachments and email notices into callback calls,
 * and acknowledges any message that requests a receipt.
 */
package net.jallelio.textone.asmack;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.RosterStorage;
import org.jivesoftware.smack.SSLXMPPConnection;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.carbons.CarbonEnable;
import org.jivesoftware.smackx.carbons.SentExtension;
import org.jivesoftware.smackx.carbons.SentExtensionProvider;
import org.jivesoftware.smackx.edition.EditionExtension;
import org.jivesoftware.smackx.edition.EditionExtensionProvider;
import org.jivesoftware.smackx.email.EmailQuery;
import org.jivesoftware.smackx.email.EmailQueryProvider;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.jivesoftware.smackx.ping.Ping;
import org.jivesoftware.smackx.provider.DelayInformationProvider;
import org.jivesoftware.smackx.provider.DiscoverInfoProvider;
import org.jivesoftware.smackx.receipt.AddressesExtensionProvider;
import org.jivesoftware.smackx.receipt.AddressesPacketExtension;
import org.jivesoftware.smackx.receipt.AttachmentExtension;
import org.jivesoftware.smackx.receipt.AttachmentExtensionProvider;
import org.jivesoftware.smackx.receipt.OnSenderServerExtension;
import org.jivesoftware.smackx.receipt.OnSenderServerExtensionProvider;
import org.jivesoftware.smackx.receipt.ReceiptExtension;
import org.jivesoftware.smackx.receipt.ReceiptExtensionProvider;
import org.jivesoftware.smackx.receipt.ReceivedExtension;
import org.jivesoftware.smackx.receipt.ReceivedExtensionProvider;

public class AsmackConnection {

    /**
     * Shared by every instance and filled once by the static block with a single "check" entry; it
     * is sent with account creation, deletion and password change.
     */
    private final static Map<String, String> attributes = new HashMap<String, String>(1);

    private final XMPPConnection connection;

    private final Callback callback;

    /**
     * Advertises the receipts feature through service discovery and sets the caps node. The
     * identity name is set through a static setter, so the version passed by the most recently
     * constructed instance is the one used.
     */
    private final static void initCaps(final XMPPConnection connection, final String version) {

        final ServiceDiscoveryManager discoManager;

	discoManager = new ServiceDiscoveryManager(connection);
	discoManager.addFeature("urn:xmpp:receipts");
	discoManager.getEntityCapsManager().setNode("http://process-one.net/textone");
	ServiceDiscoveryManager.setIdentityName("TextOne-" + version);
    }

    /**
     * Asks the server to copy this account's messages to this session; connect, rebind and
     * createAccount send it only after authentication succeeds.
     */
    private final static void initCarbons(final XMPPConnection connection) {

        connection.sendPacket(new CarbonEnable());
    }

    /**
     * Builds and configures the connection without opening it; nothing goes on the network until
     * connect, rebind or createAccount. The listener fields used here are already set, because
     * Java runs instance initializer blocks before the constructor body even though that block
     * appears later in the class.
     */
    public AsmackConnection(final String version, final Callback callback, final String host, final int port, final String serviceName, final int keepAlive, final int sessionTimeout) {

        final ConnectionConfiguration cc;

        this.callback = callback;
        cc = new ConnectionConfiguration(host, port, serviceName);
        // With automatic reconnection off, a dropped link is only reported through
        // connectionClosedOnError, and the caller must reconnect explicitly.
        cc.setReconnectionAllowed(false);
        cc.setSocketFactory(SSLXMPPConnection.getSSLSocket());
        // rebind refuses to run unless this fast-connection flag is on.
        cc.setFastConnectionEnabled(true);
	cc.setKeepalive(keepAlive);
        cc.setSession(sessionTimeout);
        connection = new XMPPConnection(cc);
        initCaps(connection, version);
        // A null filter makes the incoming listener see every packet and the sending listener see
        // every outgoing packet.
        connection.addPacketListener(inListener, null);
        connection.addPacketSendingListener(outListener, null);
        connection.addConnectionListener(connectionListener);
        // The in-memory storage is set before any login, so the roster loaded after login is
        // stored there.
        connection.setRosterStorage(inMemoryRosterStorage);
    }

    /**
     * The returned connection ID is the value to hand to rebind later as sessionID.
     */
    public String getSessionID() throws AsmackConnectionException {

        try {
            return connection.getConnectionID();
        } catch (final Exception e) {
            throw new AsmackConnectionException("Unable to obtain session ID", e);
        }
    }

    /**
     * Opens the socket, logs in, and only then attaches the roster listener and enables carbons,
     * since both rely on an authenticated session. A final echo tells the callback the link is
     * alive.
     */
    public void connect(final String username, final String password, final String resource) throws AsmackConnectionException {

        XMPPException t;

        try {
            connection.connect();
            connection.login(username, password, resource);
            connection.getRoster().addRosterListener(rosterListener);
            initCarbons(connection);
            callback.echo();
        } catch (final XMPPException e) {
            t = e;
            if (t == null) {
                t = new XMPPException("Smack throws null. So we guess there's a connection problem.");
            }
            // An XMPP error with code 403 is reported as an authentication failure; any other
            // XMPPException, or any other exception, becomes the generic connect failure.
            if ((t.getXMPPError() != null) && (t.getXMPPError().getCode() == 403)) {
                throw new AsmackConnectionAuthException("Login failed for username " + username, e);
            } else {
                throw new AsmackConnectionException("Unable to connect", e);
            }
        } catch (final Exception e) {
            throw new AsmackConnectionException("Unable to connect", e);
        }
    }

    /**
     * Resumes an existing server session by ID instead of a full login, then performs the same
     * roster, carbons and echo steps as connect.
     */
    public void rebind(final String username, final String password, final String resource, final String sessionID) throws AsmackConnectionException {

        try {
            connection.connect();
            // A connection without fast-connection support cannot resume, so this fails before
            // rebind is attempted.
            if (!connection.isFastConnectionEnabled()) {
                throw new AsmackConnectionException("No rebind capability");
            }
            connection.rebind(username, password, resource, sessionID);
            connection.getRoster().addRosterListener(rosterListener);
            initCarbons(connection);
            callback.echo();
        } catch (final Exception e) {
            // Every failure, including the no-rebind-capability exception thrown just above, is
            // wrapped again under this one message.
            throw new AsmackConnectionException("Unable to rebind exception", e);
        }
    }

    /**
     * Registers a new account over an unauthenticated connection, then logs in with the same
     * credentials if registration did not already authenticate the session.
     */
    public void createAccount(final String username, final String password, final String resource) throws AsmackConnectionException {

        try {
            connection.connect();
            connection.getAccountManager().createAccount(username, password, attributes);
            callback.echo();
        } catch (final XMPPException e) {
            // Error code 409 means the username is already registered and is reported as an auth
            // exception; other errors are generic.
            if ((e.getXMPPError() != null) && (e.getXMPPError().getCode() == 409)) {
                throw new AsmackConnectionAuthException("Account " + username + " already taken", e);
            } else {
                throw new AsmackConnectionException("Unable to create account", e);
            }
        } catch (final Exception e) {
            throw new AsmackConnectionException("Unable to create account", e);
        }

        // Login runs only after a successful registration, because every failure above has already
        // thrown. It repeats connect's post-login steps and its 403 mapping.
        if (!connection.isAuthenticated()) {

            XMPPException t;

            try {
                connection.login(username, password, resource);
                connection.getRoster().addRosterListener(rosterListener);
                initCarbons(connection);
                callback.echo();
            } catch (final XMPPException e) {
                t = e;
                if (t == null) {
                    t = new XMPPException("Smack throws null. So we guess there's a connection problem.");
                }
                if ((t.getXMPPError() != null) && (t.getXMPPError().getCode() == 403)) {
                    throw new AsmackConnectionAuthException("Login failed for username " + username, e);
                } else {
                    throw new AsmackConnectionException("Unable to create account", e);
                }
            } catch (final Exception e) {
                throw new AsmackConnectionException("Unable to create account", e);
            }
        }
    }

    /**
     * Detaches the roster listener first so that closing the link triggers no rosterChanged calls.
     * It then closes the connection and unregisters all three connection listeners, so this
     * instance delivers no more callbacks.
     */
    public void disconnect() throws AsmackConnectionException {

        try {
            final Roster roster;
            roster = connection.getRoster();
            if (roster != null) {
                roster.removeRosterListener(rosterListener);
            }
            connection.disconnect(null);
            connection.removePacketListener(inListener);
            connection.removePacketSendingListener(outListener);
            connection.removeConnectionListener(connectionListener);
        } catch (final Exception e) {
            throw new AsmackConnectionException("Unable to disconnect", e);
        }
    }

    /**
     * Same teardown as disconnect, except that the link is ended with killConnection rather than
     * disconnect.
     */
    public void drop() throws AsmackConnectionException {

        try {
            final Roster roster;
            roster = connection.getRoster();
            if (roster != null) {
                roster.removeRosterListener(rosterListener);
            }
            connection.killConnection();
            connection.removePacketListener(inListener);
            connection.removePacketSendingListener(outListener);
            connection.removeConnectionListener(connectionListener);
        } catch (final Exception e) {
            throw new AsmackConnectionException("Unable to drop connection", e);
        }
    }
    /**
     * Returns true when either the socket is down or the session is not logged in, e.g. connected
     * but not yet authenticated.
     */
    public boolean inIllegalState() throws AsmackConnectionException {

        try {
            return ((!connection.isConnected())
                    || (!connection.isAuthenticated()));
        } catch (final Exception e) {
            throw new AsmackConnectionException("Unable to know if the connection is in illegal state", e);
        }
    }
    /**
     * Sends a ping IQ addressed to the server's service name without waiting for the reply; any
     * reply arrives through the incoming listener.
     */
    public void sendPing() throws AsmackConnectionException {

        try {
            final Ping ping = new Ping();
            final String server = connection.getServiceName();
            ping.setTo(server);
            connection.sendPacket(ping);
        } catch (final Exception e) {
            throw new AsmackConnectionException("Unable to send ping stanza", e);
        }
    }

    /**
     * Sends a chat message whose packet ID comes from the caller, so a later receipt or error
     * carrying that ID can be matched to it. When tos is given, the recipient list travels in an
     * addresses extension next to the single to address. An attachment is encoded with Base64Utils
     * together with its MIME type, and isPink adds an edition extension with code "pink".
     */
    public void sendMessage(final String id, final String to, final String[] tos, final String text, final byte[] attachment, final String mime, final boolean isPink) throws AsmackConnectionException {

        try {
            final Message message;
            if (tos == null) {
                message = new Message(to, Message.Type.chat);
            } else {
                message = new Message(to, Message.Type.chat);
                message.addExtension(new AddressesPacketExtension(tos));
            }
            message.setBody(text);
            // Every outgoing message requests a delivery receipt.
            message.addExtension(new ReceiptExtension());
            message.setPacketID(id); // ID is provided by caller
            if (attachment != null) {
                message.addExtension(new AttachmentExtension(mime, Base64Utils.encode(attachment)));
            }
            if (isPink) {
                message.addExtension(new EditionExtension("pink"));
            }
            message.setPacketID(id); // ID is provided by caller
            connection.sendPacket(message);
        } catch (final Exception e) {
            throw new AsmackConnectionException("Unable to send message", e);
        }
    }

    /**
     * Answers a receipt request: a normal-type message to the original sender carrying a received
     * extension that holds the acknowledged packet ID.
     */
    public void sendAck(final String packetID, final String to) throws AsmackConnectionException {

        try {
            final Message message;
            message = new Message(to, Message.Type.normal);
            message.addExtension(new ReceivedExtension(packetID));
            connection.sendPacket(message);
        } catch (final Exception e) {
            throw new AsmackConnectionException("Unable to send ACK", e);
        }
    }

    /**
     * Disconnect runs in the finally block, so the connection is closed whether or not deletion
     * succeeded.
     */
    public void deleteAccount() throws AsmackConnectionException {

        try {
            connection.getAccountManager().deleteAccount(attributes);
        } catch (final Exception e) {
            throw new AsmackConnectionException("Unable to delete account", e);
        } finally {
            disconnect();
        }
    }

    /**
     * Returns the bare addresses of all roster entries as a new list, or null when there is no
     * roster.
     */
    public List<String> getUsers() throws AsmackConnectionException {

        try {

            final Roster roster;

            roster = connection.getRoster();
            if (roster == null) {
                return null;
            } else {

                final List<String> users;

                users = new LinkedList<String>();
                for (final RosterEntry e : roster.getEntries()) {
                    users.add(e.getUser());
                }
                return users;
            }
        } catch (final Exception e) {
            throw new AsmackConnectionException("Unable to obtain users", e);
        }
    }

    /**
     * Adds a roster entry with no groups; it does nothing when there is no roster or the address
     * is already present, so repeated calls create no duplicate.
     */
    public void addUser(final String jid) throws AsmackConnectionException {

        try {

            final Roster roster;

            roster = connection.getRoster();
            if ((roster != null) && (roster.getEntry(jid) == null)) {

                final String nick;
                final int i;

                // The nickname is the part before the first '@', e.g. "user@host" gives "user"; an
                // address without '@' is used whole.
                i = jid.indexOf('@');
                nick = (i == -1 ? jid
                        : jid.substring(0, i));
                roster.createEntry(jid, nick, null);
            }
        } catch (final Exception e) {
            throw new AsmackConnectionException("Unable to add user", e);
        }
    }

    /**
     * Silently does nothing when there is no roster or the address has no entry.
     */
    public void removeUser(final String jid) throws AsmackConnectionException {

        try {

            final Roster roster;

            roster = connection.getRoster();
            if (roster != null) {

                final RosterEntry entry;

                entry = roster.getEntry(jid);
                if (entry != null) {
                    roster.removeEntry(entry);
                }
            }
        } catch (final Exception e) {
            throw new AsmackConnectionException("Unable to remove user", e);
        }
    }

    /**
     * Sends the shared attributes map along with the new password.
     */
    public void changePassword(final String password) throws AsmackConnectionException {

        try {
            connection.getAccountManager().changePassword(password, attributes);
        } catch (final Exception e) {
            throw new AsmackConnectionException("Unable to change password", e);
        }
    }

    /**
     * Registers an email address with the fixed people service through a SET query and waits up to
     * the global reply timeout, 10000 ms as set in the static block. A missing reply throws the
     * generic exception. An error reply with code 409 and condition "conflict" throws the
     * not-confirmed exception, and any other error, including one with no error element, throws
     * the conflict exception.
     */
    public void setEmail(final String email) throws AsmackConnectionException {

        final IQ response;
        try {

            final EmailQuery reg;
            final PacketFilter filter;
            final PacketCollector collector;

            reg = new EmailQuery();
            reg.setType(IQ.Type.SET);
            reg.setTo("people.messaging.example");
            reg.setEmail(email);
            filter = new AndFilter(new PacketIDFilter(reg.getPacketID()),
                    new PacketTypeFilter(IQ.class));
            // The collector matches on this query's packet ID and IQ type, and it is created
            // before sending so that a quick reply cannot be missed.
            collector = connection.createPacketCollector(filter);
            try {
                connection.sendPacket(reg);
                response = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
            } finally {
                // Cancelling in finally unregisters the collector even when sending or waiting
                // throws.
                collector.cancel();
            }
        } catch (final Exception e) {
            throw new AsmackConnectionException("Unable to change email", e);
        }
        // This check runs outside the try, so these exceptions reach the caller as thrown and are
        // not rewrapped as "Unable to change email".
        if (response == null) {
            throw new AsmackConnectionException("No response from server.");
        } else {
            if (response.getType() == IQ.Type.ERROR) {

                final XMPPError e;

                e = response.getError();
                if ((e != null) && (e.getCode() == 409)
                        && ("conflict".equalsIgnoreCase(e.getCondition()))) {
                    throw new AsmackConnectionEmailNotConfirmedException("Email not confirmed yet."
                            , new XMPPException(e));
                } else {
                    throw new AsmackConnectionEmailConflictException("Setting email with conflict."
                            , new XMPPException(e));
                }
            }
        }
    }

    /**
     * Same request and reply handling as setEmail, with the "delete" option set; any error reply
     * gives a single generic exception.
     */
    public void deleteEmail(final String oldEmail) throws AsmackConnectionException {

        final IQ response;
        try {

            final EmailQuery reg;
            final PacketFilter filter;
            final PacketCollector collector;

            reg = new EmailQuery();
            reg.setType(IQ.Type.SET);
            reg.setTo("people.messaging.example");
            reg.setEmail(oldEmail);
            reg.setOption("delete");
            filter = new AndFilter(new PacketIDFilter(reg.getPacketID()),
                    new PacketTypeFilter(IQ.class));
            collector = connection.createPacketCollector(filter);
            try {
                connection.sendPacket(reg);
                response = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
            } finally {
                collector.cancel();
            }
        } catch (final Exception e) {
            throw new AsmackConnectionException("Unable to delete email", e);
        }
        if (response == null) {
            throw new AsmackConnectionException("No response from server.");
        } else {
            if (response.getType() == IQ.Type.ERROR) {
                throw new AsmackConnectionException("Unable to delete email"
                        , new XMPPException(response.getError()));
            }
        }
    }

    /**
     * The old address is deleted first, so if that deletion fails the new address is never set.
     */
    public void changeEmail(final String oldEmail, final String email) throws AsmackConnectionException {

        if (oldEmail != null) {
            deleteEmail(oldEmail);
        }
        setEmail(email);
    }

    /**
     * Asks the people service for the email of the given address, which is placed in the query's
     * from field. The reply is cast to EmailQuery, relying on the provider registered for that
     * query namespace, so a reply parsed as another IQ type fails inside the try. It returns the
     * first email, or null when the reply lists none.
     */
    public String fetchEmail(final String jid) throws AsmackConnectionException {

        final EmailQuery response;
        try {

            final EmailQuery reg;
            final PacketFilter filter;
            final PacketCollector collector;

            reg = new EmailQuery();
            reg.setType(IQ.Type.GET);
            reg.setFrom(jid);
            reg.setTo("people.messaging.example");
            filter = new AndFilter(new PacketIDFilter(reg.getPacketID()),
                    new PacketTypeFilter(IQ.class));
            collector = connection.createPacketCollector(filter);
            try {
                connection.sendPacket(reg);
                response = (EmailQuery) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
            } finally {
                collector.cancel();
            }
            if (response == null) {
                // Errors thrown inside the try, including these, are caught below and rewrapped as
                // "Unable to fetch email".
                throw new XMPPException("No response from server.");
            } else {
                if (response.getType() == IQ.Type.ERROR) {
                    throw new XMPPException(response.getError());
                } else {
                    return response.getEmails().size() > 0 ? response.getEmails().get(0) : null;
                }
            }
        } catch (final Exception e) {
            throw new AsmackConnectionException("Unable to fetch email", e);
        }
    }

    /**
     * Answers a did-not-confirm SET from the server with a RESULT query that reuses the request's
     * packet ID and is addressed back to jid, matching the id and from that the incoming listener
     * passes to Callback.emailNotConfirmed.
     */
    public void emailNotConfirmed(final String id, final String jid) throws AsmackConnectionException {

        try {

            final EmailQuery confirm;

            confirm = new EmailQuery();
            confirm.setType(IQ.Type.RESULT);
            confirm.setPacketID(id);
            confirm.setTo(jid);
            confirm.setErrorAttr("did-not-confirm");
            connection.sendPacket(confirm);
        } catch (final Exception e) {
            throw new AsmackConnectionException("Unable to delete not confirmed email from server", e);
        }
    }

    /**
     * The five fields below are assigned in the instance initializer block and are registered by
     * the constructor and removed again by disconnect and drop.
     */
    private final PacketListener inListener;

    private final PacketListener outListener;

    private final ConnectionListener connectionListener;

    private final RosterListener rosterListener;

    private final RosterStorage inMemoryRosterStorage;

    {
        // Every callback reached from here runs on Smack's listener thread, not on the caller's
        // thread.
        this.inListener = new PacketListener() {

	    // True only for a Message whose receipts request extension was parsed into a
	    // ReceiptExtension by the provider registered in the static block.
	    private boolean requiresAck(final Packet p) {

		if (!(p instanceof Message)) {
		    return false;
		}
		final Message m;
		m = (Message) p;
		return (m.getExtension("request", "urn:xmpp:receipts") instanceof ReceiptExtension);
	    }

            // Compares bare addresses case-insensitively, e.g. "me@host/phone" and
            // "ME@host/laptop" match; a null sender or a null logged-in user gives false.
            private boolean isFromOwnAccount(final String from) {

                final String user;

                user = connection.getUser();
                return (from != null) && (user != null)
                        && StringUtils.parseBareAddress(from).equalsIgnoreCase(StringUtils.parseBareAddress(user));
            }

            // Returns this message's own packet ID when it carries the on-sender-server receipt
            // extension, and null otherwise; that ID is then reported as acknowledged.
            private String getAcknowledgedPacket(final Message m) {

                final String id;

                id = m.getPacketID();
                if (!(m.getExtension("on-sender-server", "urn:xmpp:receipts") instanceof OnSenderServerExtension)) {
                    return null;
                } else {
                    return id;
                }
            }

            // Reports liveness and the raw XML first, for every packet, and then branches by
            // packet type. A receipt acknowledgement is sent at the end unless the message branch
            // returned early.
            @Override
            public void processPacket(final Packet packet) {

                callback.echo();
                callback.packetReceived(packet.toXML());

                final String id;

                id = packet.getPacketID();
                // Assigns a fresh ID to a packet that arrived without one; the local id keeps the
                // value read before this assignment.
                if (id == null) {
                    packet.setPacketID(Packet.nextID());
                }
                if (packet instanceof Presence) {

                    final Presence p;

                    p = (Presence) packet;
                    // Any available presence from a known sender is answered with an unsubscribe
                    // request.
                    if (p.getType() == Presence.Type.available) {

                        final String from;
                        from = p.getFrom();
                        if (from != null) {

                            final Presence unsubscribe;
                            unsubscribe = new Presence(Presence.Type.unsubscribe);
                            unsubscribe.setTo(from);
                            connection.sendPacket(unsubscribe);
                        }
                    }
                } else if (packet instanceof Message) {

                    final Message m;

                    m = (Message) packet;
                    final String acks = getAcknowledgedPacket(m);
                    // An error-type message reports any acknowledgement and then the error for its
                    // ID; the early return below means no receipt is sent back for it.
                    if (m.getType() == Message.Type.error) {
                        if (acks != null) {
                            callback.ackReceived(acks);
                        }
                        callback.errorReceived(m.getPacketID());
                        // Returning here skips the receipt check at the end of this method.
                        return;
                    } else {
                        if (acks != null) {
                            callback.ackReceived(acks);
                        }
                        final String subject;
                        final String body;
                        final String from;
                        String to;
                        Date date;
                        final EditionExtension edition;
                        final boolean isPink;
                        final String[] tos;

                        subject = m.getSubject();
                        body = m.getBody();
                        from = m.getFrom();
                        to = m.getTo();
                        // The receive time is used unless a delay stamp supplies the original send
                        // time.
                        date = new Date();
                        final PacketExtension stamp;
                        stamp = m.getExtension("x", "jabber:x:delay");
                        if (stamp instanceof DelayInformation) {
                            date = ((DelayInformation) stamp).getStamp();
                        }
                        edition = (EditionExtension) m.getExtension("x", "http://process-one.net/edition");
                        isPink = ((edition != null) && "pink".equalsIgnoreCase(edition.getCode()));

                        // Carbon section
                        boolean carbon = false;

                        final PacketExtension sent = m.getExtension("sent", "urn:xmpp:carbons:0");

                        // A copy is treated as a carbon only if it carries the sent extension and
                        // comes from this account's own bare address; to is then replaced by the
                        // recipient recorded in the extension.
                        if ((sent instanceof SentExtension) && isFromOwnAccount(from)) {
                            carbon = true;
                            to = ((SentExtension) sent).getTo();
                        }

                        // Multicast section
                        final PacketExtension multicast;

                        multicast = m.getExtension("addresses", "http://process-one.net/multicast");
                        // Without a multicast extension the recipient list holds just the single
                        // to address, which for a carbon is the address taken from the sent
                        // extension.
                        if (multicast instanceof AddressesPacketExtension) {
                            tos = ((AddressesPacketExtension) multicast).getTos();
                        } else {
                            tos = new String[]{to};
                        }

                        // Image section
                        byte[] data = null;
                        String type = null;

                        final PacketExtension image;

                        image = m.getExtension("x", "http://process-one.net/attachement");
                        // Decoding happens before the MIME type is read, so if decoding throws,
                        // both data and type stay null.
                        if (image instanceof AttachmentExtension) {
                            try {
                                data = Base64Utils.decode(((AttachmentExtension) image).getData());
                                type = ((AttachmentExtension) image).getMime();
                            } catch (final Throwable th) {
                                data = null;
                                callback.warn("Unable to create image or image preview", th);
                            }
                        }

                        // Own-account copies go to carbonReceived, and every other message goes to
                        // messageReceived, with the same arguments.
                        if (!carbon) {
                            callback.messageReceived(id, subject, body, from, date, tos, isPink, data, type);
                        } else {
                            callback.carbonReceived(id, subject, body, from, date, tos, isPink, data, type);
                        }
                    }
                } else if (packet instanceof EmailQuery) {

                    final EmailQuery m;

                    m = (EmailQuery) packet;
                    // Only a SET query whose error attribute is "did-not-confirm" is reported;
                    // other email queries are ignored.
                    if ((m.getType() == IQ.Type.SET) && "did-not-confirm".equalsIgnoreCase(m.getErrorAttr())) {
                        callback.emailNotConfirmed(m.getPacketID(), m.getFrom());
                    }
                }

                // Failures are reported through the callback rather than thrown, because a packet
                // listener cannot throw the checked exception.
                if (requiresAck(packet)) {
                    try {
                        sendAck(packet.getPacketID(), packet.getFrom());
                    } catch (final AsmackConnectionException e) {
                        callback.error("Unable to send acknowledge", e);
                    }
                }
            }
        };
        // Passes the XML of each outgoing packet to the callback, which lets the caller log
        // traffic in both directions.
        this.outListener = new PacketListener() {

            @Override
            public void processPacket(final Packet packet) {

                callback.packetSent(packet.toXML());
            }
        };
        // Forwards only connection closures to the callback: an error closure as error, a normal
        // closure as info.
        this.connectionListener = new ConnectionListener() {

            // Automatic reconnection is disabled in the constructor, so the three reconnection
            // callbacks are left empty.
            @Override
            public void reconnectionSuccessful() {
            }

            @Override
            public void reconnectionFailed(final Exception t) {
            }

            @Override
            public void reconnectingIn(final int i) {
            }

            @Override
            public void connectionClosedOnError(final Exception e) {
                callback.error("Connection failed", e);
            }

            @Override
            public void connectionClosed() {
                callback.info("Connection closed", null);
            }
        };
        // Every roster or presence change collapses into one rosterChanged call with no details,
        // so the caller must read the roster again, e.g. through getUsers.
        this.rosterListener = new RosterListener() {

            @Override
            public void presenceChanged(final Presence presence) {
                callback.rosterChanged();
            }

            @Override
            public void entriesUpdated(final Collection<String> addresses) {
                callback.rosterChanged();
            }

            @Override
            public void entriesDeleted(final Collection<String> addresses) {
                callback.rosterChanged();
            }

            @Override
            public void entriesAdded(final Collection<String> addresses) {
                callback.rosterChanged();
            }
        };
        // Keeps the roster only in memory for the life of this object and keys entries by the
        // item's user address.
        this.inMemoryRosterStorage = new RosterStorage() {

            /**
             * Key is bareJID
             */
            private final Map<String, RosterPacket.Item> roster;

            {
                // ConcurrentHashMap lets the listener thread and callers use the map at the same
                // time; it rejects null keys, so an item without a user fails on put.
                roster = new ConcurrentHashMap<String, RosterPacket.Item>();
            }

            @Override
            public void addEntry(final RosterPacket.Item item, final String version) {
                roster.put(item.getUser(), item);
            }

            @Override
            public List<RosterPacket.Item> getEntries() {
                // Returns a snapshot copy, so later changes to the roster do not change a list
                // that has already been returned.
                return new LinkedList<RosterPacket.Item>(roster.values());
            }

            @Override
            public RosterPacket.Item getEntry(final String bareJid) {
                return roster.get(bareJid);
            }

            @Override
            public int getEntryCount() {
                return roster.size();
            }

            @Override
            public String getRosterVersion() {
                // A constant version string; entries are always replaced through addEntry and
                // updateLocalEntry, never versioned.
                return " "; // versioning is not used
            }

            @Override
            public void removeEntry(final String bareJid) {
                roster.remove(bareJid);
            }

            @Override
            public void updateLocalEntry(final RosterPacket.Item item) {
                roster.put(item.getUser(), item);
            }
        };
    }

    static {

	// Runs once per class load, before any instance exists, and fills the shared attributes map
	// used by the account operations.
	attributes.put("check", "CHECK_SECRET_PLACEHOLDER");
	Connection.DEBUG_ENABLED = false;
	// Reply timeout in milliseconds, 10000 ms or 10 seconds, used by every collector wait in the
	// email methods.
	SmackConfiguration.setPacketReplyTimeout(10000);
	// Smack's own keep-alive is set to 0, so only the per-connection keepalive passed to the
	// constructor is configured.
	SmackConfiguration.setKeepAliveInterval(0);
	ServiceDiscoveryManager.setNonCapsCaching(false);
	ServiceDiscoveryManager.setIdentityType("android");
	// Each provider registered below teaches the parser to build the typed extension or IQ that
	// the incoming listener tests with instanceof; without a provider, those instanceof checks on
	// that element never succeed.
	final ProviderManager providerManager = ProviderManager.getInstance();
	providerManager.addIQProvider("query"
		, "http://jabber.org/protocol/disco#info", new DiscoverInfoProvider());
	providerManager.addExtensionProvider("received", "urn:xmpp:receipts"
		, new ReceivedExtensionProvider());
	providerManager.addExtensionProvider("request", "urn:xmpp:receipts"
		, new ReceiptExtensionProvider());
	providerManager.addExtensionProvider("on-sender-server", "urn:xmpp:receipts"
		, new OnSenderServerExtensionProvider());
	providerManager.addExtensionProvider("addresses", "http://jabber.org/protocol/address"
		, new AddressesExtensionProvider());
	providerManager.addExtensionProvider("x", "http://process-one.net/edition"
		, new EditionExtensionProvider());
        providerManager.addExtensionProvider("x", "http://process-one.net/attachement"
                , new AttachmentExtensionProvider());
        providerManager.addExtensionProvider("x", "jabber:x:delay"
                , new DelayInformationProvider());
        providerManager.addExtensionProvider("sent", "urn:xmpp:carbons:0"
		, new SentExtensionProvider());
	providerManager.addIQProvider("query", "p1:text-one:people"
		, new EmailQueryProvider());
    }

    /**
     * Receives everything this class reports. The methods are called either on the caller's thread
     * during connect, rebind or createAccount, or on Smack's listener thread for incoming packets
     * and connection events.
     */
    public interface Callback {

        /**
         * Liveness signal, called after every successful connect, rebind or account creation and
         * on every incoming packet.
         */
        void echo();

        /**
         * Passed the request ID and sender needed to answer with emailNotConfirmed.
         */
        void emailNotConfirmed(final String id, final String jid);

        void error(final String message, final Throwable t);

        void errorReceived(final String id);

        void info(final String message, final Throwable t);

        void messageReceived(final String id, final String subject, final String body, final String from, final Date date, final String[] tos, final boolean isPink, final byte[] data, final String type);

        void carbonReceived(final String id, final String subject, final String body, final String from, final Date date, final String[] tos, final boolean isPink, final byte[] data, final String type);

        void ackReceived(final String id);

        void packetReceived(final String xml);

        void packetSent(final String xml);

        void rosterChanged();

        void warn(final String message, final Throwable t);
    }
}

/*
 * Runs the messaging account on top of one Storage, one Platform and one ClientConnectionHandler.
 * Public methods read and write storage in short transactions and call the handler only once those
 * transactions have ended. The handler reports back through HandlerCallback, whose events are
 * stored first and then passed to the registered listeners. Logins share the connected and
 * emailNotConfirmed flags with the callback, which lets them tell a new session from a ping and
 * decide whether the stored email counts as confirmed. After each new session the roster is
 * mirrored into storage and messages still marked sending go out again. Work the callback needs
 * done through the handler is queued on a single daemon worker thread, which destroy shuts down.
 */
package net.jallelio.textone.core;

import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jallelio.textone.connection.AuthenticationFailedException;
import net.jallelio.textone.connection.ClientConnectionException;
import net.jallelio.textone.connection.ClientConnectionFactory;
import net.jallelio.textone.connection.ClientConnectionHandler;
import net.jallelio.textone.connection.EmailAlreadyLinkedException;
import net.jallelio.textone.model.CID;
import net.jallelio.textone.model.Contact;
import net.jallelio.textone.model.ContactDigest;
import net.jallelio.textone.model.Conversation;
import net.jallelio.textone.model.ConversationDigest;
import net.jallelio.textone.model.ConversationMessage;
import net.jallelio.textone.model.GroupedMessages;
import net.jallelio.textone.model.JID;
import net.jallelio.textone.model.JIDParseException;
import net.jallelio.textone.platform.Log;
import net.jallelio.textone.platform.Platform;
import net.jallelio.textone.storage.AlreadyExistsException;
import net.jallelio.textone.storage.Storage;
import net.jallelio.textone.storage.StorageException;

/**
 * The program's logic: the account, the connection, conversations and contacts, over one Storage,
 * one Platform and one ClientConnectionHandler. Every event is passed on to each listener.
 *
 * Rules kept throughout: the handler is never called inside a storage transaction, and the
 * connection's own threads never wait for the handler (what they need from it runs on the core's
 * worker thread), so a connection step holding the handler's lock can always finish.
 */
public class TextOneCore {

    /**
     * The implementations take the flag as "read only": a read-only transaction always commits,
     * a read-write one only after success().
     */
    private static final boolean READ_ONLY = true;
    /**
     * Passed by the methods that write; each of them calls success() as the last step of its try
     * block, so an exception or an early return before it leaves nothing written.
     */
    private static final boolean READ_WRITE = false;

    /**
     * A generated password: 8 characters a user can read back and type, no 0/o or 1/l.
     */
    private static final String PASSWORD_CHARS = "abcdefghijkmnpqrstuvwxyz23456789";
    /**
     * 32 characters over 8 positions give 32^8 = 2^40, about 1.1 trillion, possible passwords;
     * each position is drawn on its own, so a character may repeat.
     */
    private static final int PASSWORD_LENGTH = 8;

    /**
     * At most this many waiting messages are sent again after each connection.
     */
    private static final int MAX_UNSENT = 100;

    /**
     * A silence longer than this (10 minutes) starts a new group of messages that shows its time.
     */
    private static final long TIME_GAP = 10 * 60 * 1000;

    private final Storage storage;
    private final Platform platform;
    private final Log log;
    private final ClientConnectionHandler handler;
    /**
     * The own domain: it completes bare usernames in complete, account and me, and decides which
     * JIDs are shown by their username alone.
     */
    private final String domain;
    /**
     * JIDs on this domain are mail contacts: name shows their unescaped username and digest flags
     * them as mail.
     */
    private final String mailDomain;
    /**
     * Target of group sends in deliver; in received it is dropped from the recipients, so it never
     * becomes a participant of a conversation.
     */
    private final String multicastDomain;
    /**
     * Pink state of every message this core sends; received messages carry the state the handler
     * reported.
     */
    private final boolean pink;

    /**
     * Guarded by its own monitor: addListener checks and adds under it and fire copies under it,
     * so delivery walks a snapshot while listeners come and go.
     */
    private final Vector<TextOneCoreListener> listeners = new Vector<TextOneCoreListener>();
    /**
     * One thread runs the jobs that later submits, one after another in submission order; as a
     * daemon it never keeps the process alive.
     */
    private final ExecutorService worker;
    /**
     * Source of the characters of generated passwords.
     */
    private final SecureRandom random = new SecureRandom();

    /**
     * Set by each successful connection step of the handler, so reconnect knows whether a new
     * session started (the handler may only have pinged a live one).
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);

    /**
     * Whether the server holds the email as unconfirmed, as far as this core knows: set by the
     * server's notice (sent at each login while it is so) and by a change of email, cleared before
     * a login the core makes itself. A new session while it is clear confirms the stored email.
     * The handler's own logins and rebinds leave it, so it never claims a confirmation wrongly.
     */
    private volatile boolean emailNotConfirmed = false;

    /**
     * The handler is built here with this core's callback, so events reach the core from the first
     * connection the handler makes.
     */
    public TextOneCore(Storage storage, Platform platform, Log log,
            ClientConnectionFactory factory, String version, String host, int port,
            String domain, String mailDomain, String multicastDomain, boolean pink) {
        this.storage = storage;
        this.platform = platform;
        this.log = log;
        this.domain = domain;
        this.mailDomain = mailDomain;
        this.multicastDomain = multicastDomain;
        this.pink = pink;
        // No login yet: reconnect logs in with the stored credentials when the handler has none.
        this.handler = new ClientConnectionHandler(factory, new HandlerCallback(), version, host,
                port, domain, null, null, null);
        this.worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "TextOneCore");
                t.setDaemon(true);
                return t;
            }
        });
    }

    // --- rules of the screens

    /**
     * Letters, digits, '.', '_' and '-' only, as the account screen says (AlphaNumKeyListener
     * without '@'), at least one.
     */
    public static boolean isValidUsername(String username) {
        // A null or empty name fails at once; otherwise each character is checked against ASCII
        // ranges, so "ann.b_2" passes while "ann@x", a space or an accented letter fails.
        if (username == null || username.length() == 0)
            return false;
        for (int i = 0; i < username.length(); i++) {
            char c = username.charAt(i);
            if (!(('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z') || ('0' <= c && c <= '9')
                    || c == '.' || c == '_' || c == '-'))
                return false;
        }
        return true;
    }

    /**
     * Printable ASCII without spaces (PasswordKeyListener), at least one.
     */
    public static boolean isValidPassword(String password) {
        // '!' to '~' is printable ASCII without the space just below it, so "a b" fails on the
        // space and any non-ASCII letter fails too.
        if (password == null || password.length() == 0)
            return false;
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            if (c < '!' || c > '~')
                return false;
        }
        return true;
    }

    // --- listeners

    public void addListener(TextOneCoreListener listener) {
        // The contains check and the add happen under one lock, so two threads cannot both add the
        // same listener; a null listener is ignored.
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener))
                listeners.addElement(listener);
        }
    }

    public void removeListener(TextOneCoreListener listener) {
        // Vector's own method locks the same monitor that addListener and fire use, so no separate
        // block is needed; removing an absent listener does nothing.
        listeners.removeElement(listener);
    }

    /**
     * One event for every listener; a failing listener is logged and the others still get it.
     */
    private abstract static class Event {
        abstract void deliver(TextOneCoreListener listener);
    }

    /**
     * Delivers outside the lock to a snapshot, so a listener that adds or removes listeners during
     * delivery cannot disturb the loop, and a slow listener does not hold up addListener.
     */
    private void fire(Event event) {
        TextOneCoreListener[] copy;
        synchronized (listeners) {
            copy = listeners.toArray(new TextOneCoreListener[listeners.size()]);
        }
        for (int i = 0; i < copy.length; i++) {
            try {
                event.deliver(copy[i]);
            } catch (RuntimeException e) {
                log.warn("A listener failed", e);
            }
        }
    }

    /**
     * Logged once, then passed to every listener; the callback's connecting, connected,
     * disconnecting and info reports all pass through here.
     */
    private void info(final String message) {
        log.info(message);
        fire(new Event() {
            void deliver(TextOneCoreListener l) { l.info(message); }
        });
    }

    private void warn(final String message) {
        log.warn(message);
        fire(new Event() {
            void deliver(TextOneCoreListener l) { l.warn(message); }
        });
    }

    private void error(final String message) {
        log.error(message);
        fire(new Event() {
            void deliver(TextOneCoreListener l) { l.error(message); }
        });
    }

    /**
     * Used by HandlerCallback for anything that calls the handler; once destroy has shut the
     * worker down, execute throws and the job is logged and dropped rather than failing the
     * caller.
     */
    private void later(Runnable job) {
        try {
            worker.execute(job);
        } catch (RejectedExecutionException e) {
            log.warn("Core stopped, job dropped", e);
        }
    }

    // --- account

    public boolean hasCredential() throws TextOneCoreException {
        // Both values must be stored; a username without a password counts as no credential, as it
        // does in reconnect.
        Storage.Transaction t = storage.startTransaction(READ_ONLY);
        try {
            return storage.getUsername(t) != null && storage.getPassword(t) != null;
        } catch (StorageException e) {
            throw new TextOneCoreException("Unable to read the credentials", e);
        } finally {
            storage.endTransaction(t);
        }
    }

    public String getUsername() throws TextOneCoreException {
        Storage.Transaction t = storage.startTransaction(READ_ONLY);
        try {
            return storage.getUsername(t);
        } catch (StorageException e) {
            throw new TextOneCoreException("Unable to read the username", e);
        } finally {
            storage.endTransaction(t);
        }
    }

    public String getPassword() throws TextOneCoreException {
        Storage.Transaction t = storage.startTransaction(READ_ONLY);
        try {
            return storage.getPassword(t);
        } catch (StorageException e) {
            throw new TextOneCoreException("Unable to read the password", e);
        } finally {
            storage.endTransaction(t);
        }
    }

    public String getEmail() throws TextOneCoreException {
        Storage.Transaction t = storage.startTransaction(READ_ONLY);
        try {
            return storage.getEmail(t);
        } catch (StorageException e) {
            throw new TextOneCoreException("Unable to read the email", e);
        } finally {
            storage.endTransaction(t);
        }
    }

    public boolean isEmailConfirmed() throws TextOneCoreException {
        Storage.Transaction t = storage.startTransaction(READ_ONLY);
        try {
            return storage.isEmailConfirmed(t);
        } catch (StorageException e) {
            throw new TextOneCoreException("Unable to read the email state", e);
        } finally {
            storage.endTransaction(t);
        }
    }

    /**
     * Registers username with a generated password, logs in, stores both, then sets the email. A
     * failure to set the email leaves the account created and is only reported as a warning.
     */
    public void createAccount(String username, String email) throws TextOneCoreException {
        // Checked before the connection is touched; the password needs no check, since newPassword
        // only draws from PASSWORD_CHARS.
        if (!isValidUsername(username))
            throw new TextOneCoreException("Invalid username: " + username);
        String password = newPassword();
        String resource = resource();
        // Ends the current connection before registering, so the handler's new login replaces it.
        release();
        emailNotConfirmed = false;
        try {
            handler.createAccount(username, password, resource);
        } catch (AuthenticationFailedException e) {
            // Nothing has been stored yet, so after either failure the previously stored
            // credentials are still in place.
            throw new TextOneCoreException("Username refused or already taken", e);
        } catch (ClientConnectionException e) {
            throw new TextOneCoreException("Unable to create the account", e);
        }
        // The connected callback set this during the login above; this method handles the new
        // session itself further down, so the flag is reset.
        connected.set(false);
        Storage.Transaction t = storage.startTransaction(READ_WRITE);
        try {
            // Stored in lower case whatever case the user typed, while the handler was given the
            // username exactly as typed.
            storage.setUsername(t, username.toLowerCase());
            storage.setPassword(t, password);
            // A new account starts with no email and as unconfirmed; changeEmail below fills in an
            // email when one was given.
            storage.setEmail(t, null);
            storage.setConfirmEmail(t, false);
            t.success();
        } catch (StorageException e) {
            throw new TextOneCoreException("Unable to store the new account", e);
        } finally {
            storage.endTransaction(t);
        }
        // Runs after the transaction has ended, because afterConnect calls the handler for the
        // roster and for the waiting messages.
        afterConnect();
        // An empty email counts as none; a failing changeEmail becomes a warning to the listeners,
        // and the account creation still returns normally.
        if (email != null && email.length() != 0) {
            try {
                changeEmail(email);
            } catch (TextOneCoreException e) {
                warn("Account created, but its email was not set: " + e.getMessage());
            }
        }
    }

    /**
     * Logs in an existing account; on success the credentials and the account's email (as the
     * server gives it) are stored.
     */
    public void connect(String username, String password) throws TextOneCoreException {
        // The JID is built first, so an invalid username fails before the old connection is
        // released.
        JID me = account(username);
        if (password == null)
            throw new TextOneCoreException("No password");
        String resource = resource();
        release();
        emailNotConfirmed = false;
        try {
            handler.connect(username, password, resource);
        } catch (AuthenticationFailedException e) {
            throw new TextOneCoreException("Wrong username or password", e);
        } catch (ClientConnectionException e) {
            throw new TextOneCoreException("Unable to connect", e);
        }
        connected.set(false);
        String email = null;
        // fetched tells "the server has no email" (fetched, null) from "could not ask" (not
        // fetched); only the first case overwrites the stored email and its state.
        boolean fetched = false;
        try {
            email = handler.fetchEmail(me.toString());
            fetched = true;
        } catch (ClientConnectionException e) {
            log.warn("Unable to fetch the account's email", e);
        }
        Storage.Transaction t = storage.startTransaction(READ_WRITE);
        try {
            // Stored as the JID gives the username back, not as typed.
            storage.setUsername(t, me.getUsername());
            storage.setPassword(t, password);
            if (fetched) {
                storage.setEmail(t, email);
                storage.setConfirmEmail(t, false);
            }
            t.success();
        } catch (StorageException e) {
            throw new TextOneCoreException("Unable to store the credentials", e);
        } finally {
            storage.endTransaction(t);
        }
        afterConnect();
        // If the server's unconfirmed notice arrived during the login, the callback set
        // emailNotConfirmed and the email just stored stays unconfirmed; otherwise a stored email
        // is marked confirmed here.
        emailConfirmed();
    }

    public void changePassword(String password) throws TextOneCoreException {
        // Validated locally first, so the server is never asked to take a password that fails the
        // same rule as the password screen.
        if (!isValidPassword(password))
            throw new TextOneCoreException("Invalid password");
        try {
            // The server changes first and storage follows only on success, so a refused change
            // leaves the stored password matching the server's.
            handler.changePassword(password);
        } catch (ClientConnectionException e) {
            throw new TextOneCoreException("Unable to change the password", e);
        }
        // The handler keeps the new one for its next login; this stored one serves the next start.
        Storage.Transaction t = storage.startTransaction(READ_WRITE);
        try {
            storage.setPassword(t, password);
            t.success();
        } catch (StorageException e) {
            throw new TextOneCoreException("Password changed but not stored", e);
        } finally {
            storage.endTransaction(t);
        }
    }

    /**
     * Replaces the recovery email on the server (the old one is removed first) and stores it as
     * not yet confirmed.
     */
    public void changeEmail(String email) throws TextOneCoreException {
        if (email == null)
            throw new TextOneCoreException("No email");
        // The current stored email, which may be null for an account that never had one, is what
        // the handler is asked to remove.
        String old = getEmail();
        try {
            handler.changeEmail(old, email);
        } catch (EmailAlreadyLinkedException e) {
            // A separate exception type lets callers tell an email already linked to another
            // account apart from other failures.
            throw new EmailAlreadyLinkedCoreException("Unable to change the email", e);
        } catch (ClientConnectionException e) {
            throw new TextOneCoreException("Unable to change the email", e);
        }
        // Set before storing, so an emailConfirmed after a later new session does not mark this
        // fresh email as confirmed.
        emailNotConfirmed = true;
        Storage.Transaction t = storage.startTransaction(READ_WRITE);
        try {
            storage.setEmail(t, email);
            storage.setConfirmEmail(t, false);
            t.success();
        } catch (StorageException e) {
            throw new TextOneCoreException("Email changed but not stored", e);
        } finally {
            storage.endTransaction(t);
        }
    }

    /**
     * Removes the account from the server, then everything stored.
     */
    public void deleteAccount() throws TextOneCoreException {
        try {
            // Server first: if it fails, nothing local is deleted; if storage fails afterwards,
            // the server account is gone while the credentials remain stored, as the message
            // reports.
            handler.deleteAccount();
        } catch (ClientConnectionException e) {
            throw new TextOneCoreException("Unable to delete the account", e);
        }
        Storage.Transaction t = storage.startTransaction(READ_WRITE);
        try {
            storage.deleteAccount(t);
            t.success();
        } catch (StorageException e) {
            throw new TextOneCoreException("Account deleted but not cleared from storage", e);
        } finally {
            storage.endTransaction(t);
        }
    }

    public void sendPasswordRecovery(String username) throws TextOneCoreException {
        // account validates the username before the platform is asked.
        JID jid = account(username);
        try {
            platform.sendPasswordRecovery(jid);
        } catch (TextOneCoreException e) {
            throw e;
        } catch (Exception e) {
            throw new TextOneCoreException("Unable to ask for password recovery", e);
        }
    }

    /**
     * The name to show: the address book's name of a linked contact, otherwise the username (the
     * address for mail contacts), or the whole JID on another domain.
     */
    public String getNiceUsername(JID jid) {
        // A bare username gets the own domain, so storage looks the contact up by its full JID.
        JID full = complete(jid);
        Contact contact = null;
        Storage.Transaction t = storage.startTransaction(READ_ONLY);
        try {
            contact = storage.getContact(t, full);
        } catch (StorageException e) {
            log.warn("Unable to read contact " + full, e);
        } finally {
            storage.endTransaction(t);
        }
        return name(full, contact);
    }

    // --- connection

    /**
     * Checks or renews the connection with the stored credentials; after a new session the
     * roster is synchronised and waiting messages are sent. Without an account it does nothing.
     */
    public void reconnect() throws TextOneCoreException {
        String username;
        String password;
        String resource;
        // Credentials and resource are read in one read-only transaction, which ends before the
        // handler is called.
        Storage.Transaction t = storage.startTransaction(READ_ONLY);
        try {
            username = storage.getUsername(t);
            password = storage.getPassword(t);
            resource = storage.getInstallationID(t);
        } catch (StorageException e) {
            throw new TextOneCoreException("Unable to read the credentials", e);
        } finally {
            storage.endTransaction(t);
        }
        if (username == null || password == null) {
            log.info("No account yet, nothing to reconnect");
            return;
        }
        // Cleared so that only a connected callback fired during this call can set it again.
        connected.set(false);
        try {
            try {
                handler.reconnect();
            } catch (ClientConnectionException e) {
                // Thrown only when the handler holds no login (a new core, or its login was
                // refused): it has no connection then, so log in afresh.
                log.info("Logging in with the stored credentials: " + e.getMessage());
                emailNotConfirmed = false;
                // Logs in with the installation id as resource, as resource() gives it to the
                // other logins.
                handler.connect(username, password, resource);
            }
        } catch (AuthenticationFailedException e) {
            throw new TextOneCoreException("The stored credentials were refused", e);
        } catch (ClientConnectionException e) {
            throw new TextOneCoreException("Unable to reconnect", e);
        }
        // getAndSet reads and resets at once: a ping on a live session fires no connected callback
        // and leaves false, so nothing is redone; a rebind or login that fires it gives true, and
        // afterConnect and emailConfirmed run once.
        if (connected.getAndSet(false)) {
            afterConnect();
            emailConfirmed();
        }
    }

    public void connectivityUp() throws TextOneCoreException {
        // Same as reconnect: the handler decides whether the existing session still answers or a
        // new one is needed.
        reconnect();
    }

    /**
     * Closes the socket but keeps the session, so the next reconnect can rebind it.
     */
    public void connectivityDown() {
        try {
            // With no connection the handler throws, which here only means there is nothing to
            // drop.
            handler.drop();
        } catch (ClientConnectionException e) {
            log.debug("Nothing to drop: " + e.getMessage());
        }
    }

    /**
     * The old route is gone: drop its socket and reconnect over the new one.
     */
    public void connectivityChanged() throws TextOneCoreException {
        connectivityDown();
        reconnect();
    }

    public void destroy() {
        // Closes the socket, lets the handler release what it holds, then stops the worker;
        // shutdownNow interrupts a running job and drops queued ones, and later drops any job
        // submitted afterwards.
        connectivityDown();
        handler.destroy();
        worker.shutdownNow();
    }

    /**
     * Ends any connection the handler holds, before a login replaces it.
     */
    private void release() {
        try {
            // disconnect throws when there is no connection, the usual case before a first login,
            // so the exception is ignored.
            handler.disconnect();
        } catch (ClientConnectionException e) {
            // not connected
        }
    }

    private void afterConnect() {
        // Both steps call the handler, so callers run this only after their own transactions have
        // ended.
        synchronizeRoster();
        sendUnsentMessages();
    }

    /**
     * Mirrors the server's roster in storage: missing contacts are added, others removed.
     */
    private void synchronizeRoster() {
        // Runs after each new session and, through later, on each roster change notice; it reads
        // the roster before opening the transaction, compares it with the stored contacts in one
        // read-write transaction, and fires events only after that transaction has ended.
        Vector users;
        try {
            users = handler.getUsers();
        } catch (ClientConnectionException e) {
            log.warn("Unable to read the roster: " + e.getMessage());
            return;
        }
        // A null roster changes nothing, while an empty one removes every stored contact.
        if (users == null)
            return;
        Set<JID> roster = new HashSet<JID>();
        for (int i = 0; i < users.size(); i++) {
            try {
                roster.add(JID.parse((String) users.elementAt(i), domain));
            } catch (JIDParseException e) {
                // An entry that fails to parse is left out of the set, so it is treated as absent
                // from the roster.
                log.warn("Roster entry ignored: " + users.elementAt(i));
            }
        }
        final Vector<JID> added = new Vector<JID>();
        final Vector<JID> removed = new Vector<JID>();
        Storage.Transaction t = storage.startTransaction(READ_WRITE);
        try {
            Vector contacts = storage.getContacts(t);
            // known collects the stored JIDs, so the second loop inserts only new ones; with
            // stored {a, b} and roster {b, c}, a is deleted, c inserted, and b kept unchanged
            // along with any link it has.
            Set<JID> known = new HashSet<JID>();
            for (int i = 0; i < contacts.size(); i++) {
                JID jid = ((Contact) contacts.elementAt(i)).getJID();
                known.add(jid);
                if (!roster.contains(jid)) {
                    storage.deleteContact(t, jid);
                    removed.addElement(jid);
                }
            }
            for (JID jid : roster) {
                if (!known.contains(jid)) {
                    storage.insert(t, new Contact(jid));
                    added.addElement(jid);
                }
            }
            t.success();
        } catch (StorageException e) {
            log.error("Unable to store the roster", e);
            return;
        } finally {
            storage.endTransaction(t);
        }
        // Listeners hear of removals before additions, and only once the changes are committed; a
        // storage failure returns above with no event at all.
        for (int i = 0; i < removed.size(); i++)
            fireContactRemoved(removed.elementAt(i));
        for (int i = 0; i < added.size(); i++)
            fireContactAdded(added.elementAt(i));
    }

    /**
     * After a new session: a stored email the server did not report unconfirmed is confirmed.
     */
    private void emailConfirmed() {
        // Runs only after a new session, from connect and reconnect; with no stored email nothing
        // is set, and success still ends the transaction normally.
        Storage.Transaction t = storage.startTransaction(READ_WRITE);
        try {
            if (!emailNotConfirmed && storage.getEmail(t) != null)
                storage.setConfirmEmail(t, true);
            t.success();
        } catch (StorageException e) {
            log.error("Unable to record the confirmed email", e);
        } finally {
            storage.endTransaction(t);
        }
    }

    private void sendUnsentMessages() {
        Vector unsent;
        // At most MAX_UNSENT messages are read, and the transaction ends before any is handed to
        // deliver, keeping the handler outside it; a message that fails again stays sending for
        // the next session.
        Storage.Transaction t = storage.startTransaction(READ_ONLY);
        try {
            unsent = storage.getUnsentMessages(t, MAX_UNSENT);
        } catch (StorageException e) {
            log.error("Unable to read the unsent messages", e);
            return;
        } finally {
            storage.endTransaction(t);
        }
        for (int i = 0; i < unsent.size(); i++)
            deliver((ConversationMessage) unsent.elementAt(i));
    }

    // --- messages

    public void sendMessage(CID cid, String text) throws TextOneCoreException {
        sendMessage(cid, text, null, null);
    }

    /**
     * Stores the message as sending and sends it; when that fails (no connection) it stays
     * sending until the next connection sends it again.
     */
    public void sendMessage(CID cid, String text, byte[] attachment, String mimeType)
            throws TextOneCoreException {
        // Fails with no account before a message id is taken from the platform.
        JID me = me();
        String id;
        try {
            id = platform.getNextMessageId();
        } catch (Exception e) {
            throw new TextOneCoreException("Unable to number the message", e);
        }
        // A null text is stored as empty; the message starts as SENDING with the current time,
        // this core's pink state and the own JID as sender.
        final ConversationMessage cm = new ConversationMessage(id, text == null ? "" : text, pink,
                ConversationMessage.SENDING, new Date(), cid, me, attachment, mimeType);
        // The preview is made before the insert, so it is stored together with the message.
        preview(cm);
        Storage.Transaction t = storage.startTransaction(READ_WRITE);
        try {
            storage.insert(t, cm);
            t.success();
        } catch (StorageException e) {
            throw new TextOneCoreException("Unable to store the message", e);
        } finally {
            storage.endTransaction(t);
        }
        // Listeners hear of the queued message before it is handed to the handler, so for them
        // messageEnqueued comes before the messageSent or messageError its answer fires.
        fire(new Event() {
            void deliver(TextOneCoreListener l) { l.messageEnqueued(cm); }
        });
        // Called after the transaction has ended; a send failure is only logged and the message
        // stays SENDING.
        deliver(cm);
    }

    /**
     * Two people: to the other one; a group: to the multicast domain, addressed to every other
     * participant.
     */
    private void deliver(ConversationMessage cm) {
        // The sender is removed from the participants: a conversation of me, a and b sent by me
        // gives others [a, b], which go to multicastDomain with tos holding a and b as strings;
        // with me and a only, the message goes straight to a and tos is null.
        JID[] others = cm.getTo().filter(cm.getFrom());
        String to;
        String[] tos;
        if (others.length == 1) {
            to = others[0].toString();
            tos = null;
        } else {
            to = multicastDomain;
            tos = JID.toStringArray(others);
        }
        try {
            handler.send(cm.getId(), to, tos, cm.getMessage(), cm.getAttachment(),
                    cm.getAttachmentMimeType(), cm.isPink());
        } catch (ClientConnectionException e) {
            // The stored message stays SENDING; sendUnsentMessages picks it up after the next new
            // session.
            log.info("Message " + cm.getId() + " waits for the next connection: " + e.getMessage());
        }
    }

    /**
     * Stores an incoming message (or a sent carbon, as an own sent message) under the CID of its
     * sender and recipients. Receipts and acks carry neither body nor attachment and are skipped.
     */
    private void received(String id, String body, String from, Date date, String[] tos,
            boolean isPink, byte[] attachment, String mimeType, final boolean carbon) {
        // Checked before anything is parsed: an empty body with no attachment stores nothing and
        // fires nothing.
        if ((body == null || body.length() == 0) && attachment == null)
            return;
        final ConversationMessage cm;
        try {
            // The sender is always the first participant and each recipient except the multicast
            // address follows, so from x with tos [multicastDomain, y] gives participants x and y.
            JID sender = JID.parse(from);
            Vector<JID> participants = new Vector<JID>();
            participants.addElement(sender);
            for (int i = 0; tos != null && i < tos.length; i++) {
                if (tos[i] != null && !tos[i].equalsIgnoreCase(multicastDomain))
                    participants.addElement(JID.parse(tos[i]));
            }
            // A missing id or date is replaced by a fresh platform id or the time of receipt; any
            // exception here, from parsing or from the platform, drops the message with a log
            // entry.
            cm = new ConversationMessage(id != null ? id : platform.getNextMessageId(),
                    body == null ? "" : body, isPink,
                    carbon ? ConversationMessage.SENT : ConversationMessage.RECEIVE,
                    date != null ? date : new Date(), new CID(participants), sender, attachment,
                    mimeType);
        } catch (Exception e) {
            log.error("Unable to read the message " + id + " from " + from, e);
            return;
        }
        preview(cm);
        Storage.Transaction t = storage.startTransaction(READ_WRITE);
        try {
            storage.insert(t, cm);
            t.success();
        } catch (AlreadyExistsException e) {
            log.debug("Message " + cm.getId() + " already stored");
            return;
        } catch (StorageException e) {
            log.error("Unable to store the message " + cm.getId(), e);
            return;
        } finally {
            storage.endTransaction(t);
        }
        // Fired after the commit, on the thread that reported the message.
        fire(new Event() {
            void deliver(TextOneCoreListener l) {
                if (carbon)
                    l.messageSentByCarbon(cm);
                else
                    l.messageReceived(cm);
            }
        });
    }

    /**
     * The server took the own message id (a sending message becomes sent) or answered it with an
     * error (e.g. no such user); the listeners hear of it when the message changed.
     */
    private void answered(String id, final boolean error) {
        if (id == null)
            return;
        final ConversationMessage cm;
        Storage.Transaction t = storage.startTransaction(READ_WRITE);
        try {
            cm = storage.getMessage(t, id);
            // Unknown ids, incoming messages, messages already in error and an ack for a message
            // already sent are skipped, while an error still turns a sent message into an error;
            // returning here ends the transaction without success, so nothing is written and no
            // event fires.
            if (cm == null || cm.isIncoming() || cm.isError() || (!error && cm.isSent()))
                return;
            if (error)
                cm.markAsError();
            else
                cm.markAsSent();
            storage.update(t, cm);
            t.success();
        } catch (StorageException e) {
            log.error("Unable to update the message " + id, e);
            return;
        } finally {
            storage.endTransaction(t);
        }
        fire(new Event() {
            void deliver(TextOneCoreListener l) {
                if (error)
                    l.messageError(cm);
                else
                    l.messageSent(cm);
            }
        });
    }

    // --- reading

    public Vector<ConversationDigest> getConversationDigests() throws TextOneCoreException {
        // All contacts are loaded once into a map, so each digest's names come from memory rather
        // than from a storage lookup per participant.
        Storage.Transaction t = storage.startTransaction(READ_ONLY);
        try {
            JID me = me(t);
            Map<JID, Contact> contacts = new HashMap<JID, Contact>();
            Vector all = storage.getContacts(t);
            for (int i = 0; i < all.size(); i++) {
                Contact c = (Contact) all.elementAt(i);
                contacts.put(c.getJID(), c);
            }
            Vector digests = storage.getConversationDigests(t);
            Vector<ConversationDigest> result = new Vector<ConversationDigest>();
            for (int i = 0; i < digests.size(); i++) {
                ConversationDigest d = (ConversationDigest) digests.elementAt(i);
                // With others [a, b] where only a is linked as Ann and b is on the own domain, the
                // name is "Ann, b"; the address book id is set only for a two-person conversation
                // whose other person is a stored contact.
                JID[] others = d.getCID().filter(me);
                StringBuffer names = new StringBuffer();
                for (int j = 0; j < others.length; j++) {
                    if (j > 0)
                        names.append(", ");
                    names.append(name(others[j], contacts.get(others[j])));
                }
                d.setRealname(names.toString());
                if (others.length == 1 && contacts.get(others[0]) != null)
                    d.setSystemId(contacts.get(others[0]).getSystemId());
                result.addElement(d);
            }
            return result;
        } catch (StorageException e) {
            throw new TextOneCoreException("Unable to read the conversations", e);
        } finally {
            storage.endTransaction(t);
        }
    }

    /**
     * The last limit messages of cid, consecutive messages of one author grouped; the
     * participants are the other people.
     */
    public Conversation getConversation(CID cid, int limit) throws TextOneCoreException {
        Storage.Transaction t = storage.startTransaction(READ_ONLY);
        try {
            Vector<ContactDigest> participants = digests(t, cid.filter(me(t)));
            Vector messages = storage.getMessages(t, cid, limit);
            // The total count travels next to at most limit grouped messages; a null list from
            // storage is grouped as empty.
            return new Conversation(cid, participants,
                    group(messages == null ? new Vector() : messages),
                    storage.countMessages(t, cid));
        } catch (StorageException e) {
            throw new TextOneCoreException("Unable to read conversation " + cid, e);
        } finally {
            storage.endTransaction(t);
        }
    }

    /**
     * A new group starts with another author, another pink state, after a photo or after a
     * silence (that group shows its time). The photo shown is the preview, the message id
     * identifying it.
     */
    private Vector<GroupedMessages> group(Vector messages) {
        Vector<GroupedMessages> groups = new Vector<GroupedMessages>();
        GroupedMessages current = null;
        Date last = null;
        for (int i = 0; i < messages.size(); i++) {
            ConversationMessage cm = (ConversationMessage) messages.elementAt(i);
            // The first message always counts as a gap; for messages at 10:00, 10:05 and 10:16
            // from one author, 10:05 joins the first group (5 minutes) and 10:16 starts a new one
            // that shows its time (11 minutes); exactly 10 minutes is no gap.
            boolean gap = last == null || cm.getDate().getTime() - last.getTime() > TIME_GAP;
            // A group that already holds a photo is closed, so a photo is always the last message
            // of its group.
            if (current == null || gap || current.hasAttachment() || current.isPink() != cm.isPink()
                    || !current.getAuthor().equals(cm.getFrom())) {
                // The gap flag tells the new group whether to show its time; incoming and pink
                // come from the group's first message.
                current = new GroupedMessages(cm.getDate(), cm.getFrom(), gap, cm.isIncoming(),
                        cm.isPink());
                groups.addElement(current);
            }
            // Only the preview goes into the group, never the full attachment; its MIME type and
            // the message id are passed only when there is a preview.
            byte[] preview = cm.getImagePreview();
            current.addMessage(cm.getMessage(), cm.getDate(),
                    cm.getState() == ConversationMessage.SENDING, cm.isError(), preview,
                    preview == null ? null : cm.getImagePreviewMimeType(),
                    preview == null ? null : cm.getId());
            last = cm.getDate();
        }
        return groups;
    }

    /**
     * The whole message, attachment included.
     */
    public ConversationMessage getConversationMessage(String id) throws TextOneCoreException {
        Storage.Transaction t = storage.startTransaction(READ_ONLY);
        try {
            // Storage gives null for an unknown id, which becomes an exception here, so callers
            // always get a message or an exception.
            ConversationMessage cm = storage.getMessage(t, id);
            if (cm == null)
                throw new TextOneCoreException("No message " + id);
            return cm;
        } catch (StorageException e) {
            throw new TextOneCoreException("Unable to read message " + id, e);
        } finally {
            storage.endTransaction(t);
        }
    }

    /**
     * The messages of cid with a photo, oldest first, previews only; null when there are none.
     */
    @SuppressWarnings("unchecked")
    public Vector<ConversationMessage> getPhotos(CID cid) throws TextOneCoreException {
        Storage.Transaction t = storage.startTransaction(READ_ONLY);
        try {
            // The raw Vector from storage is returned as it is, with an unchecked cast.
            return (Vector<ConversationMessage>) storage.getPhotos(t, cid);
        } catch (StorageException e) {
            throw new TextOneCoreException("Unable to read the photos of " + cid, e);
        } finally {
            storage.endTransaction(t);
        }
    }

    public int countUnreadMessages() throws TextOneCoreException {
        Storage.Transaction t = storage.startTransaction(READ_ONLY);
        try {
            return storage.countTotalUnreadMessages(t);
        } catch (StorageException e) {
            throw new TextOneCoreException("Unable to count the unread messages", e);
        } finally {
            storage.endTransaction(t);
        }
    }

    public void markConversationRead(CID cid) throws TextOneCoreException {
        Storage.Transaction t = storage.startTransaction(READ_WRITE);
        try {
            storage.markConversationRead(t, cid);
            t.success();
        } catch (StorageException e) {
            throw new TextOneCoreException("Unable to mark " + cid + " read", e);
        } finally {
            storage.endTransaction(t);
        }
    }

    public void markMessageRead(String id) throws TextOneCoreException {
        Storage.Transaction t = storage.startTransaction(READ_WRITE);
        try {
            ConversationMessage cm = storage.getMessage(t, id);
            if (cm == null)
                throw new TextOneCoreException("No message " + id);
            // Only a message in RECEIVE state is marked and updated; any other state is left
            // untouched and the transaction still commits.
            if (cm.getState() == ConversationMessage.RECEIVE) {
                cm.markAsRead();
                storage.update(t, cm);
            }
            t.success();
        } catch (StorageException e) {
            throw new TextOneCoreException("Unable to mark message " + id + " read", e);
        } finally {
            storage.endTransaction(t);
        }
    }

    public void deleteConversation(final CID cid) throws TextOneCoreException {
        Storage.Transaction t = storage.startTransaction(READ_WRITE);
        try {
            storage.deleteConversation(t, cid);
            t.success();
        } catch (StorageException e) {
            throw new TextOneCoreException("Unable to delete " + cid, e);
        } finally {
            storage.endTransaction(t);
        }
        // Listeners hear of it only after the commit; a storage failure throws before the event.
        fire(new Event() {
            void deliver(TextOneCoreListener l) { l.conversationRemoved(cid); }
        });
    }

    /**
     * The conversation with jid (a bare username counts on the own domain).
     */
    public CID newCID(JID jid) throws TextOneCoreException {
        JID me = me();
        try {
            // complete adds the own domain to a bare username; an IllegalArgumentException from
            // CID is reported as a conversation without anyone else.
            return new CID(new JID[] { complete(jid) }, me);
        } catch (IllegalArgumentException e) {
            throw new TextOneCoreException("A conversation needs someone else");
        }
    }

    /**
     * The conversation with the space-separated usernames (or JIDs of other domains) of
     * participants.
     */
    public CID newCID(String participants) throws TextOneCoreException {
        if (participants == null)
            throw new TextOneCoreException("No participants");
        JID me = me();
        try {
            // The own JID goes in front, so " ann bob " parses as the own JID, ann and bob; a
            // participant that fails to parse is reported together with the whole input.
            return CID.parse(me + " " + participants.trim(), domain);
        } catch (JIDParseException e) {
            throw new TextOneCoreException("Invalid participant in: " + participants, e);
        } catch (IllegalArgumentException e) {
            throw new TextOneCoreException("A conversation needs someone else");
        }
    }

    // --- contacts

    public Vector<ContactDigest> getContacts() throws TextOneCoreException {
        // Only stored contacts, each passed through digest, so linked ones show their address book
        // name.
        Storage.Transaction t = storage.startTransaction(READ_ONLY);
        try {
            Vector contacts = storage.getContacts(t);
            Vector<ContactDigest> result = new Vector<ContactDigest>();
            for (int i = 0; i < contacts.size(); i++) {
                Contact c = (Contact) contacts.elementAt(i);
                result.addElement(digest(c.getJID(), c));
            }
            return result;
        } catch (StorageException e) {
            throw new TextOneCoreException("Unable to read the contacts", e);
        } finally {
            storage.endTransaction(t);
        }
    }

    /**
     * The other participants of cid, contacts or not.
     */
    public Vector<ContactDigest> getContacts(CID cid) throws TextOneCoreException {
        Storage.Transaction t = storage.startTransaction(READ_ONLY);
        try {
            // Unlike getContacts(), people who are not stored contacts still appear, with a digest
            // built from the JID alone.
            return digests(t, cid.filter(me(t)));
        } catch (StorageException e) {
            throw new TextOneCoreException("Unable to read the contacts of " + cid, e);
        } finally {
            storage.endTransaction(t);
        }
    }

    /**
     * A digest for any JID: a contact, the own one or an unknown one.
     */
    public ContactDigest getContact(JID jid) throws TextOneCoreException {
        JID full = complete(jid);
        Storage.Transaction t = storage.startTransaction(READ_ONLY);
        try {
            // An unknown JID gives a digest with no system id that is not linked, rather than an
            // error.
            return digest(full, storage.getContact(t, full));
        } catch (StorageException e) {
            throw new TextOneCoreException("Unable to read contact " + full, e);
        } finally {
            storage.endTransaction(t);
        }
    }

    /**
     * Adds jid to the roster, then to storage.
     */
    public void addContact(JID jid) throws TextOneCoreException {
        final JID full = complete(jid);
        try {
            // Roster first: if the handler fails, nothing is stored; a contact that is already
            // stored is not inserted again and fires no event.
            handler.addUser(full.toString());
        } catch (ClientConnectionException e) {
            throw new TextOneCoreException("Unable to add contact " + full, e);
        }
        if (insertContact(new Contact(full)))
            fireContactAdded(full);
    }

    /**
     * Removes jid from the roster, then from storage.
     */
    public void removeContact(JID jid) throws TextOneCoreException {
        final JID full = complete(jid);
        try {
            handler.removeUser(full.toString());
        } catch (ClientConnectionException e) {
            throw new TextOneCoreException("Unable to remove contact " + full, e);
        }
        boolean removed = false;
        Storage.Transaction t = storage.startTransaction(READ_WRITE);
        try {
            // A JID that is not stored still commits and fires no event, after the roster removal
            // has already happened.
            if (storage.getContact(t, full) != null) {
                storage.deleteContact(t, full);
                removed = true;
            }
            t.success();
        } catch (StorageException e) {
            throw new TextOneCoreException("Unable to remove contact " + full, e);
        } finally {
            storage.endTransaction(t);
        }
        if (removed)
            fireContactRemoved(full);
    }

    /**
     * Links the other person of a two-person conversation to the address book entry systemId,
     * shown as name. Someone who is not yet a contact becomes one (added to the roster when
     * connected).
     */
    public void linkContact(CID cid, String name, String systemId) throws TextOneCoreException {
        JID[] others = cid.filter(me());
        // Groups are refused: exactly one other person must be in the conversation.
        if (others.length != 1)
            throw new TextOneCoreException("Only one person can be linked, not " + cid);
        JID jid = others[0];
        Contact contact = new Contact(jid, name, systemId);
        boolean added = false;
        Storage.Transaction t = storage.startTransaction(READ_WRITE);
        try {
            // An existing contact keeps its JID and gets the name and system id; a new one is
            // inserted already linked.
            Contact known = storage.getContact(t, jid);
            if (known == null) {
                storage.insert(t, contact);
                added = true;
            } else {
                known.link(name, systemId);
                storage.update(t, known);
            }
            t.success();
        } catch (StorageException e) {
            throw new TextOneCoreException("Unable to link " + jid, e);
        } finally {
            storage.endTransaction(t);
        }
        // The roster call comes after the transaction has ended; its failure is only logged, and
        // the contact stays stored and is announced either way.
        if (added) {
            try {
                handler.addUser(jid.toString());
            } catch (ClientConnectionException e) {
                log.warn("Linked contact " + jid + " not added to the roster: " + e.getMessage());
            }
            fireContactAdded(jid);
        }
    }

    public void unlinkContact(JID jid) throws TextOneCoreException {
        // An unknown JID changes nothing, and no listener event is fired in either case.
        JID full = complete(jid);
        Storage.Transaction t = storage.startTransaction(READ_WRITE);
        try {
            Contact contact = storage.getContact(t, full);
            if (contact != null) {
                contact.unLink();
                storage.update(t, contact);
            }
            t.success();
        } catch (StorageException e) {
            throw new TextOneCoreException("Unable to unlink " + full, e);
        } finally {
            storage.endTransaction(t);
        }
    }

    /**
     * True when the contact was not there yet.
     */
    private boolean insertContact(Contact contact) throws TextOneCoreException {
        Storage.Transaction t = storage.startTransaction(READ_WRITE);
        try {
            // The check and the insert share one transaction; AlreadyExistsException is still
            // caught for an insert that collides anyway, and both cases return false without
            // calling success.
            if (storage.getContact(t, contact.getJID()) != null)
                return false;
            storage.insert(t, contact);
            t.success();
            return true;
        } catch (AlreadyExistsException e) {
            return false;
        } catch (StorageException e) {
            throw new TextOneCoreException("Unable to store contact " + contact, e);
        } finally {
            storage.endTransaction(t);
        }
    }

    private void fireContactAdded(final JID jid) {
        fire(new Event() {
            void deliver(TextOneCoreListener l) { l.contactAdded(jid); }
        });
    }

    private void fireContactRemoved(final JID jid) {
        fire(new Event() {
            void deliver(TextOneCoreListener l) { l.contactRemoved(jid); }
        });
    }

    // --- helpers

    private JID me(Storage.Transaction t) throws StorageException, TextOneCoreException {
        // Built from the stored username and the own domain; with no stored username the caller
        // gets TextOneCoreException, never a null JID.
        String username = storage.getUsername(t);
        if (username == null)
            throw new TextOneCoreException("No account");
        return new JID(username, domain);
    }

    /**
     * The JID of the account named username on the own domain.
     */
    private JID account(String username) throws TextOneCoreException {
        try {
            // The JID constructor's IllegalArgumentException becomes a TextOneCoreException naming
            // the username.
            return new JID(username, domain);
        } catch (IllegalArgumentException e) {
            throw new TextOneCoreException("Invalid username: " + username);
        }
    }

    private JID me() throws TextOneCoreException {
        // Opens its own transaction, for callers that have none open.
        Storage.Transaction t = storage.startTransaction(READ_ONLY);
        try {
            return me(t);
        } catch (StorageException e) {
            throw new TextOneCoreException("Unable to read the username", e);
        } finally {
            storage.endTransaction(t);
        }
    }

    /**
     * The resource of every login: the installation's id, or null for one the handler makes up.
     */
    private String resource() {
        Storage.Transaction t = storage.startTransaction(READ_ONLY);
        try {
            return storage.getInstallationID(t);
        } finally {
            storage.endTransaction(t);
        }
    }

    /**
     * A message whose preview cannot be made keeps its attachment, without preview.
     */
    private void preview(ConversationMessage cm) {
        // Only messages with an attachment get a preview; OutOfMemoryError is caught along with
        // runtime exceptions, so a large image leaves the message without a preview instead of
        // ending the send or the receive.
        if (cm.getAttachment() == null)
            return;
        try {
            cm.setImagePreview(platform.createPreviewImage(cm.getAttachment()),
                    platform.getPreviewImageMimeType());
        } catch (RuntimeException e) {
            log.warn("No preview for message " + cm.getId(), e);
        } catch (OutOfMemoryError e) {
            log.warn("No preview for message " + cm.getId(), e);
        }
    }

    private String newPassword() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < PASSWORD_LENGTH; i++)
            b.append(PASSWORD_CHARS.charAt(random.nextInt(PASSWORD_CHARS.length())));
        return b.toString();
    }

    private JID complete(JID jid) {
        // A JID without a domain gets the own one, and a JID with any domain is returned as it is:
        // a bare ann becomes ann on domain, while an address on mailDomain stays unchanged.
        return jid.getDomain() == null ? new JID(jid.getUsername(), domain) : jid;
    }

    private boolean isMail(JID jid) {
        // The constant is on the left, so a JID without a domain is simply not mail.
        return mailDomain.equals(jid.getDomain());
    }

    private String name(JID jid, Contact contact) {
        // The order is: a linked contact's real name, then the unescaped username on the mail or
        // own domain, otherwise the whole JID string; an unlinked contact on another domain shows
        // its full JID.
        if (contact != null && contact.isLinked())
            return contact.getRealName();
        if (isMail(jid) || domain.equals(jid.getDomain()))
            return jid.getUnescapedUsername();
        return jid.toString();
    }

    private ContactDigest digest(JID jid, Contact contact) {
        // A stored contact gives its system id and linked state, while an unknown JID gets a null
        // system id and is not linked; the mail flag comes from the JID's domain alone.
        return new ContactDigest(jid, name(jid, contact), jid.toString(),
                contact == null ? null : contact.getSystemId(), isMail(jid),
                contact != null && contact.isLinked());
    }

    private Vector<ContactDigest> digests(Storage.Transaction t, JID[] jids)
            throws StorageException {
        Vector<ContactDigest> result = new Vector<ContactDigest>();
        // One storage lookup per JID, in the caller's transaction; the result keeps the order of
        // the array.
        for (int i = 0; i < jids.length; i++)
            result.addElement(digest(jids[i], storage.getContact(t, jids[i])));
        return result;
    }

    /**
     * What the handler reports. It runs on the connection's threads (or inside a connection step
     * holding the handler's lock), so whatever needs the handler is left to the worker thread.
     */
    private final class HandlerCallback implements ClientConnectionHandler.Callback {

        public void connecting(String message) {
            info(message);
        }

        public void connected(String host, int port, String domain, String username,
                String resource) {
            // Set on each successful connection step; reconnect reads and clears it to tell a new
            // session from a ping, and connect and createAccount clear it after their own logins.
            connected.set(true);
            info("Connected to " + host + ":" + port + " as " + username + "@" + domain + "/"
                    + resource);
        }

        public void disconnecting(String message) {
            info(message);
        }

        public void disconnected() {
            info("Disconnected");
        }

        public void messageReceived(String id, String subject, String body, String from,
                Date date, String[] tos, boolean isPink, byte[] attachment, String mimeType) {
            // The subject is dropped; only the body and the attachment are stored.
            received(id, body, from, date, tos, isPink, attachment, mimeType, false);
        }

        public void carbonReceived(String id, String subject, String body, String from,
                Date date, String[] tos, boolean isPink, byte[] attachment, String mimeType) {
            // With carbon true the message is stored as SENT and listeners get
            // messageSentByCarbon.
            received(id, body, from, date, tos, isPink, attachment, mimeType, true);
        }

        public void ackReceived(String id) {
            // An ack for an own message id marks it sent.
            answered(id, false);
        }

        /**
         * Recorded, answered and notified.
         */
        public void emailNotConfirmed(final String id, final String from) {
            // Set before storage, so an emailConfirmed running after this notice leaves the email
            // unconfirmed; storage is written here on the connection thread, while the answer to
            // the server, which needs the handler, goes to the worker.
            emailNotConfirmed = true;
            Storage.Transaction t = storage.startTransaction(READ_WRITE);
            try {
                storage.setConfirmEmail(t, false);
                t.success();
            } catch (StorageException e) {
                log.error("Unable to record the unconfirmed email", e);
            } finally {
                storage.endTransaction(t);
            }
            later(new Runnable() {
                public void run() {
                    try {
                        handler.emailNotConfirmed(id, from);
                    } catch (ClientConnectionException e) {
                        log.warn("Unable to answer the unconfirmed email notice", e);
                    }
                }
            });
            // Listeners hear of the notice even when recording it in storage failed.
            fire(new Event() {
                void deliver(TextOneCoreListener l) { l.emailNotConfirmed(); }
            });
        }

        public void packetSent(final String xml) {
            // Every packet in and out is passed to listeners as raw XML, without logging.
            fire(new Event() {
                void deliver(TextOneCoreListener l) { l.packetSent(xml); }
            });
        }

        public void packetReceived(final String xml) {
            fire(new Event() {
                void deliver(TextOneCoreListener l) { l.packetReceived(xml); }
            });
        }

        public void errorReceived(String id) {
            // An error answer to an own message id marks that message as an error.
            answered(id, true);
        }

        public void rosterChanged() {
            // synchronizeRoster calls the handler's getUsers, so it runs on the worker rather than
            // on the connection thread that reports the change.
            later(new Runnable() {
                public void run() {
                    synchronizeRoster();
                }
            });
        }

        public void warn(String message) {
            // Logged and passed to listeners the same way as the core's own warnings.
            TextOneCore.this.warn(message);
        }

        public void info(String message) {
            TextOneCore.this.info(message);
        }

        public void error(String message) {
            TextOneCore.this.error(message);
        }
    }
}

/*
 * Declares the operations the application performs on a messaging connection, grouped as session
 * handling, messaging, deletion, contacts and settings. It also declares the Callback through
 * which the connection reports events back. Every operation may throw ClientConnectionException,
 * while no Callback method declares a checked exception, so problems on the receiving side are
 * reported through error, warn and info rather than thrown.
 */
package net.jallelio.textone.connection;

import java.util.Date;
import java.util.Vector;

public interface ClientConnection {
    //connection

    void connect(String user, String password, String resource) throws ClientConnectionException;

    String getSessionID() throws ClientConnectionException;

    /**
     * Takes a session ID along with the credentials; the session ID is a String, the same type
     * that getSessionID returns.
     */
    void rebind(String user, String password, String resource, String sessionID) throws ClientConnectionException;

    void createAccount(String user, String password, String resource) throws ClientConnectionException;

    void disconnect() throws ClientConnectionException;

    void drop() throws ClientConnectionException;

    boolean inIllegalState() throws ClientConnectionException;

    void sendPing() throws ClientConnectionException;

    // messaging

    void sendMessage(String id, String jid, String[] cc, String body, byte[] attachment, String mimeType, boolean isPink) throws ClientConnectionException;

    void sendAck(String packetID, String to) throws ClientConnectionException;

    // deletion

    void deleteAccount() throws ClientConnectionException;

    // contacts

    Vector getUsers() throws ClientConnectionException;

    void addUser(String jid) throws ClientConnectionException;

    void removeUser(String jid) throws ClientConnectionException;

    // settings

    void changePassword(String password) throws ClientConnectionException;

    void changeEmail(String oldEmail, String email) throws ClientConnectionException;

    String fetchEmail(String jid) throws ClientConnectionException;

    /**
     * emailNotConfirmed appears twice: here as an outgoing call that takes an ID and a JID, and in
     * Callback as an incoming event.
     */
    void emailNotConfirmed(String id, String jid) throws ClientConnectionException;

    /**
     * The application implements this interface. AsmackClientConnectionCallback calls one of these
     * methods for each Asmack event, passing the arguments unchanged.
     */
    interface Callback {
        void error(String msg, Throwable error);

        void warn(String msg, Throwable warning);

        void info(String msg, Throwable information);

        void rosterChanged();

        void packetReceived(String packetXML);

        void packetSent(String packetXML);

        void ackReceived(String id);

        void errorReceived(String id);

        /**
         * messageReceived and carbonReceived have the same parameter list, so only the method that
         * is called tells a normal message from a carbon.
         */
        void messageReceived(String id, String subject, String body, String from, Date date, String[] addrs, boolean isPink, byte[] attachment, String mime);

        void echo();

        void carbonReceived(String id, String subject, String body, String from, Date date, String[] addrs, boolean isPink, byte[] attachment, String mime);

        void emailNotConfirmed(String id, String from);
    }
}

/*
 * Adapts an AsmackConnection to the ClientConnection interface. Each method passes its arguments
 * unchanged to the wrapped connection and returns its result, and any AsmackConnectionException is
 * rethrown as a ClientConnectionException. Three calls check for a narrower type first. connect
 * and createAccount turn AsmackConnectionAuthException into AuthenticationFailedException, and
 * changeEmail turns AsmackConnectionEmailNotConfirmedException into EmailAlreadyLinkedException.
 * The adapter keeps no state besides the delegate, so the delegate alone enforces connection state
 * and call order.
 */
package net.jallelio.textone.connection;

import java.util.Vector;

import net.jallelio.textone.asmack.AsmackConnection;
import net.jallelio.textone.asmack.AsmackConnectionAuthException;
import net.jallelio.textone.asmack.AsmackConnectionEmailNotConfirmedException;
import net.jallelio.textone.asmack.AsmackConnectionException;

public class AsmackClientConnection implements ClientConnection {
    /**
     * Every call goes to this connection. It is set once in the constructor and never replaced, so
     * one adapter always drives the same underlying connection.
     */
    private final AsmackConnection delegate;

    public AsmackClientConnection(AsmackConnection delegate) {
        this.delegate = delegate;
    }

    @Override
    public String getSessionID() throws ClientConnectionException {
        try {
            return delegate.getSessionID();
        } catch (AsmackConnectionException e) {
            // ClientConnectionException(Throwable) keeps only the cause's message, so the Asmack
            // exception object and its stack trace are not attached. The same holds for every
            // conversion in this class.
            throw new ClientConnectionException(e);
        }
    }

    /**
     * Authentication failures are checked before the general AsmackConnectionException so that
     * callers can catch AuthenticationFailedException on its own. Because it extends
     * ClientConnectionException, a caller that catches only the general type still receives it.
     */
    @Override
    public void connect(String username, String password, String resource) throws ClientConnectionException {
        try {
            delegate.connect(username, password, resource);
        } catch (AsmackConnectionAuthException e) {
            throw new AuthenticationFailedException(e);
        } catch (AsmackConnectionException e) {
            throw new ClientConnectionException(e);
        }
    }

    /**
     * Unlike connect, this method has no auth-specific branch. Any AsmackConnectionException
     * reaches the caller as a plain ClientConnectionException.
     */
    @Override
    public void rebind(String username, String password, String resource, String sessionID) throws ClientConnectionException {
        try {
            delegate.rebind(username, password, resource, sessionID);
        } catch (AsmackConnectionException e) {
            throw new ClientConnectionException(e);
        }
    }

    /**
     * Uses the same mapping as connect, so an AsmackConnectionAuthException during account
     * creation also surfaces as AuthenticationFailedException.
     */
    @Override
    public void createAccount(String username, String password, String resource) throws ClientConnectionException {
        try {
            delegate.createAccount(username, password, resource);
        } catch(AsmackConnectionAuthException e) {
            throw new AuthenticationFailedException(e);
        } catch(AsmackConnectionException e) {
            throw new ClientConnectionException(e);
        }
    }

    @Override
    public void disconnect() throws ClientConnectionException {
        try {
            delegate.disconnect();
        } catch (AsmackConnectionException e) {
            throw new ClientConnectionException(e);
        }
    }

    @Override
    public void drop() throws ClientConnectionException {
        try {
            delegate.drop();
        } catch (AsmackConnectionException e) {
            throw new ClientConnectionException(e);
        }
    }

    @Override
    public boolean inIllegalState() throws ClientConnectionException {
        try {
            return delegate.inIllegalState();
        } catch (AsmackConnectionException e) {
            throw new ClientConnectionException(e);
        }
    }

    @Override
    public void sendPing() throws ClientConnectionException {
        try {
            delegate.sendPing();
        } catch (AsmackConnectionException e) {
            throw new ClientConnectionException(e);
        }
    }

    /**
     * All seven arguments, including the attachment bytes and the extra-recipient array, reach the
     * delegate as the same references, with no checks here.
     */
    @Override
    public void sendMessage(String id, String to, String[] tos, String text, byte[] attachment, String mimeType, boolean isPink) throws ClientConnectionException {
        try {
            delegate.sendMessage(id, to, tos, text, attachment, mimeType, isPink);
        } catch (AsmackConnectionException e) {
            throw new ClientConnectionException(e);
        }
    }

    @Override
    public void sendAck(String packetID, String to) throws ClientConnectionException {
        try {
            delegate.sendAck(packetID, to);
        } catch (AsmackConnectionException e) {
            throw new ClientConnectionException(e);
        }
    }

    @Override
    public void deleteAccount() throws ClientConnectionException {
        try {
            delegate.deleteAccount();
        } catch (AsmackConnectionException e) {
            throw new ClientConnectionException(e);
        }
    }

    /**
     * Copies the delegate's users into a new Vector<String> on each call, so changes the caller
     * makes to the returned Vector do not reach the delegate's collection. If the delegate
     * returned null, addAll would throw NullPointerException, which this method does not convert.
     */
    @Override
    public Vector<?> getUsers() throws ClientConnectionException {
        try {
            Vector<String> v = new Vector<String>();
            v.addAll(delegate.getUsers());
            return v;
        } catch (AsmackConnectionException e) {
            throw new ClientConnectionException(e);
        }
    }

    @Override
    public void addUser(String jid) throws ClientConnectionException {
        try {
            delegate.addUser(jid);
        } catch (AsmackConnectionException e) {
            throw new ClientConnectionException(e);
        }
    }

    @Override
    public void removeUser(String jid) throws ClientConnectionException {
        try {
            delegate.removeUser(jid);
        } catch (AsmackConnectionException e) {
            throw new ClientConnectionException(e);
        }
    }

    @Override
    public void changePassword(String password) throws ClientConnectionException {
        try {
            delegate.changePassword(password);
        } catch (AsmackConnectionException e) {
            throw new ClientConnectionException(e);
        }
    }

    /**
     * Here an AsmackConnectionEmailNotConfirmedException becomes EmailAlreadyLinkedException.
     * Every other AsmackConnectionException becomes the general ClientConnectionException.
     */
    @Override
    public void changeEmail(String oldEmail, String email) throws ClientConnectionException {
        try {
            delegate.changeEmail(oldEmail, email);
        } catch (AsmackConnectionEmailNotConfirmedException e) {
            throw new EmailAlreadyLinkedException(e);
        } catch (AsmackConnectionException e) {
            throw new ClientConnectionException(e);
        }
    }

    @Override
    public String fetchEmail(String jid) throws ClientConnectionException {
        try {
            return delegate.fetchEmail(jid);
        } catch (AsmackConnectionException e) {
            throw new ClientConnectionException(e);
        }
    }

    @Override
    public void emailNotConfirmed(String messageId, String from) throws ClientConnectionException {
        try {
            delegate.emailNotConfirmed(messageId, from);
        } catch (AsmackConnectionException e) {
            throw new ClientConnectionException(e);
        }
    }

}

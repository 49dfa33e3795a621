/*
 * Lets a ClientConnection.Callback be handed to AsmackConnection. Each event the Asmack layer
 * reports is forwarded at once, with the same arguments, to the wrapped callback; this covers log
 * messages, roster changes, raw packets, acks, errors, messages and carbons. Nothing is filtered,
 * reordered or changed, and each call runs on whichever thread the Asmack layer used to fire it.
 */
package net.jallelio.textone.connection;

import java.util.Date;

import net.jallelio.textone.asmack.AsmackConnection;

public class AsmackClientConnectionCallback implements AsmackConnection.Callback {
    /**
     * This field is public and final, and it is the target of every forwarded event, fixed at
     * construction.
     */
    public final ClientConnection.Callback delegate;

    public AsmackClientConnectionCallback(ClientConnection.Callback delegate) {
        this.delegate = delegate;
    }

    @Override
    public void error(String msg, Throwable error) {
        delegate.error(msg, error);
    }

    @Override
    public void warn(String msg, Throwable warning) {
        delegate.warn(msg, warning);
    }

    @Override
    public void info(String msg, Throwable information) {
        delegate.info(msg, information);
    }

    @Override
    public void rosterChanged() {
        delegate.rosterChanged();
    }

    @Override
    public void packetReceived(String packetXML) {
        delegate.packetReceived(packetXML);
    }

    @Override
    public void packetSent(String packetXML) {
        delegate.packetSent(packetXML);
    }

    @Override
    public void ackReceived(String id) {
        delegate.ackReceived(id);
    }

    @Override
    public void errorReceived(String id) {
        delegate.errorReceived(id);
    }

    /**
     * The attachment bytes and the address array pass through as the same references, not copies.
     */
    @Override
    public void messageReceived(String id, String subject, String body, String from, Date date, String[] addrs, boolean isPink, byte[] attachment, String mimeType) {
        delegate.messageReceived(id, subject, body, from, date, addrs, isPink, attachment, mimeType);
    }

    @Override
    public void echo() {
        delegate.echo();
    }

    @Override
    public void carbonReceived(String id, String subject, String body, String from, Date date, String[] addrs, boolean isPink, byte[] attachment, String mimeType) {
        delegate.carbonReceived(id, subject, body, from, date, addrs, isPink, attachment, mimeType);
    }

    @Override
    public void emailNotConfirmed(String messageID, String jid) {
        delegate.emailNotConfirmed(messageID, jid);
    }
}

// Part of the stand-in for the patched XMPP client library (smack), which no registry serves.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.XMPPError;

/** A failed request: a stanza error from the server, no answer, or a connection problem. */
public class XMPPException extends Exception {

    private static final long serialVersionUID = 1L;

    private final XMPPError error;

    public XMPPException(String message) { this(message, null); }

    public XMPPException(String message, Throwable cause) {
        super(message, cause);
        this.error = null;
    }

    public XMPPException(XMPPError error) {
        super("Error answer " + error);
        this.error = error;
    }

    /** The server's error, or null. */
    public XMPPError getXMPPError() { return error; }
}

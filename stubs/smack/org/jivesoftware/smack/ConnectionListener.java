// Part of the stand-in for the patched XMPP client library (smack), which no registry serves.
package org.jivesoftware.smack;

/** Connection events. This stand-in never reconnects by itself, so only the first two occur. */
public interface ConnectionListener {

    void connectionClosed();

    void connectionClosedOnError(Exception e);

    void reconnectingIn(int seconds);

    void reconnectionSuccessful();

    void reconnectionFailed(Exception e);
}

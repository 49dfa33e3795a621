// Part of the stand-in for the patched XMPP client library (smack), which no registry serves.
package org.jivesoftware.smack;

import javax.net.SocketFactory;

/** Where to connect and how; read by XMPPConnection. */
public class ConnectionConfiguration {

    final String host;
    final int port;
    final String serviceName;
    SocketFactory socketFactory = SocketFactory.getDefault();
    boolean fastConnectionEnabled;
    int keepalive;
    int session;

    public ConnectionConfiguration(String host, int port, String serviceName) {
        this.host = host;
        this.port = port;
        this.serviceName = serviceName;
    }

    /** Ignored: this stand-in never reconnects by itself. */
    public void setReconnectionAllowed(boolean allowed) { }

    public void setSocketFactory(SocketFactory socketFactory) { this.socketFactory = socketFactory; }

    /** Allows rebind() and makes login send FastReconnect (p1:push). */
    public void setFastConnectionEnabled(boolean enabled) { fastConnectionEnabled = enabled; }

    /** FastReconnect's keepalive max, in seconds. */
    public void setKeepalive(int seconds) { keepalive = seconds; }

    /** FastReconnect's session duration, in minutes. */
    public void setSession(int minutes) { session = minutes; }
}

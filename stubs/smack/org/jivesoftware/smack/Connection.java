// Part of the stand-in for the patched XMPP client library (smack), which no registry serves.
package org.jivesoftware.smack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** What every connection has: its configuration and its connection listeners. */
public abstract class Connection {

    /** When set, connect() hands the stream to the debugger class named by "smack.debuggerClass". */
    public static boolean DEBUG_ENABLED = false;

    protected final ConnectionConfiguration config;
    protected final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<ConnectionListener>();

    protected Connection(ConnectionConfiguration config) { this.config = config; }

    public String getServiceName() { return config.serviceName; }

    public int getPort() { return config.port; }

    public void addConnectionListener(ConnectionListener listener) { connectionListeners.add(listener); }

    public void removeConnectionListener(ConnectionListener listener) { connectionListeners.remove(listener); }
}

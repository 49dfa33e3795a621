// Part of the stand-in for the patched XMPP client library (smack), which no registry serves.
package org.jivesoftware.smack.debugger;

import java.io.Reader;
import java.io.Writer;

import org.jivesoftware.smack.PacketListener;

/**
 * Watches a connection's traffic. Made with (Connection, Writer, Reader) when Connection.DEBUG_ENABLED
 * is set; the connection then reads and writes through getReader() and getWriter().
 */
public interface SmackDebugger {

    Reader getReader();

    Writer getWriter();

    /** Told the full JID once the stream is authenticated. */
    void userHasLogged(String user);

    /** Gets every incoming packet. */
    PacketListener getReaderListener();
}

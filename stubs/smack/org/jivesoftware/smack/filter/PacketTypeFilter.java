// Part of the stand-in for the patched XMPP client library (smack), which no registry serves.
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

/** Accepts packets of the given class or a subclass of it. */
public class PacketTypeFilter implements PacketFilter {

    private final Class<?> type;

    public PacketTypeFilter(Class<?> type) { this.type = type; }

    @Override
    public boolean accept(Packet packet) { return type.isInstance(packet); }
}

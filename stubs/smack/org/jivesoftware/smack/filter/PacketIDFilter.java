// Part of the stand-in for the patched XMPP client library (smack), which no registry serves.
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

public class PacketIDFilter implements PacketFilter {

    private final String id;

    public PacketIDFilter(String id) { this.id = id; }

    @Override
    public boolean accept(Packet packet) { return id.equals(packet.getPacketID()); }
}

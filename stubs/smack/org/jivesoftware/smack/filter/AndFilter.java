// Part of the stand-in for the patched XMPP client library (smack), which no registry serves.
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

/** Accepts what every one of its filters accepts. */
public class AndFilter implements PacketFilter {

    private final PacketFilter[] filters;

    public AndFilter(PacketFilter... filters) { this.filters = filters; }

    @Override
    public boolean accept(Packet packet) {
        for (PacketFilter f : filters) {
            if (!f.accept(packet)) {
                return false;
            }
        }
        return true;
    }
}

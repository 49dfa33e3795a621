// Part of the stand-in for the patched XMPP client library (smack), which no registry serves.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.RosterPacket;

public class RosterEntry {

    private final RosterPacket.Item item;

    RosterEntry(RosterPacket.Item item) { this.item = item; }

    public String getUser() { return item.getUser(); }
}

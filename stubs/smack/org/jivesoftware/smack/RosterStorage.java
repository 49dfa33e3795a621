// Part of the stand-in for the patched XMPP client library (smack), which no registry serves.
package org.jivesoftware.smack;

import java.util.List;

import org.jivesoftware.smack.packet.RosterPacket;

/** Where the Roster keeps its items; the app supplies it with XMPPConnection.setRosterStorage. */
public interface RosterStorage {

    void addEntry(RosterPacket.Item item, String version);

    List<RosterPacket.Item> getEntries();

    RosterPacket.Item getEntry(String bareJid);

    int getEntryCount();

    String getRosterVersion();

    void removeEntry(String bareJid);

    void updateLocalEntry(RosterPacket.Item item);
}

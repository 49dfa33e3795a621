// Part of the stand-in for the patched XMPP client library (smack), which no registry serves.
package org.jivesoftware.smack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.RosterPacket;

/**
 * The user's contacts, kept in the app's RosterStorage: filled by a roster get at login, changed by
 * the server's roster pushes (which fire the RosterListeners and are answered with a result).
 */
public class Roster {

    private final XMPPConnection connection;
    private final RosterStorage storage;
    private final List<RosterListener> listeners = new CopyOnWriteArrayList<RosterListener>();

    Roster(XMPPConnection connection, RosterStorage storage) {
        this.connection = connection;
        this.storage = storage;
    }

    /** Asks the server for the whole roster and stores it. */
    void load() throws XMPPException {
        RosterPacket result = (RosterPacket) connection.request(new RosterPacket());
        for (RosterPacket.Item item : result.getItems()) {
            storage.addEntry(item, null);
        }
    }

    /** Applies a push from the server; called by the connection's reader. */
    void push(RosterPacket packet) {
        if (packet.getType() != IQ.Type.SET) {
            return;
        }
        List<String> added = new ArrayList<String>();
        List<String> updated = new ArrayList<String>();
        List<String> deleted = new ArrayList<String>();
        for (RosterPacket.Item item : packet.getItems()) {
            if ("remove".equals(item.getSubscription())) {
                storage.removeEntry(item.getUser());
                deleted.add(item.getUser());
            } else if (storage.getEntry(item.getUser()) == null) {
                storage.addEntry(item, null);
                added.add(item.getUser());
            } else {
                storage.updateLocalEntry(item);
                updated.add(item.getUser());
            }
        }
        IQ result = new IQ();
        result.setType(IQ.Type.RESULT);
        result.setPacketID(packet.getPacketID());
        connection.sendPacket(result);
        for (RosterListener l : listeners) {
            if (!added.isEmpty()) {
                l.entriesAdded(added);
            }
            if (!updated.isEmpty()) {
                l.entriesUpdated(updated);
            }
            if (!deleted.isEmpty()) {
                l.entriesDeleted(deleted);
            }
        }
    }

    public void addRosterListener(RosterListener listener) { listeners.add(listener); }

    public void removeRosterListener(RosterListener listener) { listeners.remove(listener); }

    public Collection<RosterEntry> getEntries() {
        List<RosterEntry> entries = new ArrayList<RosterEntry>();
        for (RosterPacket.Item item : storage.getEntries()) {
            entries.add(new RosterEntry(item));
        }
        return entries;
    }

    /** The entry of that bare JID, or null. */
    public RosterEntry getEntry(String user) {
        RosterPacket.Item item = storage.getEntry(user);
        return item == null ? null : new RosterEntry(item);
    }

    /** Asks the server to add the contact; the entry itself comes with the server's push. */
    public void createEntry(String user, String name, String[] groups) throws XMPPException {
        RosterPacket set = new RosterPacket();
        set.setType(IQ.Type.SET);
        // The groups are ignored and no subscribe presence follows, unlike Smack, whose
        // createEntry puts the groups in the item and then asks the contact for a subscription.
        set.addItem(new RosterPacket.Item(user, name, null));
        connection.request(set);
    }

    /** Asks the server to remove the contact; the push then removes the entry. */
    public void removeEntry(RosterEntry entry) throws XMPPException {
        RosterPacket set = new RosterPacket();
        set.setType(IQ.Type.SET);
        set.addItem(new RosterPacket.Item(entry.getUser(), null, "remove"));
        connection.request(set);
    }
}
